// Stand-in for Mojang's math: rotations about an axis.
package com.mojang.math;

import org.joml.Quaternionf;

/** An axis to rotate about. */
@FunctionalInterface
public interface Axis {
    /** The positive Y axis. */
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);

    Quaternionf rotation(float radians);

    /** The rotation by the given degrees. */
    default Quaternionf m_252977_(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
