package telretra.editor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumSet;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import telretra.common.automaton.MinerEntity;

/**
 * The bot's entity model. The shape and every motion are owned by {@link BotRig}; this class adds
 * the face planes and renders the root.
 */
public final class BotModel extends EntityModel<MinerEntity> {

    /** The layer location entity renderers reference to bind this model. */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("telretra", "bot"), "main");

    private final ModelPart root;
    private final BotRig rig;

    public BotModel(ModelPart root) {
        this.root = root;
        this.rig = new BotRig(root);
    }

    /** The {@code bot} layer. */
    public static LayerDefinition createLayer() {
        // Every face gets its own plane, placed at the face's u and v.
        return BotRig.createLayer((builder, face) -> builder.m_171514_(face.u(), face.v())
                // A flat face plane just in front of the shell, drawn on its north side only.
                .m_271786_(-4, -6, -4.1f, 8, 5, 0,
                        EnumSet.of(Direction.NORTH)));
    }

    /** Set every part to this look's pose. */
    public void pose(BotLook look) {
        rig.pose(look);
    }

    /** Posing happens in {@link #pose(BotLook)}; nothing is set here. */
    @Override
    public void m_6973_(MinerEntity entity, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void m_7695_(PoseStack stack, VertexConsumer buffer, int light, int overlay,
                        float r, float g, float b, float a) {
        root.m_104306_(stack, buffer, light, overlay, r, g, b, a);
    }
}
