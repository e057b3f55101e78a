package telretra.lang.types;

/**
 * C23 bit-precise integer type, {@code _BitInt(N)} or {@code unsigned _BitInt(N)}. A width up to
 * {@value #MAX_WIDTH} bits.
 */
public record BitIntType(int width, boolean isSigned, Qualifiers qualifiers) implements CType {

    /** The maximum bit-precise integer width. */
    public static final int MAX_WIDTH = 128;

    public BitIntType {
        // Unsigned _BitInt(1) is valid, but signed _BitInt(1) is rejected.
        int minimum = isSigned ? 2 : 1; // a signed width must reserve the sign bit
        if (width < minimum || width > MAX_WIDTH) {
            throw new IllegalArgumentException(
                    "_BitInt width " + width + " outside [" + minimum + ", " + MAX_WIDTH + "]");
        }
    }

    @Override
    public CType withQualifiers(Qualifiers newQualifiers) {
        return new BitIntType(width, isSigned, newQualifiers);
    }

    @Override
    public boolean isInteger() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public boolean isCompatibleWith(CType other) {
        // Width, signedness and qualifiers must all match; a _BitInt is never compatible with a
        // standard integer type.
        return other instanceof BitIntType b
                && b.width == width && b.isSigned == isSigned
                && b.qualifiers.equals(qualifiers);
    }

    @Override
    public String toString() {
        return spelling();
    }
}
