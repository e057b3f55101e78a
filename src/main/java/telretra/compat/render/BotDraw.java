package telretra.compat.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** The mod-owned draw half of bot rendering. */
public final class BotDraw {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("telretra", "textures/entity/bot.png");
    /** The emissive texture, drawn in a second pass over the base one. */
    private static final ResourceLocation GLOW =
            new ResourceLocation("telretra", "textures/entity/bot_glow.png");

    private BotDraw() {}

    /**
     * Only the base texture is exposed; the glow texture is used solely inside draw.
     */
    public static ResourceLocation texture() {
        return TEXTURE;
    }

    /**
     * Both passes use the same pose and light, so the glow lines up with the base texture; the
     * model turns by 180 minus the yaw.
     */
    public static void draw(Model model, float yaw, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        // Negative x and y flip the model; the offset below is chosen for this flipped pose.
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        // The usual entity model offset once the model is flipped.
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        model.m_7695_(pose, buffers.m_6299_(model.m_103119_(TEXTURE)), light,
                OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        // Second pass: the glow texture.
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110488_(GLOW)), light,
                OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        pose.m_85849_();
    }
}
