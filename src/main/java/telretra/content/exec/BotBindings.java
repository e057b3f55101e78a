package telretra.content.exec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.ExecutionContext;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Crops;
import telretra.content.world.Direction;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.ItemStack;
import telretra.content.world.WorldCommand;
import telretra.lang.api.ApiConstantInfo;
import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.api.ApiFunctions;
import telretra.lang.api.generated.BlocksApi;
import telretra.lang.api.generated.BotApi;
import telretra.lang.libc.Libc;
import telretra.lang.libc.Stdin;
import telretra.lang.vm.Syscall;
import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.SyscallDescriptor;
import telretra.lang.vm.SyscallTable;
import telretra.lang.vm.VmMemory;

/**
 * The {@code bot_*} system-call layer, bound on top of the libc {@code SyscallTable}.
 *
 * <p>A world-changing call never changes the world itself: it records one pending {@link WorldCommand}
 * with its tick cost and suspends the slice. Queries read the snapshot of the current
 * {@link ExecutionContext}, and every answer is recorded so a replayed slice sees the same values.
 */
public final class BotBindings {

    /** The read timeout, in ticks. */
    public static final int READ_TIMEOUT_TICKS = 600;

    private static final long OK = 0;

    private static final long FAIL = -1;

    /**
     * Set by beginSlice and kept after endSlice; null only before the first slice.
     */
    private @Nullable ExecutionContext context;

    private boolean inSlice;

    /**
     * Cleared at each slice start and set only by block().
     */
    private @Nullable Pending pending;

    private boolean worldEffect;

    /**
     * One bot command to schedule, with its duration in ticks and the slice results for success and
     * failure.
     *
     * @param readsLine whether this is a pending stdin read ({@code bot_read_int}) rather than a world
     *        action
     */
    public record Pending(WorldCommand command, int ticks, long onSuccess, long onFailure, boolean readsLine) {

        /** A command that reads no line; the common case. */
        public Pending(WorldCommand command, int ticks, long onSuccess, long onFailure) {
            this(command, ticks, onSuccess, onFailure, false);
        }

        /** The pending read: it pauses the slice and touches no block. */
        public static Pending read(long actor) {
            // A read reports -1 for both outcomes and waits BOT_READ_INT's ticks without touching
            // a block.
            return new Pending(new WorldCommand.Wait(actor), BotApi.BOT_READ_INT.ticks(),
                -1, -1, true);
        }
    }

    /**
     * The answers the slice took from the world, in order, so a replay of the slice is driven by
     * <em>recorded</em> history. Grows by doubling.
     */
    private long[] answers = new long[8];

    /**
     * Answers taken live in this slice; reset at each slice start.
     */
    private int recorded;

    /**
     * The replay cursor into answers.
     */
    private int replayed;

    private boolean replaying;

    /**
     * Whether the slice's index of the snapshot's blocks is built; {@code bot_scan} and {@code bot_find}
     * reuse it for the rest of the slice.
     */
    private boolean indexed;

    private final int[] counts = new int[BLOCK_IDS];

    private final int[] distances = new int[BLOCK_IDS];

    /**
     * Valid only for ids whose count in the current index is above zero.
     */
    private final BlockPos[] nearest = new BlockPos[BLOCK_IDS];

    private int speedPercent = 100;

    /** Scales the tick duration of every scheduled action except waits. */
    public void setActionSpeed(int percent) {
        // Zero or negative speeds are rejected; 100 leaves durations as declared.
        if (percent <= 0) {
            throw new IllegalArgumentException("Action speed must be positive, got " + percent);
        }
        this.speedPercent = percent;
    }

    /** Parses a trimmed decimal int; a non-numeric line reads as {@code -1}. */
    public static long parseInt(String line) {
        try {
            // Whitespace is stripped first. Values outside int range, like a literal -1, also
            // answer -1.
            return Integer.parseInt(line.strip());
        } catch (NumberFormatException e) {
            return FAIL;
        }
    }

