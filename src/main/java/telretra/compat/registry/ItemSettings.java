/*
 * Holds an item's stack size, checked to lie from 1 to 99 inclusive; DEFAULT uses 64.
 */
package telretra.compat.registry;

/** How many of an item stack together. */
public record ItemSettings (
		int stackSize
) {

	public static final int DEFAULT_STACK_SIZE = 64;

	/**
	 * DEFAULT is declared after the constant it uses, since static fields are initialised in
	 * order.
	 */
	public static final ItemSettings DEFAULT = new ItemSettings(DEFAULT_STACK_SIZE);

	public ItemSettings {
		if (stackSize < 1 || stackSize > 99) {
			throw new IllegalArgumentException("stack size out of range: " + stackSize);
		}
	}

	public static ItemSettings stacking(int size) {
		return new ItemSettings(size);
	}

}
