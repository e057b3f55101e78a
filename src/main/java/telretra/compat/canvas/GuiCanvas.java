/*
 * Implements Canvas over a single GuiGraphics, mostly forwarding each call to one graphics method.
 * Tooltips are not drawn on the spot but queued on the current screen by defer. The nested AtPoint
 * places a tooltip at a given point, and the never-drawn Ghost lends a widget's rectangle to the
 * positioners. A static stack holds each clip as its intersection with the clip below, and
 * contains reads it; because every instance shares that stack, each clip needs a matching unclip.
 */
package telretra.compat.canvas;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.BelowOrAboveWidgetTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.MenuTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector2ic;
import org.jspecify.annotations.Nullable;

/**
 * Draws through a {@link GuiGraphics}; the screen and widgets never see one.
 */
public final class GuiCanvas implements Canvas {
    /**
     * A texture call naming this path draws OPTIONS_BACKGROUND at the same place and size instead,
     * darkened.
     */
    private static final ResourceLocation MENU_BACKGROUND =
        new ResourceLocation("textures/gui/menu_background.png");
    private static final ResourceLocation OPTIONS_BACKGROUND =
        new ResourceLocation("textures/gui/options_background.png");

    /**
     * Static, so clips pushed through one canvas are still seen by contains on a later one; each
     * entry is {left, top, right, bottom}.
     */
    private static final Deque<int[]> CLIPS = new ArrayDeque<>();

    private final GuiGraphics graphics;
    private final Minecraft minecraft;

    public GuiCanvas(GuiGraphics graphics) {
        this.graphics = graphics;
        // The font and the keyboard-navigation state are read from this client on every call.
        this.minecraft = Minecraft.m_91087_();
    }

    @Override
    public Font font() {
        return minecraft.f_91062_;
    }

    @Override
    public int width() {
        return graphics.m_280182_();
    }

    @Override
    public int height() {
        return graphics.m_280206_();
    }

    @Override
    public long millis() {
        return Util.m_137550_();
    }

    @Override
    public boolean keyboardNavigation() {
        return minecraft.m_264529_().m_264505_();
    }

    @Override
    public boolean contains(int x, int y) {
        int[] clip = CLIPS.peek();
        // Right and bottom are exclusive: with clip {0, 0, 10, 10}, (9, 9) is inside and (10, 9)
        // is not.
        return clip == null || (x >= clip[0] && x < clip[2] && y >= clip[1] && y < clip[3]);
    }

    @Override
    public void fill(int left, int top, int right, int bottom, int argb) {
        graphics.m_280509_(left, top, right, bottom, argb);
    }

    @Override
    public void outline(int x, int y, int w, int h, int argb) {
        graphics.m_280637_(x, y, w, h, argb);
    }

