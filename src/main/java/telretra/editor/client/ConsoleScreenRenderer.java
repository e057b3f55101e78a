/*
 * Draws a console screen block entity each frame by handing the entity's current lines, the packed
 * light, the pose stack and the buffers to ConsoleLines; the renderer keeps no state of its own.
 */
package telretra.editor.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import telretra.common.terminal.ConsoleScreenBlockEntity;
import telretra.compat.render.ConsoleLines;

/** Draws the console screen's lines — through {@link ConsoleLines}, which
 *  also draws the bot's bubble. */
public final class ConsoleScreenRenderer implements BlockEntityRenderer<ConsoleScreenBlockEntity> {

    /**
     * Nothing from the provider context is needed, so it is not stored.
     */
    public ConsoleScreenRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(ConsoleScreenBlockEntity be, float partialTick, PoseStack pose,
                      MultiBufferSource buffers, int packedLight, int packedOverlay) {
        ConsoleLines.draw(be.lines(), packedLight, pose, buffers);
    }
}
