/*
 * Declares one constant for each function of the bot header. Each constant pairs a syscall
 * descriptor with further fields. The descriptor holds the function name, a parameter count, a
 * number, the C signature and a flag. The outer record repeats that flag, then adds a second
 * number that is 0 exactly where the flag is false, a language stage, a tag string, a codex
 * message key and a list of model names. ALL lists all 33 constants in declaration order, and the
 * private constructor keeps the class a pure holder.
 */
package telretra.lang.api.generated;

import java.util.List;

import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.profile.LanguageStage;
import telretra.lang.vm.SyscallDescriptor;

/**
 * The {@code <telretra/bot.h>} functions: moving, digging, placing, sensing and the inventory. */
public final class BotApi {
    /**
     * A parameter count of 0 matches the (void) signature, and the same true flag appears in both
     * the descriptor and the outer record, as it does on every line below.
     */
    public static final ApiFunctionInfo BOT_MOVE_FORWARD = new ApiFunctionInfo(new SyscallDescriptor("bot_move_forward", 0, 10, "int bot_move_forward(void)", true), true, 10, LanguageStage.L1, "act:1", "codex.api.bot.bot_move_forward", List.of());
    /**
     * Turning shares descriptor number 10 with moving, but its second number is 5 rather than 10.
     */
    public static final ApiFunctionInfo BOT_TURN_LEFT = new ApiFunctionInfo(new SyscallDescriptor("bot_turn_left", 0, 10, "int bot_turn_left(void)", true), true, 5, LanguageStage.L1, "act:1", "codex.api.bot.bot_turn_left", List.of());
    /**
     * Mirrors bot_turn_left in every field except the name, signature and codex key.
     */
    public static final ApiFunctionInfo BOT_TURN_RIGHT = new ApiFunctionInfo(new SyscallDescriptor("bot_turn_right", 0, 10, "int bot_turn_right(void)", true), true, 5, LanguageStage.L1, "act:1", "codex.api.bot.bot_turn_right", List.of());
    /**
     * Digging forward copies the numbers of bot_move_forward, with tag act:1 and, like every
     * act-tagged entry, an empty model list.
     */
    public static final ApiFunctionInfo BOT_DIG = new ApiFunctionInfo(new SyscallDescriptor("bot_dig", 0, 10, "int bot_dig(void)", true), true, 10, LanguageStage.L1, "act:1", "codex.api.bot.bot_dig", List.of());
    /**
     * A parameter count of 1 matches the single int slot parameter in the signature text.
     */
    public static final ApiFunctionInfo BOT_PLACE = new ApiFunctionInfo(new SyscallDescriptor("bot_place", 1, 10, "int bot_place(int slot)", true), true, 8, LanguageStage.L1, "act:1", "codex.api.bot.bot_place", List.of());
    /**
     * A sensing call: the flag is false in both places, the second number is therefore 0, and the
     * descriptor number drops to 4.
     */
    public static final ApiFunctionInfo BOT_LOOK = new ApiFunctionInfo(new SyscallDescriptor("bot_look", 0, 4, "int bot_look(void)", false), false, 0, LanguageStage.L1, "act:1", "codex.api.bot.bot_look", List.of());
    /**
     * Same values as bot_move_forward apart from the name, signature and codex key.
     */
    public static final ApiFunctionInfo BOT_MOVE_BACK = new ApiFunctionInfo(new SyscallDescriptor("bot_move_back", 0, 10, "int bot_move_back(void)", true), true, 10, LanguageStage.L1, "act:1", "codex.api.bot.bot_move_back", List.of());
    public static final ApiFunctionInfo BOT_MOVE_UP = new ApiFunctionInfo(new SyscallDescriptor("bot_move_up", 0, 10, "int bot_move_up(void)", true), true, 10, LanguageStage.L1, "act:1", "codex.api.bot.bot_move_up", List.of());
    /**
     * Like bot_move_up, only the direction words in the name, signature and key change.
     */
    public static final ApiFunctionInfo BOT_MOVE_DOWN = new ApiFunctionInfo(new SyscallDescriptor("bot_move_down", 0, 10, "int bot_move_down(void)", true), true, 10, LanguageStage.L1, "act:1", "codex.api.bot.bot_move_down", List.of());
    /**
     * The second number here is 8, between the 5 of a single turn and the 10 of a move.
     */
    public static final ApiFunctionInfo BOT_TURN_AROUND = new ApiFunctionInfo(new SyscallDescriptor("bot_turn_around", 0, 10, "int bot_turn_around(void)", true), true, 8, LanguageStage.L1, "act:1", "codex.api.bot.bot_turn_around", List.of());
    /**
     * One int direction parameter gives count 1, and the numbers match the single turns.
     */
    public static final ApiFunctionInfo BOT_FACE = new ApiFunctionInfo(new SyscallDescriptor("bot_face", 1, 10, "int bot_face(int direction)", true), true, 5, LanguageStage.L1, "act:1", "codex.api.bot.bot_face", List.of());
    /**
     * This is the first model-gated entry: the tag model:telretra:miner pairs with the bare name
     * miner in the list.
     */
    public static final ApiFunctionInfo BOT_DIG_UP = new ApiFunctionInfo(new SyscallDescriptor("bot_dig_up", 0, 10, "int bot_dig_up(void)", true), true, 10, LanguageStage.L1, "model:telretra:miner", "codex.api.bot.bot_dig_up", List.of("miner"));
    /**
     * Same gating and numbers as bot_dig_up, for the downward direction.
     */
    public static final ApiFunctionInfo BOT_DIG_DOWN = new ApiFunctionInfo(new SyscallDescriptor("bot_dig_down", 0, 10, "int bot_dig_down(void)", true), true, 10, LanguageStage.L1, "model:telretra:miner", "codex.api.bot.bot_dig_down", List.of("miner"));
    /**
     * A builder-gated placement: the tag model:telretra:builder pairs with List.of("builder"), and
     * the numbers copy bot_place.
     */
    public static final ApiFunctionInfo BOT_PLACE_UP = new ApiFunctionInfo(new SyscallDescriptor("bot_place_up", 1, 10, "int bot_place_up(int slot)", true), true, 8, LanguageStage.L1, "model:telretra:builder", "codex.api.bot.bot_place_up", List.of("builder"));
    public static final ApiFunctionInfo BOT_PLACE_DOWN = new ApiFunctionInfo(new SyscallDescriptor("bot_place_down", 1, 10, "int bot_place_down(int slot)", true), true, 8, LanguageStage.L1, "model:telretra:builder", "codex.api.bot.bot_place_down", List.of("builder"));
    /**
     * Matches bot_look except for the name, signature and codex key.
     */
    public static final ApiFunctionInfo BOT_LOOK_UP = new ApiFunctionInfo(new SyscallDescriptor("bot_look_up", 0, 4, "int bot_look_up(void)", false), false, 0, LanguageStage.L1, "act:1", "codex.api.bot.bot_look_up", List.of());
    public static final ApiFunctionInfo BOT_LOOK_DOWN = new ApiFunctionInfo(new SyscallDescriptor("bot_look_down", 0, 4, "int bot_look_down(void)", false), false, 0, LanguageStage.L1, "act:1", "codex.api.bot.bot_look_down", List.of());
    /**
     * The descriptor number is 20, shared only with bot_find; the flag is false, so the second
     * number is 0.
     */
    public static final ApiFunctionInfo BOT_SCAN = new ApiFunctionInfo(new SyscallDescriptor("bot_scan", 1, 20, "int bot_scan(int block)", false), false, 0, LanguageStage.L1, "model:telretra:miner", "codex.api.bot.bot_scan", List.of("miner"));
    /**
     * Two parameters, block and an int pointer, give count 2. This is one of the only two L2
     * entries, the other being bot_position.
     */
    public static final ApiFunctionInfo BOT_FIND = new ApiFunctionInfo(new SyscallDescriptor("bot_find", 2, 20, "int bot_find(int block, int *xyz)", false), false, 0, LanguageStage.L2, "model:telretra:miner", "codex.api.bot.bot_find", List.of("miner"));
    /**
     * The inventory queries from here to bot_free_slots all use descriptor number 4, flag false,
     * stage L1 and tag act:1.
     */
    public static final ApiFunctionInfo BOT_COUNT = new ApiFunctionInfo(new SyscallDescriptor("bot_count", 1, 4, "int bot_count(int slot)", false), false, 0, LanguageStage.L1, "act:1", "codex.api.bot.bot_count", List.of());
    public static final ApiFunctionInfo BOT_ITEM = new ApiFunctionInfo(new SyscallDescriptor("bot_item", 1, 4, "int bot_item(int slot)", false), false, 0, LanguageStage.L1, "act:1", "codex.api.bot.bot_item", List.of());
    public static final ApiFunctionInfo BOT_FIND_ITEM = new ApiFunctionInfo(new SyscallDescriptor("bot_find_item", 1, 4, "int bot_find_item(int block)", false), false, 0, LanguageStage.L1, "act:1", "codex.api.bot.bot_find_item", List.of());
    /**
     * No parameters, so the count is 0 to match (void).
     */
    public static final ApiFunctionInfo BOT_FREE_SLOTS = new ApiFunctionInfo(new SyscallDescriptor("bot_free_slots", 0, 4, "int bot_free_slots(void)", false), false, 0, LanguageStage.L1, "act:1", "codex.api.bot.bot_free_slots", List.of());
    /**
     * Builder-gated chest action with the flag true and the second number 10.
     */
    public static final ApiFunctionInfo BOT_CHEST_PUT = new ApiFunctionInfo(new SyscallDescriptor("bot_chest_put", 1, 10, "int bot_chest_put(int slot)", true), true, 10, LanguageStage.L1, "model:telretra:builder", "codex.api.bot.bot_chest_put", List.of("builder"));
    /**
     * Same values as bot_chest_put apart from the name, signature and codex key.
     */
    public static final ApiFunctionInfo BOT_CHEST_TAKE = new ApiFunctionInfo(new SyscallDescriptor("bot_chest_take", 1, 10, "int bot_chest_take(int slot)", true), true, 10, LanguageStage.L1, "model:telretra:builder", "codex.api.bot.bot_chest_take", List.of("builder"));
    /**
     * The second number is 20, the largest in the table, while the descriptor number stays at the
     * usual 10.
     */
    public static final ApiFunctionInfo BOT_EMOTE = new ApiFunctionInfo(new SyscallDescriptor("bot_emote", 1, 10, "int bot_emote(int emote)", true), true, 20, LanguageStage.L1, "act:1", "codex.api.bot.bot_emote", List.of());
    /**
     * Returns void yet has count 1 for its pointer parameter. Its tag act:2 is the only tag that
     * is neither act:1 nor a model tag.
     */
    public static final ApiFunctionInfo BOT_POSITION = new ApiFunctionInfo(new SyscallDescriptor("bot_position", 1, 4, "void bot_position(int *xyz)", false), false, 0, LanguageStage.L2, "act:2", "codex.api.bot.bot_position", List.of());
    /**
     * A parameterless query with descriptor number 4 and flag false.
     */
    public static final ApiFunctionInfo BOT_FACING = new ApiFunctionInfo(new SyscallDescriptor("bot_facing", 0, 4, "int bot_facing(void)", false), false, 0, LanguageStage.L1, "act:1", "codex.api.bot.bot_facing", List.of());
    /**
     * The C string pointer counts as one parameter. Descriptor number 5 appears on no other entry.
     */
    public static final ApiFunctionInfo BOT_SAY = new ApiFunctionInfo(new SyscallDescriptor("bot_say", 1, 5, "void bot_say(const char *text)", false), false, 0, LanguageStage.L1, "act:1", "codex.api.bot.bot_say", List.of());
    /**
     * Has the smallest descriptor number, 2, and a second number of 1.
     */
    public static final ApiFunctionInfo BOT_WAIT = new ApiFunctionInfo(new SyscallDescriptor("bot_wait", 1, 2, "int bot_wait(int ticks)", true), true, 1, LanguageStage.L1, "act:1", "codex.api.bot.bot_wait", List.of());
    /**
     * The flag is true with a second number of 1, like bot_wait, but the descriptor number is 4,
     * like the sensing calls.
     */
    public static final ApiFunctionInfo BOT_READ_INT = new ApiFunctionInfo(new SyscallDescriptor("bot_read_int", 0, 4, "int bot_read_int(void)", true), true, 1, LanguageStage.L1, "act:1", "codex.api.bot.bot_read_int", List.of());
    /**
     * Farmer-gated query: the tag model:telretra:farmer pairs with the bare name farmer, with flag
     * false and second number 0.
     */
    public static final ApiFunctionInfo BOT_INSPECT = new ApiFunctionInfo(new SyscallDescriptor("bot_inspect", 0, 4, "int bot_inspect(void)", false), false, 0, LanguageStage.L1, "model:telretra:farmer", "codex.api.bot.bot_inspect", List.of("farmer"));
    /**
     * Farmer-gated action that repeats the numbers of bot_place.
     */
    public static final ApiFunctionInfo BOT_USE = new ApiFunctionInfo(new SyscallDescriptor("bot_use", 1, 10, "int bot_use(int slot)", true), true, 10, LanguageStage.L1, "model:telretra:farmer", "codex.api.bot.bot_use", List.of("farmer"));

    /** All bot functions, in declaration order. */
    public static final List<ApiFunctionInfo> ALL =
            List.of(BOT_MOVE_FORWARD, BOT_TURN_LEFT, BOT_TURN_RIGHT, BOT_DIG, BOT_PLACE, BOT_LOOK, BOT_MOVE_BACK, BOT_MOVE_UP, BOT_MOVE_DOWN, BOT_TURN_AROUND, BOT_FACE, BOT_DIG_UP, BOT_DIG_DOWN, BOT_PLACE_UP, BOT_PLACE_DOWN, BOT_LOOK_UP, BOT_LOOK_DOWN, BOT_SCAN, BOT_FIND, BOT_COUNT, BOT_ITEM, BOT_FIND_ITEM, BOT_FREE_SLOTS, BOT_CHEST_PUT, BOT_CHEST_TAKE, BOT_EMOTE, BOT_POSITION, BOT_FACING, BOT_SAY, BOT_WAIT, BOT_READ_INT, BOT_INSPECT, BOT_USE);

    /**
     * The private constructor means the constants above and ALL are the only way to use the class.
     */
    private BotApi() {}
}
