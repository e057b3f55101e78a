package telretra.editor.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import telretra.compat.marker.MarkerEntity;
import telretra.compat.marker.Vec3f;

/**
 * Renders a {@link MarkerEntity} as its block state, moved by the marker's
 * offset and scaled by its scale. Air is not drawn.
 */
public final class MarkerRenderer extends EntityRenderer<MarkerEntity> {

	public MarkerRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public ResourceLocation m_5478_(MarkerEntity entity) {
		return TextureAtlas.f_118259_;
	}

	@Override
	public boolean m_5523_(MarkerEntity entity, Frustum frustum, double camX, double camY, double camZ) {
		// Only the entity's distance check decides; the frustum is not consulted.
		return entity.m_6000_(camX, camY, camZ);
	}

	@Override
	public void m_7392_(MarkerEntity entity, float yaw, float partialTick, PoseStack pose,
		MultiBufferSource buffers, int light) {
		BlockState state = entity.state();
		// This returns before pushing the pose, so an undrawn marker leaves the stack unchanged.
		if (state.m_60795_()) {
			return;
		}
		// Translate by the offset, then scale, around the entity origin.
		Vec3f offset = entity.offset();
		Vec3f scale = entity.scale();
		// Every push must be matched by the pop below, or the offset and scale carry into whatever
		// renders next.
		pose.m_85836_();
		// The offset is in unscaled blocks because it comes before the scale: an offset of (0, 1,
		// 0) with scale 2 moves one block up, not two.
		pose.m_85837_(offset.x(), offset.y(), offset.z());
		pose.m_85841_(scale.x(), scale.y(), scale.z());
		Minecraft.m_91087_().m_91289_().m_110912_(state, pose, buffers, light, OverlayTexture.f_118083_);
		pose.m_85849_();
	}
}
