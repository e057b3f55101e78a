package telretra.compat.registry;

/** A block's tint, hardness and blast resistance. */
public record BlockSettings (
		Tint tint,
		float hardness,
		float resistance
) {

	public static final float HARDNESS = 2.0f;
	public static final float RESISTANCE = 6.0f;

	/**
	 * Uses the shared defaults: hardness 2.0 and resistance 6.0.
	 */
	public static BlockSettings of(Tint tint) {
		return new BlockSettings(tint, HARDNESS, RESISTANCE);
	}

}
