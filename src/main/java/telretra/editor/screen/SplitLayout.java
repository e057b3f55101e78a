package telretra.editor.screen;

/**
 * The geometry of the drag split: where the border sits, how wide the blocks side is for a given
 * position, and the clamps that keep both sides usable. Pure arithmetic, so the resize rules are
 * testable without a window. A share is expressed in thousandths of the area's width, which keeps
 * it stable as the window resizes.
 */
final class SplitLayout {
    /** The share with which the blocks side opens; narrower than text. */
    static final int DEFAULT_PERMILLE = 350;

    /** The narrowest either side may become, px; a drag clamps to here. */
    static final int MIN_SIDE = 100;

    /** Width of the grab zone at the border, in px. */
    static final int GRIP = 4;

    /**
     * How close (ms) two presses must be to count as the double click that resets the split.
     */
    static final long DOUBLE_CLICK_MILLIS = 400;

    private SplitLayout() {}

    /**
     * X position of the border: the left edge plus the text side's share ({@code 1000 - permille})
     * of the area.
     */
    static int blocksRight(int contentLeft, int textRight, int permille) {
        // Multiplying before dividing keeps precision, and the result truncates. A width of 1000
        // from 0 at share 350 puts the border at 650.
        return contentLeft + (textRight - contentLeft) * (1000 - permille) / 1000;
    }

    /**
     * Whether both sides get roughly at least {@link #MIN_SIDE} px at this share. If the area is
     * too narrow there is no valid split, and the owner must hide the blocks side instead of
     * clamping.
     */
    static boolean fits(int contentLeft, int textRight, int permille) {
        int width = textRight - contentLeft;
        // The one-pixel slack absorbs truncation. Width 333 with the border 100 px from the right
        // gives share 300, which maps back to 99 px.
        return width * permille / 1000 >= MIN_SIDE - 1
                && width * (1000 - permille) / 1000 >= MIN_SIDE - 1;
    }

    /**
     * The share the given border X yields, clamped so neither side drops below its minimum at the
     * current area; a too narrow area yields the default.
     */
    static int permilleAt(int contentLeft, int textRight, int x) {
        int width = textRight - contentLeft;
        // Below twice the minimum the clamp bounds cross, so no border satisfies both sides.
        if (width < MIN_SIDE * 2) {
            return DEFAULT_PERMILLE;
        }
        int border = Math.max(contentLeft + MIN_SIDE, Math.min(textRight - MIN_SIDE, x));
        return (textRight - border) * 1000 / width;
    }

    /** Whether x is on the border as it is now, within the grab zone. */
    static boolean onBorder(int x, int blocksRight) {
        // The zone starts one pixel left of the border, so border 650 grabs x from 649 to 652.
        return x >= blocksRight - 1 && x < blocksRight - 1 + GRIP;
    }

    /**
     * Whether two presses together count as the reset double click; {@code previous < 0} means
     * none yet.
     */
    static boolean doubleClick(long previousMillis, long nowMillis) {
        return previousMillis >= 0 && nowMillis - previousMillis <= DOUBLE_CLICK_MILLIS;
    }
}
