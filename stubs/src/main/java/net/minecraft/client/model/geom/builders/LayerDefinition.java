// Stand-in for Minecraft's client: a model layer, ready to bake.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** A mesh to bake; its texture's size matters only to drawing. */
public class LayerDefinition {
    private final MeshDefinition mesh;

    private LayerDefinition(MeshDefinition mesh) {
        this.mesh = mesh;
    }

    /** Create. */
    public static LayerDefinition m_171565_(MeshDefinition mesh, int textureWidth, int textureHeight) {
        return new LayerDefinition(mesh);
    }

    /** Bakes the mesh into its root part. */
    public ModelPart m_171564_() {
        return mesh.m_171576_().bake();
    }
}
