/*
 * Draws a list of text lines stacked above a block, each turned to face the camera. draw places
 * every line at its ConsoleLayout height over the block centre, and tag renders one line there in
 * two passes, as the game does for nametags.
 */
package telretra.compat.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;

/** Draws the console's lines in world space: each at
 *  [ConsoleLayout#height] above the machine, each facing the camera. */
public final class ConsoleLines {
    private ConsoleLines() {}

    public static void draw(List<String> lines, int light, PoseStack pose, MultiBufferSource buffers) {
        int count = lines.size();
        // With three lines, index 0 sits at 1.5, index 1 at 1.25 and the last at 1.0, so the list
        // reads top to bottom.
        for (int i = 0; i < count; i++) {
            pose.m_85836_();
            // The 0.5 offsets centre the line over the block's footprint.
            pose.m_85837_(0.5, ConsoleLayout.height(i, count), 0.5);
            tag(lines.get(i), light, pose, buffers);
            pose.m_85849_();
        }
    }

    /** One line at the origin of [pose], billboarded like a nametag. */
    public static void tag(String text, int light, PoseStack pose, MultiBufferSource buffers) {
        Minecraft minecraft = Minecraft.m_91087_();
        Font font = minecraft.f_91062_;
        pose.m_85836_();
        pose.m_252781_(minecraft.m_91290_().m_253208_());
        // The negative x and y turn the text upright after the camera rotation, and 0.025 shrinks
        // font pixels to world size.
        pose.m_85841_(-0.025F, -0.025F, 0.025F);
        // The background opacity setting becomes the alpha byte of an otherwise black colour: 0.25
        // gives about 63 in the top eight bits.
        int background = (int) (minecraft.f_91066_.m_92141_(0.25F) * 255.0F) << 24;
        float x = -font.m_92895_(text) / 2;
        // The faint see-through pass lets the text and its backdrop show through blocks, and the
        // opaque pass after it draws the readable text with no backdrop.
        font.m_271703_(text, x, 0.0F, 0x20FFFFFF, false, pose.m_85850_().m_252922_(),
                buffers, Font.DisplayMode.SEE_THROUGH, background, light);
        font.m_271703_(text, x, 0.0F, 0xFFFFFFFF, false, pose.m_85850_().m_252922_(),
                buffers, Font.DisplayMode.NORMAL, 0, light);
        pose.m_85849_();
    }
}