    /** The declared cost of every system call, name to value. */
    public static Map<String, Integer> syscallCosts() {
        // Later entries replace earlier ones, so an API cost overrides a libc call of the same
        // name. The returned copy is immutable and has no set order.
        Map<String, Integer> costs = new LinkedHashMap<>();
        for (SyscallDescriptor descriptor : Libc.descriptors()) {
            costs.put(descriptor.name(), descriptor.cost());
        }
        for (ApiFunctionInfo info : ApiFunctions.ALL) {
            costs.put(info.name(), info.cost());
        }
        return Map.copyOf(costs);
    }

    /**
     * The block constants keyed by block id. The numbers {@code bot_look} returns are derived from these
     * constants, so the runtime cannot drift from the declared API.
     */
    private static final Map<String, ApiConstantInfo> BLOCKS = blockTable();

    private static Map<String, ApiConstantInfo> blockTable() {
        Map<String, ApiConstantInfo> blocks = new LinkedHashMap<>();
        for (var constant : BlocksApi.CONSTANTS) {
            // Constants without a block id are skipped; if two share an id, the last one wins.
            if (constant.block() != null) {
                blocks.put(constant.block(), constant);
            }
        }
        return Map.copyOf(blocks);
    }

    /** Item id to block number: a block's own constant, plus the item-only constants it drops. */
    private static final Map<String, Integer> ITEM_BLOCKS = itemTable();

    private static Map<String, Integer> itemTable() {
        Map<String, Integer> items = new LinkedHashMap<>();
        // Block ids go in first, so putIfAbsent lets a block's own constant win over an item-only
        // constant with the same id. This reads BLOCKS, so BLOCKS must be declared above
        // ITEM_BLOCKS; static fields initialise in textual order.
        BLOCKS.forEach((block, constant) -> items.put(block, constant.value()));
        for (var constant : BlocksApi.CONSTANTS) {
            String item = constant.item();
            if (item != null) {
                items.putIfAbsent(item, constant.value());
            }
        }
        return Map.copyOf(items);
    }

    /** The number of block numbers the API has minted: the size of the scan's index arrays. */
    private static final int BLOCK_IDS = BlocksApi.CONSTANTS.stream()
        .mapToInt(constant -> constant.value()).max().orElse(0) + 1;

    /** The constant a block state maps to, {@code BLOCK_UNKNOWN} for an undeclared block. */
    public static ApiConstantInfo blockInfo(BlockState state) {
        return BLOCKS.getOrDefault(state.id().toString(), BlocksApi.BLOCK_UNKNOWN);
    }

    /** The number a block is known by to programs: its {@code BLOCK_*} number. */
    public static int blockId(BlockState state) {
        return blockInfo(state).value();
    }

    /** The item a broken block puts into the bot's inventory, {@link ItemStack#EMPTY} if it drops nothing. */
    public static ItemStack dropOf(BlockState state) {
        String item = blockInfo(state).item();
        // A broken block always yields a single item.
        return item == null ? ItemStack.EMPTY : new ItemStack(ContentId.parse(item), 1);
    }

    public SyscallTable table() {
        SyscallTable.Builder builder = Libc.builder();
        for (ApiFunctionInfo info : ApiFunctions.ALL) {
            Syscall live = binding(info);
            // Outside a slice and outside a replay there is nothing to answer from: the call just suspends.
            builder.bind(info.descriptor(), c -> {
                // Neither live nor replaying: suspending here keeps context() from throwing.
                if (!inSlice && !replaying) {
                    c.suspend();
                } else {
                    live.invoke(c);
                }
            });
        }
        return builder.build();
    }

    /**
     * Starts a fresh slice: recorded restarts at zero and the answers array is reused. The replay
     * cursor is reset only by replaying().
     */
    void beginSlice(ExecutionContext context) {
        this.context = context;
        this.inSlice = true;
        this.pending = null;
        this.worldEffect = false;
        this.recorded = 0;
        this.indexed = false;
    }

    void endSlice() {
        this.inSlice = false;
    }

