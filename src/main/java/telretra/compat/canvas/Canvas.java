/*
 * Drawing surface that screens and widgets paint through instead of the platform's graphics
 * object. Besides size, clock, text, sprites, textures and items, it keeps a clip stack that
 * contains queries and a transform stack, so clip/unclip and push/pop calls nest in pairs.
 */
package telretra.compat.canvas;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public interface Canvas {
    Font font();

    int width();

    int height();

    long millis();

    boolean keyboardNavigation();

    /**
     * GuiCanvas answers true when no clip is active, and otherwise tests against the intersected
     * clip with right and bottom excluded.
     */
    boolean contains(int x, int y);

    /**
     * Takes two corners, whereas outline takes a corner plus width and height.
     */
    void fill(int left, int top, int right, int bottom, int argb);

    void outline(int x, int y, int width, int height, int argb);

    void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow);

    void text(Font font, String text, int x, int y, int argb, boolean shadow);

    /**
     * The edges come in the order left, right, top, bottom, unlike fill and clip.
     */
    void scrollingText(Component message, int left, int right, int top, int bottom);

    void sprite(ResourceLocation sprite, int x, int y, int w, int h);

    void texture(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int textureWidth, int textureHeight);

    void item(ItemStack stack, int x, int y);

    void fakeItem(ItemStack stack, int x, int y);

    void itemDecorations(Font font, ItemStack stack, int x, int y, @Nullable String countLabel);

    void tooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY);

    void itemTooltip(Font font, ItemStack stack, int mouseX, int mouseY);

    /**
     * In GuiCanvas, hovered chooses between two positioners around the widget's rectangle, and
     * focused is passed on as defer's replace flag.
     */
    void widgetTooltip(Font font, List<FormattedCharSequence> lines, Bounds widget, int mouseX, int mouseY, boolean hovered, boolean focused);

    void clip(int left, int top, int right, int bottom);

    void unclip();

    void push();

    void pop();

    void translate(float dx, float dy);

    void scale(float sx, float sy);

    void cursor(Cursor cursor);

    enum Cursor { HAND, NOT_ALLOWED, RESIZE_VERTICAL, RESIZE_HORIZONTAL }
}