    @Override
    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        graphics.m_280649_(font, text, x, y, argb, shadow);
    }

    @Override
    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        graphics.m_280056_(font, text, x, y, argb, shadow);
    }

    @Override
    public void scrollingText(Component message, int left, int right, int top, int bottom) {
        // The Ghost helper takes left, top, right, bottom, so the two middle arguments swap places
        // here.
        Ghost.scrollingText(graphics, minecraft.f_91062_, message, left, top, right, bottom);
    }

    @Override
    public void sprite(ResourceLocation sprite, int x, int y, int w, int h) {
        Sprites.draw(graphics, sprite, x, y, w, h);
    }

    @Override
    public void texture(ResourceLocation texture, int x, int y, float u, float v,
                        int w, int h, int textureWidth, int textureHeight) {
        if (texture.equals(MENU_BACKGROUND)) {
            // The substitute is drawn at a quarter of each color channel with full alpha.
            graphics.m_280246_(0.25F, 0.25F, 0.25F, 1.0F);
            graphics.m_280163_(OPTIONS_BACKGROUND, x, y, u, v, w, h, textureWidth, textureHeight);
            // Resetting all four values to 1.0 keeps the darkening from carrying over to later
            // draws on the same graphics.
            graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        } else {
            graphics.m_280163_(texture, x, y, u, v, w, h, textureWidth, textureHeight);
        }
    }

    @Override
    public void item(ItemStack stack, int x, int y) {
        graphics.m_280480_(stack, x, y);
    }

    @Override
    public void fakeItem(ItemStack stack, int x, int y) {
        graphics.m_280203_(stack, x, y);
    }

    @Override
    public void itemDecorations(Font font, ItemStack stack, int x, int y, @Nullable String countLabel) {
        graphics.m_280302_(font, stack, x, y, countLabel);
    }

    @Override
    public void tooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        // The font argument is unused; the lines are queued on the screen, anchored at the given
        // point.
        defer(lines, new AtPoint(mouseX, mouseY), false);
    }

    @Override
    public void itemTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        // Builds the lines from Screen's static tooltip lookup for the stack, turning each
        // Component into a FormattedCharSequence, then queues them like a plain tooltip at the
        // pointer.
        defer(Screen.m_280152_(minecraft, stack).stream()
            .map(Component::m_7532_)
            .toList(), new AtPoint(mouseX, mouseY), false);
    }

    @Override
    public void widgetTooltip(Font font, List<FormattedCharSequence> lines, Bounds widget,
                              int mouseX, int mouseY, boolean hovered, boolean focused) {
        Ghost ghost = new Ghost(widget);
        // Hovered widgets get MenuTooltipPositioner and the others
        // BelowOrAboveWidgetTooltipPositioner, both around the Ghost's rectangle.
        defer(lines, hovered
            ? new MenuTooltipPositioner(ghost)
            : new BelowOrAboveWidgetTooltipPositioner(ghost), focused);
    }

    /** Defer a tooltip to the current screen's own pass, so it escapes the caller's clips. */
    private void defer(List<FormattedCharSequence> lines, ClientTooltipPositioner positioner, boolean replace) {
        Screen screen = minecraft.f_91080_;
        // With no current screen, the tooltip is dropped without any error.
        if (screen != null) screen.m_262861_(lines, positioner, replace);
    }

    @Override
    public void clip(int left, int top, int right, int bottom) {
        int[] outer = CLIPS.peek();
        // Storing the intersection makes contains follow nesting: inside {0, 0, 100, 100},
        // clip(50, -10, 200, 40) stores {50, 0, 100, 40}. An intersection where left exceeds right
        // contains no point.
        CLIPS.push(outer == null
            ? new int[]{left, top, right, bottom}
            : new int[]{Math.max(left, outer[0]), Math.max(top, outer[1]),
                Math.min(right, outer[2]), Math.min(bottom, outer[3])});
        // The graphics receives the rectangle as given, not the intersection kept in CLIPS.
        graphics.m_280588_(left, top, right, bottom);
    }

    @Override
    public void unclip() {
        // On an empty deque, poll returns null instead of throwing, so an extra unclip leaves
        // CLIPS empty.
        CLIPS.poll();
        graphics.m_280618_();
    }

    @Override
    public void push() {
        // These four calls act on the graphics' transform stack only; rectangles in CLIPS stay in
        // untransformed coordinates.
        graphics.m_280168_().m_85836_();
    }

    @Override
    public void pop() {
        graphics.m_280168_().m_85849_();
    }

    @Override
    public void translate(float dx, float dy) {
        // The depth offset stays 0 here and the depth scale stays 1 in scale, so only the 2D plane
        // changes.
        graphics.m_280168_().m_252880_(dx, dy, 0.0F);
    }

    @Override
    public void scale(float sx, float sy) {
        graphics.m_280168_().m_85841_(sx, sy, 1.0F);
    }

    @Override
    public void cursor(Cursor cursor) {
    }

    /** A tooltip anchored at an explicit point, for positioning against the pointer. */
    private record AtPoint(int x, int y) implements ClientTooltipPositioner {
        /**
         * Swaps the live pointer coordinates for the stored point and lets the default
         * positioner's shared instance do the placing.
         */
        @Override
        public Vector2ic m_262814_(int screenWidth, int screenHeight,
                                   int mouseX, int mouseY, int width, int height) {
            return DefaultTooltipPositioner.f_262752_.m_262814_(
                screenWidth, screenHeight, this.x, this.y, width, height);
        }
    }

    /**
     * A widget that exists only to carry a rectangle: the tooltip positioners take one, and
     * Telretra has no {@code Widget} to hand them. It never renders.
     */
    private static final class Ghost extends AbstractWidget {
        private Ghost(Bounds bounds) {
            // Takes its position and size from the bounds, with an empty message.
            super(bounds.x(), bounds.y(), bounds.width(), bounds.height(), Component.m_237119_());
        }

        static void scrollingText(GuiGraphics graphics, Font font, Component message,
                                  int left, int top, int right, int bottom) {
            // Uses the protected static helper inherited from AbstractWidget; -1 as the color is
            // opaque white in ARGB.
            m_280138_(graphics, font, message, left, top, right, bottom, -1);
        }

        /**
         * Both overrides are empty, so the ghost draws and narrates nothing even if it is
         * rendered.
         */
        @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {}
        @Override protected void m_168797_(NarrationElementOutput output) {}
    }
}