    /** Turns replay of the recorded answers on or off, restarting from the first answer. */
    void replaying(boolean replaying) {
        // Also resets the cursor, so every replay reads history from the first answer.
        this.replaying = replaying;
        this.replayed = 0;
    }

    /**
     * Takes one answer from the world - or, on a replayed pass, the next one from history.
     *
     * <p>The live value is recorded <em>before</em> the program can branch on it, so every fork in the
     * slice is a function of replayable inputs. A replay that asks for more answers than the slice
     * recorded has diverged from its own past and is reported rather than papered over.
     */
    private long answer(LongSupplier live) {
        if (replaying) {
            // Replay must never ask for more answers than were recorded.
            if (replayed >= recorded) {
                throw new IllegalStateException("Replay asked for a bot answer the slice did not record");
            }
            return answers[replayed++];
        }
        long value = live.getAsLong();
        if (recorded == answers.length) {
            // Doubling keeps appends amortised constant: 8, 16, 32 slots.
            answers = Arrays.copyOf(answers, recorded * 2);
        }
        answers[recorded++] = value;
        return value;
    }

    /** The one effect this slice wants scheduled, if any. */
    Optional<Pending> pending() {
        return Optional.ofNullable(pending);
    }

    /** Whether the program touched the world at all. */
    boolean worldEffect() {
        return worldEffect;
    }

    private Syscall binding(ApiFunctionInfo info) {
        return switch (info.name()) {
            case "bot_move_forward" -> c -> block(c,
                new WorldCommand.MoveEntity(self().id(), front()), info.ticks(), OK, FAIL);
            case "bot_turn_left" -> c -> block(c,
                new WorldCommand.TurnEntity(self().id(), self().facing().left()), info.ticks(), OK, FAIL);
            case "bot_turn_right" -> c -> block(c,
                new WorldCommand.TurnEntity(self().id(), self().facing().right()), info.ticks(), OK, FAIL);
            case "bot_dig" -> c -> dig(c, front());
            case "bot_place" -> c -> place(c, info.ticks(), front());
            case "bot_look" ->
                c -> c.result(answer(() -> blockId(context().snapshot().blockAt(front()))));
            case "bot_move_back" ->
                c -> move(c, self().position().towards(self().facing().opposite()), info.ticks());
            case "bot_move_up" -> c ->
                move(c, self().position().up(), info.ticks());
            case "bot_move_down" -> c ->
                move(c, self().position().down(), info.ticks());
            // Turns to the opposite facing in a single command.
            case "bot_turn_around" -> c -> block(c,
                new WorldCommand.TurnEntity(self().id(), self().facing().opposite()), info.ticks(), OK, FAIL);
            case "bot_face" -> c -> face(c, info.ticks());
            case "bot_dig_up" -> c -> dig(c, self().position().up());
            case "bot_dig_down" -> c -> dig(c, self().position().down());
            case "bot_place_up" -> c -> place(c, info.ticks(), self().position().up());
            case "bot_place_down" -> c ->
                place(c, info.ticks(), self().position().down());
            case "bot_look_up" ->
                c -> c.result(answer(() -> blockId(context().snapshot().blockAt(self().position().up()))));
            case "bot_look_down" ->
                c -> c.result(answer(() -> blockId(context().snapshot().blockAt(self().position().down()))));
            case "bot_scan" -> c -> c.result(answer(() -> scan(c.intArgument(0))));
            case "bot_find" -> this::find;
            case "bot_count" ->
                c -> c.result(answer(() -> inSlot(c.intArgument(0), ItemStack::count)));
            case "bot_item" ->
                c -> c.result(answer(() -> inSlot(c.intArgument(0), BotBindings::itemBlockId)));
            case "bot_find_item" -> c -> c.result(answer(() -> findItem(c.intArgument(0))));
            case "bot_free_slots" -> c -> c.result(answer(this::freeSlots));
            // The slot argument indexes the source inventory: the bot's on put, the chest's on take.
            case "bot_chest_put" -> c -> chest(c, info.ticks(), true);
            case "bot_chest_take" -> c -> chest(c, info.ticks(), false);
            case "bot_emote" -> c -> emote(c, info.ticks());
            case "bot_position" -> this::position;
            case "bot_facing" ->
                c -> c.result(answer(() -> self().facing().value()));
            case "bot_say" -> this::say;
            case "bot_wait" -> this::wait;
            case "bot_read_int" -> this::readInt;
            case "bot_inspect" ->
                c -> c.result(answer(() -> Crops.age(context().snapshot().blockAt(front()))));
            case "bot_use" -> c -> use(c, info.ticks());
            case "world_block_at" -> c ->
                c.result(answer(() -> blockAt(c.intArgument(0), c.intArgument(1), c.intArgument(2))));
            // Runs while table() is built, so an API function with no case fails at once, not at
            // call time.
            default -> throw new IllegalStateException("No binding for API function " + info.name());
        };
    }

