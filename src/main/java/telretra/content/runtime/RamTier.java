package telretra.content.runtime;

import java.util.List;

/**
 * A turtle's RAM size.
 */
public enum RamTier {
    /**
     * Sizes are in bytes: 16 KiB for T1, up to 16 MiB for T5.
     */
    T1(1, 16L * 1024L),
    T2(2, 64L * 1024L),
    T3(3, 256L * 1024L),
    T4(4, 2_048L * 1024L),
    T5(5, 16_384L * 1024L);

    /**
     * Cached because values() returns a new array on every call.
     */
    private static final List<RamTier> VALUES = List.of(values());

    private final int  level;
    private final long bytes;

    RamTier(int level, long bytes) {
        this.level = level;
        this.bytes = bytes;
    }

    public static RamTier of(int level) {
        if (level < 1 || level > VALUES.size()) {
            throw new IllegalArgumentException("RAM tier must be 1 to %d, got %d".formatted(VALUES.size(), level));
        }
        return VALUES.get(level - 1);
    }

    /** The smallest tier whose capacity is at least {@code kib} kibibytes; capped at {@link #T5}. */
    public static RamTier atLeastKib(long kib) {
        // Tiers are checked smallest first. 64 matches T2 exactly, 100 gives T3, and zero or a
        // negative value gives T1.
        for (RamTier tier : VALUES) {
            if (tier.bytes >= kib * 1024L) {
                return tier;
            }
        }
        // Requests above 16,384 KiB still get T5, so the result can be smaller than asked.
        return T5;
    }

    /** One-based location in the tier line. */
    public int level() {
        return level;
    }

    public long bytes() {
        return bytes;
    }
}
