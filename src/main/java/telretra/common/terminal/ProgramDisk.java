package telretra.common.terminal;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import telretra.common.automaton.MinerEntity;
import telretra.common.config.TelretraConfig;
import telretra.common.mission.MissionSessions;
import telretra.common.persistence.ProjectData;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.quest.Quests;
import telretra.compat.base.TelretraItem;
import telretra.compat.stack.StackData;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.model.Quest;

/**
 * The Program Disk carries a project between terminals and miners. Sneaking, or using a blank disk,
 * saves a project onto it; otherwise its project loads into a terminal, asking for a second click
 * within {@link #CONFIRM_TICKS} ticks before replacing a different project the terminal carries.
 * Terminals and miners held by a mission refuse both.
 */
public final class ProgramDisk extends TelretraItem {

    /** The most characters one disk holds, summed over all its files. */
    public static final int MAX_CHARS = 32767;
    /**
     * The window for the second click, in game ticks of the terminal's level: 100 ticks is five
     * seconds at the normal 20 ticks a second.
     */
    public static final int CONFIRM_TICKS = 100;

    private static final String VERSION_KEY = "telretra_schema_version";
    private static final String BLANK_KEY = "ui.telretra.bot.disk.blank";
    private static final String USE_KEY = "ui.telretra.bot.disk.use";
    private static final String LINES_KEY = "ui.telretra.bot.disk.lines";
    private static final String SAVED_KEY = "ui.telretra.bot.disk.saved";
    private static final String LOADED_KEY = "ui.telretra.bot.disk.loaded";
    private static final String CONFIRM_KEY = "ui.telretra.bot.disk.confirm";
    private static final String EMPTY_KEY = "ui.telretra.bot.disk.empty";
    private static final String TOO_LARGE_KEY = "ui.telretra.bot.disk.too_large";
    private static final String UNREADABLE_KEY = "ui.telretra.bot.disk.unreadable";
    private static final String NO_TERMINAL_KEY = "ui.telretra.bot.disk.no_terminal";
    private static final String MISSION_KEY = "ui.telretra.bot.disk.mission";
    private static final String ADOPTED_KEY = "ui.telretra.bot.disk.adopted";
    private static final String RUNNING_KEY = "ui.telretra.bot.refused.running";
    private static final String TERMINAL_UNREADABLE_KEY = "ui.telretra.terminal.data_unreadable";

    /** A load awaiting confirmation: the terminal clicked and the game tick of the click. */
    private record Pending(GlobalPos terminal, long tick) {}

    /**
     * One pending load per player, keyed by UUID. Every load attempt removes the entry, so a
     * confirmation is used at most once.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    public ProgramDisk(final Item.Properties properties) {
        super(properties);
    }

    /** A disk never written to: it carries no schema version. */
    public static boolean blank(final ItemStack stack) {
        return !StackData.in(stack).has(VERSION_KEY);
    }

    public static Optional<ProjectData> read(final ItemStack stack) {
        return StackData.read(stack, ProjectData.CODEC);
    }

    /** True when {@code stack} holds a project but the codec cannot read it. */
    public static boolean unreadable(final ItemStack stack) {
        // Separates a disk that was written but no longer decodes from a blank one, which reads as
        // empty too.
        return !blank(stack) && read(stack).isEmpty();
    }

    /** Stamps the project onto the stack. */
    public static void write(final ItemStack stack, final ProjectData project) {
        StackData.write(stack, ProjectData.CODEC, project);
    }

    /** A miner click: routes through mission sessions, terminals, and the miner's own project. */
    public static InteractionResult onMiner(final ServerPlayer player, final MinerEntity miner, final ItemStack disk) {
        final var saves = saves(player, disk);
        final var refused = refusal(player, miner, saves);
        if (refused.isPresent()) {
            return tell(player, refused.get());
        }

        final var level = Levels.of(player);
        // The terminal linked to this miner for this player. It decides both where a save reads
        // from and whether a load is possible at all.
        final var owned = TerminalBlockEntity.forMiner(level, miner, player.m_20148_());
        if (owned.isPresent() && mission(player, owned.get())) {
            return tell(player, MISSION_KEY);
        }
        // Saving prefers the linked terminal's project whenever that terminal carries one.
        if (saves) {
            return owned.filter(TerminalBlockEntity::carriesProject).isPresent()
                    ? save(player, disk, owned.get())
                    : save(player, disk, miner.data().project());
        }
        // A load always goes through the linked terminal; the disk never writes into the miner
        // itself.
        return owned.isPresent() ? load(player, disk, owned.get()) : tell(player, NO_TERMINAL_KEY);
    }

