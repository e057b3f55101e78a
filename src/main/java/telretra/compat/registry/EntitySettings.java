/*
 * An entity type's size and update interval, checked on construction; sized fixes the interval at
 * 1.
 */
package telretra.compat.registry;

/** An entity type's size and update interval. */
public record EntitySettings (
		float width,
		float height,
		int updateInterval
) {

	public EntitySettings {
		// The negated conjunction also rejects NaN sizes, since every comparison with NaN is
		// false.
		if (!(width > 0 && height > 0 && updateInterval >= 1)) {
			throw new IllegalArgumentException("entity settings out of range");
		}
	}

	public static EntitySettings sized(float width, float height) {
		return new EntitySettings(width, height, 1);
	}

}
