/*
 * Each frame, turns a miner entity into a BotLook via BotWatch, poses the BotModel with it, draws
 * it through BotDraw, and adds a text tag when the entity has a bubble.
 */
package telretra.editor.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import telretra.common.automaton.MinerEntity;
import telretra.compat.render.BotDraw;
import telretra.compat.render.ConsoleLines;

/** Renders the miner bot, with its speech bubble above it. */
public final class MinerRenderer extends EntityRenderer<MinerEntity> {
    private final BotModel model;
    /**
     * Watch and look live per renderer; the look is overwritten in place every frame rather than
     * allocated.
     */
    private final BotWatch watch = new BotWatch();
    private final BotLook look = new BotLook();

    public MinerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new BotModel(ctx.m_174023_(BotModel.LAYER));
        this.f_114477_ = 0.35F; // shadow radius
    }

    @Override
    public ResourceLocation m_5478_(MinerEntity entity) {
        return BotDraw.texture();
    }

    @Override
    public void m_7392_(MinerEntity entity, float yaw, float partialTick,
                      PoseStack pose, MultiBufferSource buffers, int light) {
        // Adds partialTick to the tick count so the age moves smoothly between ticks; this must
        // precede model.pose, which reads the filled look.
        watch.look(entity, entity.f_19797_ + partialTick, look);
        model.pose(look);
        BotDraw.draw(model, yaw, pose, buffers, light);
        entity.bubble().ifPresent(text -> {
            pose.m_85836_();
            // Lifts the tag to 0.5 above the entity's m_20206_() value on the y axis.
            pose.m_85837_(0, entity.m_20206_() + 0.5, 0);
            ConsoleLines.tag(text, light, pose, buffers);
            pose.m_85849_();
        });
    }
}