    /** A terminal click: sneaking or a blank disk saves, otherwise the disk loads. */
    static InteractionResult onTerminal(
            final ServerPlayer player, final TerminalBlockEntity terminal, final ItemStack disk) {
        if (mission(player, terminal)) return tell(player, MISSION_KEY);

        final var saves = saves(player, disk);
        // Only a terminal bound to a miner can be refused by that miner; an unbound terminal skips
        // this check.
        final var refused = terminal.boundMiner(Levels.of(player), player.m_20148_())
                .flatMap(miner -> refusal(player, miner, saves));
        if (refused.isPresent()) {
            return tell(player, refused.get());
        }

        return saves ? save(player, disk, terminal) : load(player, disk, terminal);
    }

    @Override
    public InteractionResult m_6225_(final UseOnContext context) {
        // Only a terminal block reacts. A client-side player gets SUCCESS without acting, and the
        // server handles the real click.
        final var terminal = context.m_43725_().m_7702_(context.m_8083_());
        if (terminal instanceof TerminalBlockEntity it) {
            final var player = context.m_43723_();
            return player instanceof ServerPlayer serverPlayer
                    ? onTerminal(serverPlayer, it, context.m_43722_())
                    : InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void tooltip(final ItemStack stack, final Consumer<Component> lines) {
        if (blank(stack)) {
            lines.accept(Texts.translatable(BLANK_KEY).m_130940_(ChatFormatting.GRAY));
            return;
        }
        final var project = read(stack);
        if (project.isEmpty()) {
            lines.accept(Texts.translatable(UNREADABLE_KEY).m_130940_(ChatFormatting.GRAY));
            return;
        }

        final var files = project.get().files();
        // String.lines counts a trailing newline as no extra line: "a\nb\n" counts 2, and an empty
        // file counts 0.
        final var lineCount = files.values().stream()
                .mapToLong(source -> source.lines().count())
                .sum();
        files.keySet().forEach(name -> lines.accept(Texts.literal(name).m_130940_(ChatFormatting.GRAY)));
        lines.accept(Texts.translatable(LINES_KEY, lineCount).m_130940_(ChatFormatting.GRAY));
        lines.accept(Texts.translatable(USE_KEY).m_130940_(ChatFormatting.GRAY));
    }

    private static Optional<String> refusal(
            final ServerPlayer player, final MinerEntity miner, final boolean saves) {
        // A miner in a mission area always refuses; a running miner still allows saving.
        return Optional.<String>empty()
                .or(() -> miner.area().isPresent() ? Optional.of(MISSION_KEY) : Optional.empty())
                .or(() -> miner.refusal(player.m_20148_())
                        .filter(key -> !saves || !key.equals(RUNNING_KEY)));
    }

    private static boolean saves(final ServerPlayer player, final ItemStack disk) {
        // A blank disk has nothing to load, so it always saves, with or without sneaking.
        return player.m_36341_() || blank(disk);
    }

    private static boolean mission(final ServerPlayer player, final TerminalBlockEntity terminal) {
        return MissionSessions.of(Levels.of(player).m_7654_()).ownerOf(terminal).isPresent();
    }

    private static InteractionResult save(final ServerPlayer player, final ItemStack disk, final TerminalBlockEntity terminal) {
        // A project kept only as unreadable raw data is not copied.
        return terminal.projectKeptRaw()
                ? tell(player, TERMINAL_UNREADABLE_KEY)
                : save(player, disk, ProjectData.of(terminal.files()));
    }

    private static InteractionResult save(final ServerPlayer player, final ItemStack disk, final ProjectData project) {
        // Refused before anything is written, so a save never overwrites a disk the codec cannot
        // read.
        if (unreadable(disk)) return tell(player, UNREADABLE_KEY);
        if (project.files().isEmpty()) return tell(player, EMPTY_KEY);
        // The whole project, summed over its files, must fit on one disk.
        final var size = project.files().values().stream().mapToInt(String::length).sum();
        if (size > MAX_CHARS) return tell(player, TOO_LARGE_KEY, size, MAX_CHARS);

        // From a stack, only one disk is written and handed to the player.
        if (disk.m_41613_() > 1) {
            final var single = disk.m_41620_(1);
            write(single, project);
            player.m_150109_().m_150079_(single);
        } else write(disk, project);
        return done(player, SAVED_KEY, project.files().size(), SoundEvents.f_11713_);
    }

    private static InteractionResult load(final ServerPlayer player, final ItemStack disk, final TerminalBlockEntity terminal) {
        final var read = read(disk);
        // The disk is checked first, so an unreadable disk is reported even when the terminal's
        // own data is unreadable too.
        if (read.isEmpty()) return tell(player, UNREADABLE_KEY);
        // Loading would overwrite a project kept only as raw data, so it refuses.
        if (terminal.projectKeptRaw()) return tell(player, TERMINAL_UNREADABLE_KEY);

        final var project = read.get();
        // Loading applies the configured per-file limits from FileOperations, not only the disk's
        // total of MAX_CHARS.
        final var oversized = overLimits(project);
        if (oversized.isPresent()) {
            return tell(player, oversized.get().key(), oversized.get().arguments().toArray());
        }
        final var terminalPos = GlobalPos.m_122643_(Levels.of(player).m_46472_(), terminal.m_58899_());
        final var now = Levels.of(player).m_46467_();
        // Removed on every attempt, so a click at another terminal, or one too late, starts a
        // fresh confirmation.
        final var pending = PENDING.remove(player.m_20148_());
        final var confirmed = pending != null && pending.terminal().equals(terminalPos)
                && now >= pending.tick() && now - pending.tick() <= CONFIRM_TICKS;
        // A disk holding exactly the terminal's files loads without confirmation and does not
        // count as copying code.
        final var displacedWork = !terminal.files().equals(project.files());
        // Replacing a different project the terminal carries needs a second click at the same terminal.
        if (!confirmed && terminal.carriesProject() && displacedWork) {
            PENDING.put(player.m_20148_(), new Pending(terminalPos, now));
            return tell(player, CONFIRM_KEY);
        }
        // A replacement the terminal rejects is reported as unreadable.
        return terminal.replaceFiles(project)
                ? loaded(player, project.files().size(), displacedWork)
                : tell(player, UNREADABLE_KEY);
    }

    /** Copies a controllable miner's project into a terminal that carries none yet. */
    public static void adopt(final ServerPlayer player, final TerminalBlockEntity terminal, final MinerEntity miner) {
        final var project = miner.data().project();
        // Adoption never overwrites a terminal's project. It skips miners in a mission area,
        // miners this player cannot control, and projects that are empty or already equal.
        if (terminal.carriesProject()
                || miner.area().isPresent()
                || !miner.canControl(player.m_20148_())
                || project.files().isEmpty()
                || project.files().equals(terminal.files())) return;
        // A project over the size limits is not adopted.
        if (overLimits(project).isPresent()) return;
        // Terminals held by a mission are left alone.
        if (mission(player, terminal)) return;
        if (terminal.replaceFiles(project)) Compat.tell(player, Texts.translatable(ADOPTED_KEY));
    }

    private static Optional<FileOperations.Refusal> overLimits(final ProjectData project) {
        // Names accepted so far, so each file is judged as if the earlier ones had already been
        // written.
        final Set<String> present = new TreeSet<>();
        for (final var file : project.files().entrySet()) {
            final var issue =
                    FileOperations.refuseWrite(present, file.getKey(), file.getValue().length(), TelretraConfig.current());
            if (issue.isPresent()) return issue;
            present.add(file.getKey());
        }
        return Optional.empty();
    }

    private static InteractionResult loaded(
            final ServerPlayer player, final int files, final boolean displacedWork) {
        // The message and sound come first. Quest and advancement only follow when the files
        // actually changed.
        final var result = done(player, LOADED_KEY, files, SoundEvents.f_12493_);
        // Only a load that changed the terminal's files counts as copying code.
        if (displacedWork) {
            Quests.event(player, Quest.Event.COPY_CODE);
            TelretraAdvancements.fire(player, "code_transferred", 1);
        }
        return result;
    }

    private static InteractionResult done(
            final ServerPlayer player, final String key, final int files, final SoundEvent sound) {
        Compat.tell(player, Texts.translatable(key, files));
        Levels.of(player).m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, 1.0F, 1.0F);
        // CONSUME ends the click here, so the item takes no further action.
        return InteractionResult.CONSUME;
    }

    private static InteractionResult tell(final ServerPlayer player, final String key, final Object... args) {
        Compat.tell(player, Texts.translatable(key, args));
        return InteractionResult.CONSUME;
    }
}
