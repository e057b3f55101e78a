// Stand-in for Minecraft's client: a model's parts as declared.
package net.minecraft.client.model.geom.builders;

import java.util.List;

import net.minecraft.client.model.geom.PartPose;

/** A model's tree of parts, from its root. */
public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(List.of(), PartPose.f_171404_);

    /** Get root. */
    public PartDefinition m_171576_() {
        return root;
    }
}