    private void dig(SyscallContext c, BlockPos at) {
        // While replaying, answer() returns the next recorded value, and the FAIL supplier is
        // never evaluated.
        if (replaying) {
            // A replay schedules nothing; it takes the recorded answer.
            c.result(answer(() -> FAIL));
            return;
        }
        BlockState target = context().snapshot().blockAt(at);
        ApiConstantInfo info = blockInfo(target);
        if (!info.diggable()) {
            c.result(answer(() -> FAIL));
            return;
        }
        // A drop that does not fit the inventory is refused before the cost is paid. A bot with no
        // inventory is not checked, so the block still mines.
        ItemStack drop = dropOf(target);
        Optional<Inventory> inventory = context().snapshot().inventoryOf(self().id());
        if (!drop.isEmpty() && inventory.isPresent() && inventory.get().insert(drop).isEmpty()) {
            c.result(answer(() -> FAIL));
            return;
        }
        // A successful dig answers the block's own number. It lasts the block's dig ticks, not the
        // call's listed ticks, though speed scaling still applies.
        block(c, new WorldCommand.DigBlock(self().id(), at, drop),
            info.digTicks(), info.value(), FAIL);
    }

    private void place(SyscallContext c, int ticks, BlockPos at) {
        if (replaying) {
            c.result(answer(() -> FAIL));
            return;
        }
        int slot = c.intArgument(0);
        Optional<Inventory> inventory = context().snapshot().inventoryOf(self().id());
        if (inventory.isEmpty() || slot < 0 || slot >= inventory.get().size()) {
            c.result(answer(() -> FAIL));
            return;
        }
        ItemStack stack = inventory.get().slot(slot);
        // Only a block item other than wheat, and only into air.
        if (stack.isEmpty() || !BLOCKS.containsKey(stack.item().toString())
            || stack.item().equals(Crops.WHEAT) || !context().snapshot().blockAt(at).isAir()) {
            c.result(answer(() -> FAIL));
            return;
        }
        // Exactly one item is placed, whatever the slot's count.
        block(c, new WorldCommand.PlaceBlock(self().id(), at, new ItemStack(stack.item(), 1)),
            ticks, OK, FAIL);
    }

    private void move(SyscallContext c, BlockPos to, int ticks) {
        block(c, new WorldCommand.MoveEntity(self().id(), to), ticks, OK, FAIL);
    }

    private void face(SyscallContext c, int ticks) {
        int dir = c.intArgument(0);
        // Only directions 0 to 3 are accepted; anything else answers FAIL and schedules nothing.
        if (replaying || dir < 0 || dir > 3) {
            c.result(answer(() -> FAIL));
            return;
        }
        block(c, new WorldCommand.TurnEntity(self().id(), Direction.fromValue(dir)),
            ticks, OK, FAIL);
    }

