/*
 * Holds a floating constant as a double with its type, which the constructor requires to be
 * floating.
 */
package telretra.lang.sema;

import telretra.lang.types.CType;

/** A floating constant. */
public record FloatingValue(double value, CType type) implements ConstantValue {
	public FloatingValue {
		if (!type.isFloating()) {
			throw new IllegalArgumentException("Not a floating type: " + type);
		}
	}

	/**
	 * True for both 0.0 and -0.0.
	 */
	@Override
	public boolean isZero() {
		return value == 0;
	}

	@Override
	public String spelling() {
		return Double.toString(value);
	}
}
