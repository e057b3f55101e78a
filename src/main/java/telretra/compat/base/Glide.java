/*
 * Moves an entity toward a target position and rotation over a fixed number of interpolate calls.
 * moveTo stores the target and resets steps to length. Each interpolate call then passes the
 * fraction 1/steps, the entity's current values and the target to Mth helpers for every coordinate
 * and angle, and counts steps down to zero.
 */
package telretra.compat.base;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/** Entity interpolation. */
public final class Glide implements Glider {

  private final Entity entity;
  private int length;
  private int steps;
  private double x;
  private double y;
  private double z;
  private float yaw;
  private float pitch;

  public Glide(Entity entity, int length) {
    this.entity = entity;
    // Clamped so that moveTo always sets at least one step; with zero steps, interpolate would
    // return at once and never apply the target.
    this.length = Math.max(1, length);
  }

  /** Changes interpolation length. Clamped to at least 1 tick. */
  @Override
  public void setLength(int length) {
    this.length = Math.max(1, length);
  }

  /** Sets target position. */
  public void moveTo(double x, double y, double z, float yaw, float pitch) {
    this.x = x;
    this.y = y;
    this.z = z;
    this.yaw = yaw;
    this.pitch = pitch;
    // A new target replaces any unfinished one and restarts the full count.
    steps = length;
  }

  /** Advances interpolation. */
  @Override
  public void interpolate() {
    if (steps <= 0) {
      return;
    }
    // With length 3, progress runs 1/3, 1/2, then 1.0, so the last call passes the full fraction.
    double progress = 1.0D / steps;
    entity.m_6034_(
        Mth.m_14139_(progress, entity.m_20185_(), x),
        Mth.m_14139_(progress, entity.m_20186_(), y),
        Mth.m_14139_(progress, entity.m_20189_(), z));
    float nowYaw = entity.m_146908_();
    float nowPitch = entity.m_146909_();
    entity.m_146922_(nowYaw + (float) (Mth.m_14177_(yaw - nowYaw) * progress));
    entity.m_146926_(nowPitch + (float) (Mth.m_14177_(pitch - nowPitch) * progress));
    steps--;
  }
}
