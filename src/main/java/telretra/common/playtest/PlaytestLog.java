package telretra.common.playtest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.debug.DebugOp;
import telretra.content.ContentId;
import telretra.content.objective.MissionReport;

/**
 * The playtest log: what players do, one JSON object per line, appended to the file named in the
 * server config. Each line carries the game tick, the player, the event name and, where there is
 * one, the mission; the event's own fields follow.
 *
 * <p>The file never grows past its size cap: a line that would cross it is dropped, with one
 * warning. Until {@link #start} succeeds, and after {@link #stop}, every event is dropped.
 */
public final class PlaytestLog {

    /** The log that writes nothing, installed while no file is open. */
    private static final PlaytestLog OFF = new PlaytestLog(null, 0L, 0L);

    private static PlaytestLog global = OFF;

    private final @Nullable BufferedWriter out;
    private final long maxBytes;
    private long written;
    private boolean full;

    private PlaytestLog(@Nullable BufferedWriter out, long maxBytes, long written) {
        this.out = out;
        this.maxBytes = maxBytes;
        this.written = written;
    }

    /**
     * Opens {@code file} for appending and installs it as the global log, replacing (and closing)
     * the one before. A file that cannot be opened is logged and leaves the log off.
     *
     * @param file the log file; missing parent folders are created
     * @param maxBytes the size cap in bytes, counting what the file already holds; 0 for none
     */
    public static synchronized void start(Path file, long maxBytes) {
        stop();
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            long existing = Files.exists(file) ? Files.size(file) : 0L;
            BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
            global = new PlaytestLog(writer, maxBytes, existing);
            TelretraMod.LOGGER.info("Playtest log at {}", file);
        } catch (IOException e) {
            TelretraMod.LOGGER.warn("Playtest log off, cannot open {}: {}", file, e.getMessage());
        }
    }

    /** Closes the global log; events are dropped until the next {@link #start}. */
    public static synchronized void stop() {
        PlaytestLog closing = global;
        global = OFF;
        closing.close();
    }

    /** The installed log; a log that drops everything when none is open. */
    public static synchronized PlaytestLog global() {
        return global;
    }

    /** A program of a mission was compiled, with the codes of its diagnostics. */
    public void compiled(long tick, UUID player, ContentId mission, boolean success, List<String> codes) {
        JsonObject line = line(tick, player, "compiled", mission);
        line.addProperty("success", success);
        line.add("codes", strings(codes));
        write(line);
    }

    /** A mission run started on a program of {@code sourceLines} lines. */
    public void runStarted(long tick, UUID player, ContentId mission, int sourceLines) {
        JsonObject line = line(tick, player, "run_started", mission);
        line.addProperty("source_lines", sourceLines);
        write(line);
    }

    /** A mission run was stopped before its verdict. */
    public void stopped(long tick, UUID player, ContentId mission) {
        write(line(tick, player, "stopped", mission));
    }

    /** The miner of a mission entered a forbidden or protected region. */
    public void violation(long tick, UUID player, ContentId mission, String region) {
        JsonObject line = line(tick, player, "violation", mission);
        line.addProperty("region", region);
        write(line);
    }

    /** A mission run ended with a verdict, and the fault code when the program faulted. */
    public void report(long tick, UUID player, ContentId mission, MissionReport report, @Nullable String fault) {
        JsonObject line = line(tick, player, "report", mission);
        line.addProperty("succeeded", report.succeeded());
        line.add("stars", strings(report.starsEarned()));
        line.addProperty("cycles", report.statistics().cycles());
        line.addProperty("ticks", report.statistics().ticks());
        line.addProperty("source_lines", report.statistics().sourceLines());
        if (fault != null) line.addProperty("fault", fault);
        write(line);
    }

    /** The hint at {@code index} of a mission was revealed. */
    public void hint(long tick, UUID player, ContentId mission, int index) {
        JsonObject line = line(tick, player, "hint", mission);
        line.addProperty("index", index);
        write(line);
    }

    /** A mission's arena was built and its session opened. */
    public void opened(long tick, UUID player, ContentId mission) {
        write(line(tick, player, "opened", mission));
    }

    /** A step of a player's first run, with its details. */
    public void firstRun(long tick, UUID player, @Nullable ContentId mission, String step, Map<String, ?> details) {
        JsonObject line = line(tick, player, "first_run", mission);
        line.addProperty("step", step);
        details.forEach((key, value) -> line.addProperty(key, String.valueOf(value)));
        write(line);
    }

    /** Something done outside missions: placing, storing or upgrading a machine, and the like. */
    public void sandbox(long tick, UUID player, String action) {
        JsonObject line = line(tick, player, "sandbox", null);
        line.addProperty("action", action);
        write(line);
    }

    /** A debug operation on a miner, inside a mission or not. */
    public void debug(long tick, UUID player, @Nullable ContentId mission, DebugOp op) {
        JsonObject line = line(tick, player, "debug", mission);
        line.addProperty("op", op.name());
        write(line);
    }

    /** The player opened the hub. */
    public void hubOpened(long tick, UUID player) {
        write(line(tick, player, "hub_opened", null));
    }

    /** The player completed a quest. */
    public void questCompleted(long tick, UUID player, ContentId quest) {
        JsonObject line = line(tick, player, "quest_completed", null);
        line.addProperty("quest", quest.toString());
        write(line);
    }

    private static JsonObject line(long tick, UUID player, String event, @Nullable ContentId mission) {
        JsonObject line = new JsonObject();
        line.addProperty("tick", tick);
        line.addProperty("player", player.toString());
        line.addProperty("event", event);
        if (mission != null) line.addProperty("mission", mission.toString());
        return line;
    }

    private static JsonArray strings(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    /** Appends one line, unless the log is off or the line would cross the size cap. */
    private synchronized void write(JsonObject line) {
        BufferedWriter writer = out;
        if (writer == null || full) return;
        String text = line + "\n";
        long bytes = text.getBytes(StandardCharsets.UTF_8).length;
        if (maxBytes > 0 && written + bytes > maxBytes) {
            full = true;
            TelretraMod.LOGGER.warn("Playtest log reached its cap of {} bytes; further events are dropped", maxBytes);
            return;
        }
        try {
            writer.write(text);
            writer.flush();
            written += bytes;
        } catch (IOException e) {
            full = true;
            TelretraMod.LOGGER.warn("Playtest log write failed, further events are dropped: {}", e.getMessage());
        }
    }

    private synchronized void close() {
        BufferedWriter writer = out;
        if (writer == null) return;
        full = true;
        try {
            writer.close();
        } catch (IOException e) {
            TelretraMod.LOGGER.warn("Playtest log did not close cleanly: {}", e.getMessage());
        }
    }
}
