package telretra.lang.types;

import java.util.OptionalLong;

/**
 * An array. A constant length is known only for constant-length arrays; an array of unknown size
 * or a variable-length array has length {@link #UNKNOWN_LENGTH}. The element type is never a
 * function type.
 */
public record ArrayType(CType element, long length, boolean isVariableLength) implements CType {

    /** The length of an array whose size is not known. */
    public static final long UNKNOWN_LENGTH = -1;

    /**
     * A record may not hold both a constant length and the variable-length flag; an unknown length
     * is encoded as -1, not as a separate flag.
     */
    public ArrayType {
        // Rejects function elements; arrays of arrays are allowed.
        if (!element.isObject()) {
            throw new IllegalArgumentException("Array elements must be object types, got " + element);
        }
        // Zero is accepted as a length; only values below the -1 sentinel are rejected.
        if (length < UNKNOWN_LENGTH) {
            throw new IllegalArgumentException("Negative array length " + length);
        }
        if (isVariableLength && length != UNKNOWN_LENGTH) {
            throw new IllegalArgumentException("A variable-length array has no constant length");
        }
    }

    /** Returns a constant-length array of {@code element}. */
    public static ArrayType of(CType element, long length) {
        return new ArrayType(element, length, false);
    }

    /** Returns an array of {@code element} whose length is not specified. */
    public static ArrayType incomplete(CType element) {
        return new ArrayType(element, UNKNOWN_LENGTH, false);
    }

    /** Returns a variable-length array (a runtime bound -- VLA). */
    public static ArrayType variableLength(CType element) {
        return new ArrayType(element, UNKNOWN_LENGTH, true);
    }

    /** Returns the length if it is known at compile time, otherwise empty. */
    public OptionalLong constantLength() {
        return length == UNKNOWN_LENGTH ? OptionalLong.empty() : OptionalLong.of(length);
    }

    @Override
    public Qualifiers qualifiers() {
        // An array has no qualifiers of its own; it reports its element's.
        return element.qualifiers();
    }

    @Override
    public CType withQualifiers(Qualifiers newQualifiers) {
        // Qualifying an array qualifies its element type, and keeps the length and VLA flag.
        return new ArrayType(element.withQualifiers(newQualifiers), length, isVariableLength);
    }

    @Override
    public boolean isArray() {
        return true;
    }

    @Override
    public boolean isComplete() {
        // An unknown constant length counts as incomplete unless it is a VLA, whose size is known
        // at run time.
        return length != UNKNOWN_LENGTH || isVariableLength;
    }

    @Override
    public boolean isCompatibleWith(CType other) {
        // Elements are compared with their qualifiers, so int[3] and const int[3] are not
        // compatible.
        if (!(other instanceof ArrayType a) || !a.element.isCompatibleWith(element)) {
            return false;
        }
        // Constant lengths must agree if both are known. A variable-length array is compatible
        // with an array of specified size, so an unknown length is not a conflict.
        boolean bothConstant = !isVariableLength && !a.isVariableLength
                && length != UNKNOWN_LENGTH && a.length != UNKNOWN_LENGTH;
        // E.g. int[3] and int[4] conflict, while int[3] and int[] or a VLA of int do not.
        return !bothConstant || length == a.length;
    }

    @Override
    public String toString() {
        return spelling();
    }
}
