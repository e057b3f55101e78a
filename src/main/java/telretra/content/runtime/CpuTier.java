package telretra.content.runtime;

import java.util.List;

/**
 * A turtle's CPU. {@link #cyclesPerTick()} is the nominal number of cycles a VM gets per tick.
 */
public enum CpuTier {
    /**
     * Cycle budgets rise with level, for example 2,000 cycles per tick at level 3.
     */
    T1(1, 200L),
    T2(2, 500L),
    T3(3, 2_000L),
    T4(4, 10_000L),
    T5(5, 50_000L);

    /**
     * Cached because values() returns a new array on every call.
     */
    private static final List<CpuTier> VALUES = List.of(values());

    private final int  level;
    private final long cyclesPerTick;

    CpuTier(int level, long cyclesPerTick) {
        this.level = level;
        this.cyclesPerTick = cyclesPerTick;
    }

    /**
     * Level 1 is T1. Anything outside 1 to 5 throws.
     */
    public static CpuTier of(int level) {
        if (level < 1 || level > VALUES.size()) {
            throw new IllegalArgumentException("CPU tier must be 1 to %d, got %d".formatted(VALUES.size(), level));
        }
        return VALUES.get(level - 1);
    }

    /** One-based location in the tier line. */
    public int level() {
        return level;
    }

    public long cyclesPerTick() {
        return cyclesPerTick;
    }
}
