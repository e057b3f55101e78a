// Stand-in for Minecraft's client: the GUI drawing surface; it keeps only the text drawn.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Draws a GUI frame. Fills, textures and items leave no trace; each piece of text drawn inside the
 * current scissor is kept with its position after the pose, so the frame's text can be printed.
 */
public class GuiGraphics {
    /** One piece of text as drawn: its top-left corner on screen, its text and colour. */
    public record Text(int x, int y, String text, int color) {
    }

    /** The text drawn, in drawing order. */
    public final List<Text> texts = new ArrayList<>();
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Pose. */
    public PoseStack m_280168_() {
        return pose;
    }

    /** GUI width. */
    public int m_280182_() {
        return minecraft.guiWidth;
    }

    /** GUI height. */
    public int m_280206_() {
        return minecraft.guiHeight;
    }

    /** Draw a string; returns the x after it. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector3f at = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0.0F));
        int[] scissor = scissors.peek();
        int left = Math.round(at.x());
        int top = Math.round(at.y());
        if (!text.isEmpty() && (scissor == null
                || left < scissor[2] && top < scissor[3] && left + font.m_92895_(text) > scissor[0] && top + 8 >= scissor[1])) {
            texts.add(new Text(left, top, text, color));
        }
        return x + font.m_92895_(text);
    }

    /** Draw a string. */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, FormattedCharSequence.text(text), x, y, color, shadow);
    }

    /** Enable scissor: narrows the area where drawing shows. */
    public void m_280588_(int left, int top, int right, int bottom) {
        Vector3f from = pose.m_85850_().m_252922_().transformPosition(new Vector3f(left, top, 0.0F));
        Vector3f to = pose.m_85850_().m_252922_().transformPosition(new Vector3f(right, bottom, 0.0F));
        int[] outer = scissors.peek();
        int[] area = {Math.round(from.x()), Math.round(from.y()), Math.round(to.x()), Math.round(to.y())};
        if (outer != null) {
            area = new int[] {Math.max(area[0], outer[0]), Math.max(area[1], outer[1]),
                    Math.min(area[2], outer[2]), Math.min(area[3], outer[3])};
        }
        scissors.push(area);
    }

    /** Disable scissor: back to the outer area. */
    public void m_280618_() {
        scissors.poll();
    }

    /** Fill. */
    public void m_280509_(int left, int top, int right, int bottom, int color) {
    }

    /** Outline. */
    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    /** Set colour. */
    public void m_280246_(float red, float green, float blue, float alpha) {
    }

    /** Blit. */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    /** Blit. */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
    }

    /** Blit. */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    /** Blit nine-sliced. */
    public void m_280027_(ResourceLocation texture, int x, int y, int width, int height, int sliceWidth,
                          int sliceHeight, int sourceWidth, int sourceHeight, int u, int v) {
    }

    /** Blit nine-sliced. */
    public void m_280195_(ResourceLocation texture, int x, int y, int width, int height, int left, int top,
                          int right, int bottom, int sourceWidth, int sourceHeight, int u, int v) {
    }

    /** Render item. */
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    /** Render fake item. */
    public void m_280203_(ItemStack stack, int x, int y) {
    }

    /** Render item decorations: the count label (or the count above one) is drawn as text. */
    public void m_280302_(Font font, ItemStack stack, int x, int y, String countLabel) {
        String label = countLabel != null ? countLabel : stack.m_41613_() != 1 ? String.valueOf(stack.m_41613_()) : null;
        if (label != null) m_280056_(font, label, x + 17 - font.m_92895_(label), y + 9, 0xFFFFFF, true);
    }
}
