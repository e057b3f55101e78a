package telretra.compat.marker;

/** Three floats: a marker's offset or scale along x, y and z. */
public record Vec3f(float x, float y, float z) {
	/** No offset. */
	public static final Vec3f ZERO = new Vec3f(0.0f, 0.0f, 0.0f);

	/** The vector with the amount taken from every axis. */
	public Vec3f minus(float amount) {
		return new Vec3f(x - amount, y - amount, z - amount);
	}
}
