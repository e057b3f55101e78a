package telretra.lang.sema;

import java.math.BigInteger;

import telretra.lang.types.CType;

/** An integer constant: its exact value and its type. */
public record IntegerValue(BigInteger value, CType type) implements ConstantValue {

	/** Returns the constant {@code value} of {@code type}. */
	public static IntegerValue of(long value, CType type) {
		return new IntegerValue(BigInteger.valueOf(value), type);
	}

	/** Returns the value's low 64 bits, as a two's complement {@code long}. */
	public long longValue() {
		return value.longValue();
	}

	@Override
	public boolean isZero() {
		return value.signum() == 0;
	}

	@Override
	public String spelling() {
		return value.toString();
	}
}
