/*
 * Holds the server's limits and feature flags, read from a properties file, with a default for
 * every key. load reads the file and passes the properties to parse, which warns about unknown
 * keys and converts each known key through number, flag or path, falling back to that key's
 * default with a warning when a value is broken. The compact constructor checks the ranges again
 * and throws on any value outside them. One process-wide instance is kept: DEFAULTS until install
 * replaces it, and current returns the last one installed.
 */
package telretra.common.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import telretra.common.TelretraMod;
import telretra.common.persistence.ProjectData;
import telretra.content.runtime.VmWorkers;

/**
 * The operator's limits, from {@link #FILE_NAME}.
 *
 * <p>Every key has a default: a missing file or a broken line is a warning,
 * and the affected value falls back to {@link #DEFAULTS}. {@link #parse} is
 * the one place the grammar is enforced.</p>
 */
public record TelretraConfig(
        long globalBudgetNanos,
        int workerPoolSize,
        int watchdogTicks,
        int consoleLimitBytes,
        String playtestLogPath,
        long playtestLogMaxBytes,
        boolean mirrorEnabled,
        int projectMaxFiles,
        int projectMaxFileChars,
        boolean storyEnabled,
        boolean blocksEnabled) {

    public static final String FILE_NAME = "telretra-server.properties";
    private static final String BUDGET_KEY = "budget.global_millis";
    private static final String WORKERS_KEY = "workers.size";
    private static final String WATCHDOG_KEY = "watchdog.ticks";
    private static final String CONSOLE_KEY = "console.limit_bytes";
    private static final String PLAYTEST_PATH_KEY = "playtest.log.path";
    private static final String PLAYTEST_MAX_KEY = "playtest.log.max_bytes";
    private static final String MIRROR_KEY = "mirror.enabled";
    private static final String PROJECT_FILES_KEY = "project.max_files";
    private static final String PROJECT_CHARS_KEY = "project.max_file_chars";
    private static final String STORY_KEY = "story.enabled";
    private static final String BLOCKS_KEY = "blocks.enabled";
    /**
     * parse warns about any property name not in this list, so a new key must be added here as
     * well as read in parse.
     */
    public static final List<String> KEYS = List.of(
            BUDGET_KEY,
            WORKERS_KEY,
            WATCHDOG_KEY,
            CONSOLE_KEY,
            PLAYTEST_PATH_KEY,
            PLAYTEST_MAX_KEY,
            MIRROR_KEY,
            PROJECT_FILES_KEY,
            PROJECT_CHARS_KEY,
            STORY_KEY,
            BLOCKS_KEY);

    /**
     * The budget is read in milliseconds but stored in nanoseconds, so 250 in the file becomes
     * 250_000_000, and the largest stored value is 1_000 * 1_000_000 = 1_000_000_000.
     */
    private static final long NANOS_PER_MILLI = 1_000_000L;
    private static final long MAX_BUDGET_MILLIS = 1_000L;
    private static final int MAX_WORKERS = 64;
    private static final int MAX_WATCHDOG_TICKS = 100_000;
    private static final int MIN_CONSOLE_LIMIT_BYTES = 1024;
    private static final int MAX_CONSOLE_LIMIT_BYTES = 1024 * 1024;
    /**
     * 1L << 40 is 1_099_511_627_776 bytes.
     */
    private static final long MAX_PLAYTEST_LOG_BYTES = 1L << 40;
    private static final int MIN_PROJECT_FILE_CHARS = 1024;

    /**
     * The arguments follow the record's component order. A workers value of 0 means the VM's
     * default pool size. This instance must itself pass the constructor's checks during class
     * initialization, which needs ProjectData.MAX_FILE_CHARS to be at least
     * MIN_PROJECT_FILE_CHARS.
     */
    public static final TelretraConfig DEFAULTS = new TelretraConfig(
            0, 0, 100, 65536, "", 0, true, 8, ProjectData.MAX_FILE_CHARS, true, true);

    /** The installed limits: DEFAULTS until {@link #install} is called. */
    private static TelretraConfig current = DEFAULTS;

    /**
     * Every range-limited component is checked before assignment, so neither parse nor a direct
     * caller can build an out-of-range config; the log path and the flags are not checked here.
     */
    public TelretraConfig {
        require(globalBudgetNanos, 0, MAX_BUDGET_MILLIS * NANOS_PER_MILLI, BUDGET_KEY);
        require(workerPoolSize, 0, MAX_WORKERS, WORKERS_KEY);
        require(watchdogTicks, 0, MAX_WATCHDOG_TICKS, WATCHDOG_KEY);
        require(consoleLimitBytes, MIN_CONSOLE_LIMIT_BYTES, MAX_CONSOLE_LIMIT_BYTES, CONSOLE_KEY);
        require(playtestLogMaxBytes, 0, MAX_PLAYTEST_LOG_BYTES, PLAYTEST_MAX_KEY);
        require(projectMaxFiles, 1, 8, PROJECT_FILES_KEY);
        require(projectMaxFileChars, MIN_PROJECT_FILE_CHARS, ProjectData.MAX_FILE_CHARS, PROJECT_CHARS_KEY);
    }

    /**
     * Both bounds are inclusive and int components widen to long, so workers.size 65 throws
     * "workers.size out of range 0..64: 65".
     */
    private static void require(long value, long min, long max, String key) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " out of range " + min + ".." + max + ": " + value);
        }
    }

    public static TelretraConfig current() {
        return current;
    }

    /** Installs {@code config} as the process's limits. */
    public static void install(TelretraConfig config) {
        // Later calls to current return this instance; configs already obtained stay as they were,
        // since the record is immutable.
        current = config;
    }

    /** The zero of {@code workers.size} is the default pool. */
    public int workerPoolSizeOrDefault() {
        // A value of 0 picks the pool's own default, and any other value is used as it stands.
        return workerPoolSize == 0 ? VmWorkers.DEFAULT_SIZE : workerPoolSize;
    }

    /**
     * Reads {@code file}, warning at every rule it breaks.
     *
     * <p>A missing or unreadable file gives the defaults.</p>
     */
    public static TelretraConfig load(Path file) {
        Properties properties = new Properties();
        // Reads the file as UTF-8, not the ISO-8859-1 that Properties.load uses for an
        // InputStream.
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(in);
        } catch (NoSuchFileException e) {
            // An absent file is a normal case, so it is logged at info level, not as a warning.
            TelretraMod.LOGGER.info("No {}: the default limits apply", file);
            return DEFAULTS;
        } catch (IOException | IllegalArgumentException e) {
            // Properties.load throws IllegalArgumentException on a malformed \\uxxxx escape.
            TelretraMod.LOGGER.warn("Cannot read {}: {}; the default limits apply", file, e.getMessage());
            return DEFAULTS;
        }
        // Every per-key warning is prefixed with the file, so the operator can see which file
        // broke the rule.
        return parse(properties, (key, reason) -> TelretraMod.LOGGER.warn(
                "{}: {} {}, its default applies", file, key, reason));
    }

    /**
     * Applies {@code properties} over the defaults; every unknown key and
     * every broken value is a warning, and a broken value keeps its default.
     */
    public static TelretraConfig parse(Properties properties, BiConsumer<String, String> warn) {
        // The TreeSet sorts the names, so unknown-key warnings appear in alphabetical order.
        for (String name : new TreeSet<>(properties.stringPropertyNames())) {
            if (!KEYS.contains(name)) {
                warn.accept(name, "is not a Telretra key");
            }
        }
        TelretraConfig defaults = DEFAULTS;
        // The budget is read on its own because it must be scaled to nanoseconds before
        // construction; at most 1_000 ms, the product cannot overflow.
        long millis = number(properties, BUDGET_KEY, 0, MAX_BUDGET_MILLIS, 0, warn);
        // The int casts cannot truncate, because number has already bounded each value to a range
        // that fits in an int.
        return new TelretraConfig(
                millis * NANOS_PER_MILLI,
                (int) number(properties, WORKERS_KEY, 0, MAX_WORKERS, defaults.workerPoolSize(), warn),
                (int) number(properties, WATCHDOG_KEY, 0, MAX_WATCHDOG_TICKS, defaults.watchdogTicks(), warn),
                (int) number(properties, CONSOLE_KEY, MIN_CONSOLE_LIMIT_BYTES, MAX_CONSOLE_LIMIT_BYTES,
                        defaults.consoleLimitBytes(), warn),
                path(properties, PLAYTEST_PATH_KEY, defaults.playtestLogPath(), warn),
                number(properties, PLAYTEST_MAX_KEY, 0, MAX_PLAYTEST_LOG_BYTES, defaults.playtestLogMaxBytes(), warn),
                flag(properties, MIRROR_KEY, defaults.mirrorEnabled(), warn),
                (int) number(properties, PROJECT_FILES_KEY, 1, 8,
                        defaults.projectMaxFiles(), warn),
                (int) number(properties, PROJECT_CHARS_KEY, MIN_PROJECT_FILE_CHARS, ProjectData.MAX_FILE_CHARS,
                        defaults.projectMaxFileChars(), warn),
                flag(properties, STORY_KEY, defaults.storyEnabled(), warn),
                flag(properties, BLOCKS_KEY, defaults.blocksEnabled(), warn));
    }

    /**
     * Case is ignored and surrounding whitespace stripped, so " TRUE " gives true, while "yes"
     * gives a warning and the fallback.
     */
    private static boolean flag(Properties properties, String key, boolean fallback, BiConsumer<String, String> warn) {
        String value = properties.getProperty(key);
        if (value == null) {
            return fallback;
        }
        String stripped = value.strip();
        if (stripped.equalsIgnoreCase("true")) {
            return true;
        }
        if (stripped.equalsIgnoreCase("false")) {
            return false;
        }
        warn.accept(key, "is not true or false: " + value);
        return fallback;
    }

    private static String path(Properties properties, String key, String fallback, BiConsumer<String, String> warn) {
        String value = properties.getProperty(key);
        if (value == null) {
            return fallback;
        }
        value = value.strip();
        try {
            // A value is accepted only when Path.of parses it and it has a file-name element; a
            // bare root has none and is rejected. The stripped value is kept.
            if (Path.of(value).getFileName() != null) {
                return value;
            }
        } catch (InvalidPathException ignored) {
            // Warned below.
        }
        warn.accept(key, "is not a file path: " + value);
        return fallback;
    }

    private static long number(
            Properties properties,
            String key,
            long min,
            long max,
            long fallback,
            BiConsumer<String, String> warn) {
        // An absent key returns its fallback silently; only a value that is present but broken is
        // warned about.
        String value = properties.getProperty(key);
        if (value == null) {
            return fallback;
        }
        long parsed;
        try {
            // Only the surrounding whitespace is stripped, so "1.5" or "12ms" fails to parse and
            // produces a warning.
            parsed = Long.parseLong(value.strip());
        } catch (NumberFormatException e) {
            warn.accept(key, "is not a number: " + value);
            return fallback;
        }
        if (parsed < min || parsed > max) {
            // The warning quotes the raw, unstripped value. Both bounds are inclusive.
            warn.accept(key, "is out of range " + min + ".." + max + ": " + value);
            return fallback;
        }
        return parsed;
    }
}