    private void chest(SyscallContext c, int ticks, boolean put) {
        if (replaying) {
            c.result(answer(() -> FAIL));
            return;
        }
        int slot = c.intArgument(0);
        Optional<Inventory> bot = inventory();
        Optional<Inventory> chest = context().snapshot().containerAt(front());
        if (bot.isEmpty() || chest.isEmpty()) {
            c.result(answer(() -> FAIL));
            return;
        }
        Inventory from = put ? bot.get() : chest.get();
        Inventory to = put ? chest.get() : bot.get();
        // The whole stack or nothing: it must fit into the target.
        if (slot < 0 || slot >= from.size() || from.slot(slot).isEmpty() || to.insert(from.slot(slot)).isEmpty()) {
            c.result(answer(() -> FAIL));
            return;
        }
        ItemStack stack = from.slot(slot);
        // The commands carry their stack, so the world can refuse them if the contents changed.
        WorldCommand command = put ? new WorldCommand.StoreItem(self().id(), front(), stack)
            : new WorldCommand.WithdrawItem(self().id(), front(), stack);
        // A successful transfer answers the size of the moved stack.
        block(c, command, ticks, stack.count(), FAIL);
    }

    private void emote(SyscallContext c, int ticks) {
        // Emitted once, on the live pass; the emote id wraps into the four known emotes. The bot then
        // pauses for the emote's duration.
        if (!replaying) {
            // floorMod keeps negative ids in range: -1 becomes 3 and 5 becomes 1.
            context().emit(new WorldCommand.Emote(self().id(), Math.floorMod(c.intArgument(0), 4)));
            worldEffect = true;
        }
        // An emote answers OK whether or not its wait succeeds.
        block(c, new WorldCommand.Wait(self().id()), ticks, OK, OK);
    }

    private Optional<Inventory> inventory() {
        return context().snapshot().inventoryOf(self().id());
    }

    /** Applies {@code what} to a slot of the bot's inventory, {@code -1} if there is no such slot. */
    private long inSlot(int slot, ToLongFunction<ItemStack> what) {
        Optional<Inventory> inventory = inventory();
        if (inventory.isEmpty() || slot < 0 || slot >= inventory.get().size()) {
            return FAIL;
        }
        return what.applyAsLong(inventory.get().slot(slot));
    }

    private long findItem(int block) {
        // A bot with no inventory searches no slots and answers -1.
        List<ItemStack> slots = inventory().map(Inventory::slots).orElse(List.of());
        for (int slot = 0; slot < slots.size(); slot++) {
            // The first matching slot wins. Empty slots count as air, so looking for air finds the
            // first empty slot.
            if (itemBlockId(slots.get(slot)) == block) {
                return slot;
            }
        }
        return FAIL;
    }

    private long freeSlots() {
        // No inventory answers 0 free slots, not -1.
        return inventory().map(i -> i.slots().stream().filter(ItemStack::isEmpty).count()).orElse(0L);
    }

    static int itemBlockId(ItemStack stack) {
        // An empty stack reads as air; an item that is not declared reads as BLOCK_UNKNOWN.
        return stack.isEmpty() ? BlocksApi.BLOCK_AIR.value()
            : ITEM_BLOCKS.getOrDefault(stack.item().toString(), BlocksApi.BLOCK_UNKNOWN.value());
    }

    /**
     * How many blocks of one id the snapshot holds: {@code -1} for air, {@code 0} for an id outside the
     * table.
     */
    private long scan(int block) {
        // Air is answered before indexing and never counted.
        if (block == BlocksApi.BLOCK_AIR.value()) {
            return FAIL;
        }
        index();
        // Ids outside the table answer 0, not -1.
        return block >= 0 && block < BLOCK_IDS ? counts[block] : 0L;
    }

    /**
     * Writes the position of the nearest block of one id and returns its Manhattan distance, {@code -1} if
     * there is none.
     */
    private void find(SyscallContext c) {
        int block = c.intArgument(0);
        long address = c.argument(1);
        // The store is checked before any answer is taken, so a faulting call records nothing and
        // its replay stays aligned.
        if (!storable(c, address)) {
            return;
        }
        // The scan runs inside the supplier, so on a replay the index is never touched. A block id
        // outside the table scans as 0, which keeps distances[block] from being read out of range.
        long distance = answer(() -> scan(block) > 0 ? distances[block] : FAIL);
        if (distance >= 0) {
            // Only a found block writes a position. The three coordinates are three more recorded
            // answers, so a replay of find always takes four answers.
            storePos(c.memory(), address, () -> nearest[block]);
        }
        c.result(distance);
    }

