package telretra.editor.screen;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import telretra.compat.canvas.Canvas;

/**
 * Shared colours and drawing helpers for panels, headings and goal bars.
 */
public final class TelretraStyle {

    private TelretraStyle() {
    }

    /** The miner, builder and farmer track colours. */
    public static final int MINER = 0xFFE8A33C, BUILDER = 0xFF3C7BE8, FARMER = 0xFF4FBF4A;

    /** The text colours of the three tracks. */
    public static final int MINER_TEXT = 0xFFF8D07A, BUILDER_TEXT = 0xFF86B2F7, FARMER_TEXT = 0xFF92E28A;

    /** How tall a goal bar is drawn, in screen pixels. */
    private static final int BAR_HEIGHT = 6;

    /** The translucent panel fill. */
    public static final int PANEL = 0xE010161C;

    /** The outline colour of panels and goal bars. */
    public static final int EDGE = 0xFF5B6B7F;

    /** The heading colour. */
    public static final int HEADING = 0xFF5CF2FF;

    /** The accent colour, used for the goal-bar fill. */
    public static final int ACCENT = 0xFF8A5CF2;

    /**
     * Muted auxiliary text.
     */
    public static final int MUTED = 0xFF8FA3B8;

    /** Colour for something available. */
    public static final int AVAILABLE = 0xFFFFC000;

    /**
     * Colour for something done.
     */
    public static final int DONE = 0xFF5FBF5F;

    /**
     * Link colour.
     */
    public static final int LINK = 0xFF7F7F7F;

    /**
     * Draws the card background and border for a panel rectangle.
     */
    public static void panel(Canvas canvas, int x, int y, int w, int h) {
        canvas.fill(x, y, x + w, y + h, PANEL);
        canvas.outline(x, y, w, h, EDGE);
    }

    /**
     * A copy of the component in the heading colour.
     */
    public static MutableComponent heading(Component text) {
        return text.m_6881_().m_130938_(style -> style.m_178520_(HEADING));
    }

    /**
     * A goal bar: outlined, and filled one pixel in for {@code done} of {@code total}.
     */
    public static void bar(Canvas canvas, int x, int y, int w, int done, int total) {
        canvas.outline(x, y, w, BAR_HEIGHT, EDGE);
        int filled = filled(w, done, total);
        if (filled > 0) {
            // The fill sits one pixel inside the outline on every side: rows y+1 to y+4 of the
            // six. At most it ends at x+w-1.
            canvas.fill(x + 1, y + 1, x + 1 + filled, y + BAR_HEIGHT - 1, ACCENT);
        }
    }

    /**
     * The pixels a goal bar fills. Clamped both ways, and a bar with no total draws empty rather
     * than dividing by zero.
     */
    static int filled(int w, int done, int total) {
        // The inner width is w-2. For w 102 and 3 of 4 done: 100 * 3 / 4 = 75. Done above total
        // fills fully, and negative done fills nothing.
        return total <= 0 ? 0 : (w - 2) * Math.max(0, Math.min(done, total)) / total;
    }
}
