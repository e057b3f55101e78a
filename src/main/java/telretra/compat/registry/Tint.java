package telretra.compat.registry;

/**
 * The map colour a block is given.
 */
public enum Tint {

	/**
	 * Every constant needs a case in Registrar.color, whose switch has no default.
	 */
	METAL, COLOR_GREEN, WOOD, DIAMOND, COLOR_BLACK, COLOR_ORANGE

}