    /** One walk over the snapshot per slice: the count and nearest position of every block id. */
    private void index() {
        if (indexed) {
            return;
        }
        indexed = true;
        // Only counts need clearing; distances and nearest are rewritten on each id's first hit.
        Arrays.fill(counts, 0);
        BlockPos origin = self().position();
        for (var cell : context().snapshot().blocks().entrySet()) {
            int id = blockId(cell.getValue());
            BlockPos at = cell.getKey();
            // Manhattan distance: a bot at (0, 64, 0) and a block at (2, 60, -3) are 2 + 4 + 3 = 9
            // apart.
            int distance = Math.abs(at.x() - origin.x()) + Math.abs(at.y() - origin.y()) + Math.abs(at.z() - origin.z());
            // The first hit of an id always overwrites, so stale distances and positions from an
            // earlier slice are never read. Ties keep the cell met first.
            if (counts[id]++ == 0 || distance < distances[id]) {
                distances[id] = distance;
                nearest[id] = at;
            }
        }
    }

    private void use(SyscallContext c, int ticks) {
        if (replaying) {
            c.result(answer(() -> FAIL));
            return;
        }
        BlockState target = context().snapshot().blockAt(front());
        Optional<Inventory> inventory = context().snapshot().inventoryOf(self().id());
        ItemStack item;
        if (Crops.ripe(target)) {
            // A ripe crop is harvested; the harvest must fit into the inventory.
            if (inventory.isEmpty() || inventory.get().insert(Crops.HARVEST).isEmpty()) {
                c.result(answer(() -> FAIL));
                return;
            }
            // A harvest carries no item; a planting carries one seed.
            item = ItemStack.EMPTY;
        } else {
            // Otherwise seeds from the given slot are planted where they can grow.
            int slot = c.intArgument(0);
            if (inventory.isEmpty() || slot < 0 || slot >= inventory.get().size()
                || !inventory.get().slot(slot).item().equals(Crops.SEEDS)
                || !Crops.canPlant(target, context().snapshot().blockAt(front().down()))) {
                c.result(answer(() -> FAIL));
                return;
            }
            item = Crops.SEED;
        }
        block(c, new WorldCommand.UseItem(self().id(), front(), item), ticks, OK, FAIL);
    }

    private void position(SyscallContext c) {
        long address = c.argument(0);
        if (!storable(c, address)) {
            return;
        }
        storePos(c.memory(), address, () -> self().position());
    }

    /**
     * Validates every field before storing, so a fault writes nothing. No state to restore:
     * {@code answer} has not run.
     */
    private static boolean storable(SyscallContext c, long address) {
        // Three 4-byte fields at address, +4 and +8; one bad field faults the whole call.
        for (int field = 0; field < 3; field++) {
            if (!c.memory().checkStore(address + 4L * field, 4)) {
                c.memoryFault();
                return false;
            }
        }
        return true;
    }

    private void storePos(VmMemory memory, long address, Supplier<BlockPos> pos) {
        // Three consecutive ints x, y, z; each value is recorded as an answer.
        memory.putInt((int) address, (int) answer(() -> pos.get().x()));
        memory.putInt((int) address + 4, (int) answer(() -> pos.get().y()));
        memory.putInt((int) address + 8, (int) answer(() -> pos.get().z()));
    }

