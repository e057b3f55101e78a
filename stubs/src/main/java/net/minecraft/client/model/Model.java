// Stand-in for Minecraft's client: a model, drawn with a render type.
package net.minecraft.client.model;

import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** A model and the render type its textures use. */
public abstract class Model {
    private final Function<ResourceLocation, RenderType> renderType;

    protected Model(Function<ResourceLocation, RenderType> renderType) {
        this.renderType = renderType;
    }

    /** Render type. */
    public final RenderType m_103119_(ResourceLocation texture) {
        return renderType.apply(texture);
    }

    /** Render to buffer. */
    public abstract void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay,
                                 float red, float green, float blue, float alpha);
}
