package telretra.content.sim;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import telretra.content.ContentId;
import telretra.content.exec.ProgramLoader;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.runtime.BudgetPolicy;
import telretra.content.runtime.CpuTier;
import telretra.content.runtime.SchedulerConfig;
import telretra.content.runtime.TickScheduler;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.Inventory;
import telretra.content.world.PlayerSession;
import telretra.content.world.Region;
import telretra.lang.diag.MessageResolver;
import telretra.lang.profile.LanguageProfile;

/**
 * Runs one program on a small stone-floored world with no objective and no
 * violation checks, reporting only the console feed and the final pose.
 */
public final class HeadlessArena {

    /** Stone floor, the bot standing in the middle facing north. */
    public static final int SIZE = 16;
    /**
     * SIZE / 2 puts the bot at (8, 1, 8), one layer above the stone floor at y = 0.
     */
    public static final BlockPos START = new BlockPos(SIZE / 2, 1, SIZE / 2);
    public static final Direction START_FACING = Direction.NORTH;

    /** Upper bound on the cycles granted per tick. */
    public static final long SLICE_CYCLES = 1_000_000L;

    /** Tick limit after which the run counts as a timeout. */
    public static final long MAX_TICKS = 1_000_000L;

    private static final ContentId MINER = new ContentId("telretra", "miner");
    private static final BlockState FLOOR = BlockState.of("minecraft:stone");

    public enum Kind { NOT_LOADED, HALTED, FAULTED, TIMEOUT }

    /** The outcome plus the bot's pose at the end: what a console draws. */
    public record Outcome(Kind kind, int exitStatus, long cycles, long ticks,
                          BlockPos position, Direction facing) { }

    private final LanguageProfile profile;
    private final MessageResolver messages;
    private final long tierBytes;
    private final long cycleBudget;

    public HeadlessArena(LanguageProfile profile, MessageResolver messages,
                         long tierBytes, long cycleBudget) {
        this.profile = profile;
        this.messages = messages;
        this.tierBytes = tierBytes;
        this.cycleBudget = cycleBudget;
    }

    /** Runs to a halt, a fault, the cycle budget or the tick limit, writing
     *  console output to {@code console} as it comes. */
    public Outcome run(Map<String, String> files, String entry,
                       PlayerSession session, OutputStream console) throws IOException {
        // Three layers high: the floor at y = 0, the bot's layer at y = 1 and one above it.
        var world = new GridWorld(Region.ofSize(SIZE, 3, SIZE));
        for (int x = 0; x < SIZE; x++) {
            for (int z = 0; z < SIZE; z++) {
                world.setBlock(new BlockPos(x, 0, z), FLOOR);
            }
        }
        // The bot is spawned before loading, so a failed load still has a pose to report.
        var bot = world.spawn(MINER, START, START_FACING, Inventory.empty(16));

        var loaded = new ProgramLoader(profile, messages)
            .load(files, entry, tierBytes, session);
        if (loaded.isEmpty()) {
            // A program that does not load reports zero cycles and ticks and the starting pose.
            return new Outcome(Kind.NOT_LOADED, 0, 0, 0, START, START_FACING);
        }
        var unit = loaded.get().unit();

        // A one-element array lets the budget lambda read the value the loop updates after every
        // tick.
        var spent = new long[]{0};
        // The slice is clamped to at least 1 and at most SLICE_CYCLES, otherwise to the budget
        // left. Example: a budget of 2_500_000 with 2_000_000 spent grants 500_000. The nominal
        // and headroom arguments are ignored.
        BudgetPolicy slices = (nominal, headroom) ->
            Math.max(1, Math.min(SLICE_CYCLES, cycleBudget - spent[0]));
        var scheduler = new TickScheduler(world, world, world,
            new InMemoryNetworkChannel(),
            new SchedulerConfig(slices, 0));

        // tierBytes is converted to KiB, for example 65536 to 64. The CPU tier is always T5 here.
        var automaton = scheduler.register(bot.id(),
            new AutomatonModel(MINER, AutomatonModel.Hardware.of(CpuTier.T5, tierBytes / 1024)),
            unit);

        int written = 0;
        while (!automaton.state().isTerminal()
                && spent[0] < cycleBudget && scheduler.tick() < MAX_TICKS) {
            scheduler.runTick();
            // This reads the automaton's running total, so the next slice and the loop test see
            // the budget left.
            spent[0] = automaton.totalCycles();
            byte[] bytes = unit.vm().consoleBytes();
            // consoleBytes is read as all output so far, so only the bytes past the previous
            // length are written.
            console.write(bytes, written, bytes.length - written);
            written = bytes.length;
        }
        console.flush();

        // If the entity is no longer in the world, the pose comes from the value returned at
        // spawn.
        var end = world.entity(bot.id()).orElse(bot);
        Kind kind = switch (automaton.state()) {
            case HALTED -> Kind.HALTED;
            case FAULTED -> Kind.FAULTED;
            // Anything not halted or faulted counts as a timeout, including an exhausted cycle
            // budget.
            default -> Kind.TIMEOUT;
        };
        int status = automaton.state() == AutomatonState.HALTED
            ? automaton.exitCode() & 0xFF : 0;
        return new Outcome(kind, status, spent[0], scheduler.tick(),
            end.position(), end.facing());
    }
}
