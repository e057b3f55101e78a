// Stand-in for Mojang's math: an affine transformation, as display entities store it.
package com.mojang.math;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Translation, left rotation, scale and right rotation. */
public final class Transformation {
    /**
     * Fewer than three floats here, or four in QUATERNION, throw IndexOutOfBoundsException, and
     * extra floats are dropped; Minecraft's codecs return an error result for any other length.
     */
    private static final Codec<Vector3f> VECTOR = Codec.FLOAT.listOf().xmap(
            list -> new Vector3f(list.get(0), list.get(1), list.get(2)),
            vector -> List.of(vector.x(), vector.y(), vector.z()));
    private static final Codec<Quaternionf> QUATERNION = Codec.FLOAT.listOf().xmap(
            list -> new Quaternionf(list.get(0), list.get(1), list.get(2), list.get(3)),
            rotation -> List.of(rotation.x(), rotation.y(), rotation.z(), rotation.w()));

    /** The codec of the four parts, each a list of floats. */
    public static final Codec<Transformation> f_268620_ = RecordCodecBuilder.create(instance -> instance.group(
            VECTOR.fieldOf("translation").forGetter(t -> t.translation),
            QUATERNION.fieldOf("left_rotation").forGetter(t -> t.leftRotation),
            VECTOR.fieldOf("scale").forGetter(t -> t.scale),
            QUATERNION.fieldOf("right_rotation").forGetter(t -> t.rightRotation)
    ).apply(instance, Transformation::new));

    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation;
        this.leftRotation = leftRotation;
        this.scale = scale;
        this.rightRotation = rightRotation;
    }
}
