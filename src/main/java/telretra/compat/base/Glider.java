package telretra.compat.base;

/** Interpolator for client entities. */
public interface Glider {

  /** Sets update length. */
  void setLength(int n);

  /** Interpolates toward the target. */
  void interpolate();
}
