// Stand-in for Minecraft's client: the rest position and rotation of a model part.
package net.minecraft.client.model.geom;

/** Offset and rotation of a part from its parent. */
public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
    /** Zero. */
    public static final PartPose f_171404_ = new PartPose(0, 0, 0, 0, 0, 0);

    /** Offset. */
    public static PartPose m_171419_(float x, float y, float z) {
        return new PartPose(x, y, z, 0, 0, 0);
    }

    /** Offset and rotation. */
    public static PartPose m_171423_(float x, float y, float z, float xRot, float yRot, float zRot) {
        return new PartPose(x, y, z, xRot, yRot, zRot);
    }
}