    private void say(SyscallContext c) {
        // Length-bounded scan through checked VM access, not an unbounded strlen.
        long address = c.argument(0);
        VmMemory memory = c.memory();
        int limit = c.options().consoleLimitBytes();
        // The buffer holds at most min(limit, 4096) bytes, and longer text is cut there. Each byte
        // is load-checked before it is read, including the one that ends the scan.
        byte[] bytes = new byte[Math.min(limit, 4096)];
        int length = 0;
        while (true) {
            if (!memory.checkLoad(address + length, 1)) {
                c.memoryFault();
                return;
            }
            byte value = memory.getByte((int) (address + length));
            if (value == 0 || length == bytes.length) {
                break;
            }
            bytes[length++] = value;
        }
        // Nothing on replay: the message was already emitted on the live pass.
        if (!replaying) {
            // Bytes that are not valid UTF-8 decode to replacement characters.
            String text = new String(bytes, 0, length, StandardCharsets.UTF_8);
            context().emit(new WorldCommand.Say(self().id(), text));
            worldEffect = true;
        }
        // The console copy is written on every pass, replay included.
        c.writeConsole(bytes, 0, length);
        c.writeConsole('\n');
    }

    private void wait(SyscallContext c) {
        int ticks = c.intArgument(0);
        // Zero or negative ticks return OK at once, with no command and no suspension.
        if (ticks <= 0) {
            c.result(OK);
            return;
        }
        block(c, new WorldCommand.Wait(self().id()), ticks, OK, OK);
    }

    /**
     * Reads one stdin line as an int. Suspends until a whole line is queued; {@code -1} at end of input or
     * for a non-numeric line.
     */
    private void readInt(SyscallContext c) {
        Stdin.Reader reader = Stdin.reader(c);
        String line = reader.line();
        // With no whole line and input still open, the call suspends without committing. The
        // commit happens only once a line or end of input is there.
        if (line == null && !reader.eof()) {
            worldEffect = true;
            c.suspend();
            return;
        }
        reader.commit(c);
        c.result(line == null ? FAIL : parseInt(line));
    }

    /** Schedules the bot's one concrete command for its tick cost and suspends the slice. */
    private void block(SyscallContext c, WorldCommand command, int ticks, long onSuccess, long onFailure) {
        // A wait lasts exactly what it asks for; the action speed scales every other command.
        int duration = command instanceof WorldCommand.Wait ? ticks
            : AutomatonModel.Hardware.scaleTicks(ticks, speedPercent);
        // A block() call always suspends right after setting pending, so a slice holds at most one
        // pending command.
        pending = new Pending(command, duration, onSuccess, onFailure);
        worldEffect = true;
        c.suspend();
    }

    /** The block at an offset relative to the bot's position and facing ({@code world_block_at}). */
    private long blockAt(int right, int up, int forward) {
        BlockPos origin = self().position();
        Direction facing = self().facing();
        Direction side = facing.right();
        // Long arithmetic keeps the offset from wrapping. A bot at x = 2147483647 looking one
        // block forward along +x reaches 2147483648, which is not an int, and answers
        // BLOCK_UNKNOWN.
        long x = origin.x() + (long) forward * facing.deltaX() + (long) right * side.deltaX();
        long y = (long) origin.y() + up;
        long z = origin.z() + (long) forward * facing.deltaZ() + (long) right * side.deltaZ();
        if (x != (int) x || y != (int) y || z != (int) z) {
            // Outside the int coordinate range.
            return BlocksApi.BLOCK_UNKNOWN.value();
        }
        BlockPos target = new BlockPos((int) x, (int) y, (int) z);
        // Cells outside the captured view answer BLOCK_UNKNOWN, not air.
        if (!context().snapshot().view().contains(target)) {
            // Outside the view this slice captured.
            return BlocksApi.BLOCK_UNKNOWN.value();
        }
        return blockId(context().snapshot().blockAt(target));
    }

    private ExecutionContext context() {
        ExecutionContext current = context;
        // A replay may run after endSlice, so only the replay flag keeps the last context usable
        // then.
        if (current == null || !inSlice && !replaying) {
            throw new IllegalStateException("Bot bindings invoked outside a slice");
        }
        return current;
    }

    private EntityState self() {
        return context().self();
    }

    /** The grid cell in front of the bot. */
    private BlockPos front() {
        return self().position().towards(self().facing());
    }
}
