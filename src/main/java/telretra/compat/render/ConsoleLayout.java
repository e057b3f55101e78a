package telretra.compat.render;

/** The console's row spacing — pure logic, no engine types. */
public final class ConsoleLayout {
    /** Height above the machine of the bottom line. */
    public static final double BASE = 1.0;
    /** Height between lines. */
    public static final double STEP = 0.25;

    private ConsoleLayout() {}

    /** The height of line [index] of [count]: the last line at [#BASE], earlier ones above it. */
    public static double height(int index, int count) {
        // Example: three lines sit at 1.5, 1.25 and 1.0 for index 0, 1 and 2.
        return BASE + STEP * (count - 1 - index);
    }
}
