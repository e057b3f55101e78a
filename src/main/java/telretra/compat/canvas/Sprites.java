package telretra.compat.canvas;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Draws the Minecraft GUI sprites used by Telretra widgets and toasts. */
final class Sprites {

    /** Vanilla widget atlas. */
    private static final ResourceLocation WIDGETS = new ResourceLocation("textures/gui/widgets.png");
    /** Vanilla tab atlas. */
    private static final ResourceLocation TABS = new ResourceLocation("textures/gui/tab_button.png");
    /** Toast texture. */
    private static final ResourceLocation TOASTS = new ResourceLocation("textures/gui/toasts.png");
    /** Advancement frame atlas. */
    private static final ResourceLocation ADVANCEMENTS =
            new ResourceLocation("textures/gui/advancements/widgets.png");
    /**
     * Colours are packed ARGB with a fully opaque alpha byte.
     */
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREY = 0xFFA0A0A0;

    
    /**
     * Never instantiated; every member is static.
     */
    private Sprites() {
    }

    /** Draws sprite {@code id} into the box at ({@code x}, {@code y}, {@code w}x{@code h}).
        @param g the graphics target
        @param id the sprite to draw
        @param x the left edge
        @param y the top edge
        @param w the width
        @param h the height */
    static void draw(GuiGraphics g, ResourceLocation id, int x, int y, int w, int h) {
        // Only the path is matched, so the same path under any namespace draws the same sprite.
        final String path = id.m_135815_();
        switch (path) {
            // The row offsets step by 20, one 20-pixel button cell per state: disabled 46, normal
            // 66, highlighted 86.
            case "widget/button_disabled" -> Sprites.button(g, x, y, w, h, 46);
            case "widget/button" -> Sprites.button(g, x, y, w, h, 66);
            case "widget/button_highlighted" -> Sprites.button(g, x, y, w, h, 86);
            // The row offsets step by 24, one 24-pixel tab cell per state, from 0 to 72.
            case "widget/tab_selected" -> Sprites.tab(g, x, y, w, h, 0);
            case "widget/tab_selected_highlighted" -> Sprites.tab(g, x, y, w, h, 24);
            case "widget/tab" -> Sprites.tab(g, x, y, w, h, 48);
            case "widget/tab_highlighted" -> Sprites.tab(g, x, y, w, h, 72);
            case "widget/scroller_background" -> g.m_280509_(x, y, x + w, y + h, Sprites.BLACK);
            case "widget/scroller" -> {
                g.m_280509_(x, y, x + w, y + h, 0xFF808080);
                // The second call stops one pixel short on the right and bottom, so the first
                // colour stays as a one-pixel edge there.
                g.m_280509_(x, y, x + w - 1, y + h - 1, 0xFFC0C0C0);
            }
            case "widget/text_field" -> Sprites.box(g, x, y, w, h, Sprites.GREY);
            case "widget/text_field_highlighted" -> Sprites.box(g, x, y, w, h, Sprites.WHITE);
            case "toast/advancement" -> g.m_280218_(Sprites.TOASTS, x, y, 0, 0, w, h);
            case "icon/checkmark" -> Sprites.check(g, x, y);
            case "container/cartography_table/locked" -> Sprites.padlock(g, x, y);
            // Unknown paths outside "advancements/" draw nothing.
            default -> {
                if (path.startsWith("advancements/")) {
                    Sprites.frame(g, path, x, y, w, h);
                }
            }
        }
    }

    // Nine-slices the 200x20 button cell at row v of the vanilla widgets atlas.
    private static void button(GuiGraphics g, int x, int y, int w, int h, int v) {
        g.m_280027_(Sprites.WIDGETS, x, y, w, h, 20, 4, 200, 20, 0, v);
    }

    /* Nine-slices a 130x24 cell of the tab atlas; full-height tabs drop the bottom border, and
       empty sizes are skipped. */
    private static void tab(GuiGraphics g, int x, int y, int w, int h, int v) {
        if (w <= 0 || h <= 0) {
            return;
        }
        g.m_280195_(Sprites.TABS, x, y, w, h, 2, 2, 2, h == 24 ? 0 : 1, 130, 24, 0, v);
    }

    /**
     * The black call comes second so it covers the centre and leaves a one-pixel border in the
     * given colour; a box under 2 pixels wide or high gets no black centre.
     */
    private static void box(GuiGraphics g, int x, int y, int w, int h, int colour) {
        g.m_280509_(x, y, x + w, y + h, colour);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, Sprites.BLACK);
    }

    /* Picks the 26x26 frame cell: the column by frame type, the row by obtained state. */
    private static void frame(GuiGraphics g, String path, int x, int y, int w, int h) {
        // "challenge" is tested before "goal", so a path containing both takes column 26; any
        // other path takes column 0.
        final int u = path.contains("challenge") ? 26 : path.contains("goal") ? 52 : 0;
        // The two rows are 26 apart, one frame cell each.
        final int v = path.endsWith("_unobtained") ? 154 : 128;
        g.m_280411_(Sprites.ADVANCEMENTS, x, y, w, h, u, v, 26, 26, 256, 256);
    }

    /* Draws the checkmark from filled rectangles: a short down stroke, then a long up stroke. */
    private static void check(GuiGraphics g, int x, int y) {
        for (int i = 0; i < 3; i++) {
            // Each step moves one pixel right and one down; with i = 0 the stroke spans x to x + 2
            // and y + 4 to y + 5.
            g.m_280509_(x + i, y + 4 + i, x + i + 2, y + 5 + i, Sprites.WHITE);
        }
        for (int i = 0; i < 6; i++) {
            // Rises from (x + 3, y + 6) to (x + 8, y + 1), one pixel up per step.
            g.m_280509_(x + 3 + i, y + 6 - i, x + 5 + i, y + 7 - i, Sprites.WHITE);
        }
    }

    /* Draws a padlock from filled rectangles: shackle, body and keyhole. */
    private static void padlock(GuiGraphics g, int x, int y) {
        final int metal = 0xFF8B8B8B;
        g.m_280509_(x + 3, y, x + 7, y + 2, metal);
        g.m_280509_(x + 2, y + 1, x + 4, y + 7, metal);
        g.m_280509_(x + 6, y + 1, x + 8, y + 7, metal);
        // The body starts at y + 6, so it overlaps the last row of the shackle legs and is drawn
        // over them; the lock is 10 by 14 pixels.
        g.m_280509_(x, y + 6, x + 10, y + 14, 0xFF6B6B6B);
        g.m_280509_(x + 4, y + 9, x + 6, y + 12, 0xFF202020);
    }

}
