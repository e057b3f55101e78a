package telretra.common;

/** Small numeric helpers. */
public final class Numbers {
    private Numbers() {
    }

    /** Clamp into [low, high]; fails fast on an inverted range. */
    public static int clamp(long value, int low, int high) {
        if (low > high) {
            throw new IllegalArgumentException(low + " > " + high);
        }
        // The long is clamped before the cast, so the result always fits an int;
        // clamp(5_000_000_000L, 0, 10) gives 10.
        return (int) Math.min(high, Math.max(value, low));
    }

    /** Double clamp into [low, high]; fails fast on an inverted (or NaN) range. */
    public static double clamp(double value, double low, double high) {
        // Written as a negated <= so that a NaN bound also fails.
        if (!(low <= high)) {
            throw new IllegalArgumentException(low + " > " + high);
        }
        return Math.min(high, Math.max(value, low));
    }
}
