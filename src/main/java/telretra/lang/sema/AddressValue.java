package telretra.lang.sema;

import org.jspecify.annotations.Nullable;

import telretra.lang.types.CType;

/**
 * A static address, which is not an integer constant expression but may initialise pointers and
 * participate in further compile-time address arithmetic.
 *
 * @param kind what the address points into
 * @param symbol the symbol addressed for {@link Kind#GLOBAL} and {@link Kind#FUNCTION} addresses
 * @param stringConstantIndex the string constant index for {@link Kind#STRING_CONSTANT}
 * @param offset the byte offset within the target
 * @param type the (pointer or function) type of the address
 */
public record AddressValue(
        Kind kind,
        @Nullable Symbol symbol,
        int stringConstantIndex,
        long offset,
        CType type) implements ConstantValue {

    /** What a static address points into. */
    public enum Kind {
        /** An object with static storage. */
        GLOBAL,

        /** A string constant. */
        STRING_CONSTANT,

        /** A function. */
        FUNCTION
    }

    /** Validates that the target matches the kind. */
    public AddressValue {
        // Invariant: a string-constant address has no symbol and an index of zero or more. Every
        // other kind has a symbol and a negative index.
        boolean stringKind = kind == Kind.STRING_CONSTANT;
        // A factory method with the wrong pairing, e.g. passing index 0 for an object, fails here
        // at construction.
        if (stringKind != (symbol == null) || stringKind != (stringConstantIndex >= 0)) {
            throw new IllegalArgumentException("Address target does not match its kind " + kind);
        }
        // A function address must name a FunctionSymbol, so a variable cannot pose as a function
        // target.
        if (kind == Kind.FUNCTION && !(symbol instanceof FunctionSymbol)) {
            throw new IllegalArgumentException("A function address needs a function symbol");
        }
        // An object address must name a VariableSymbol.
        if (kind == Kind.GLOBAL && !(symbol instanceof VariableSymbol)) {
            throw new IllegalArgumentException("An object address needs a variable symbol");
        }
    }

    /**
     * Creates the address of a static-storage object.
     *
     * @param variable the static-duration object
     * @param offset the byte offset
     * @param type the pointer type
     * @return the address
     */
    public static AddressValue ofObject(VariableSymbol variable, long offset, CType type) {
        // -1 is the "no string constant" index that the constructor requires for non-string kinds.
        return new AddressValue(Kind.GLOBAL, variable, -1, offset, type);
    }

    /**
     * Creates the address of a function.
     *
     * @param function the function
     * @param type the function type
     * @return the address
     */
    public static AddressValue ofFunction(FunctionSymbol function, CType type) {
        // Function addresses from this factory always start at offset 0.
        return new AddressValue(Kind.FUNCTION, function, -1, 0, type);
    }

    /**
     * Creates the address of a string constant.
     *
     * @param index the string constant index
     * @param offset the byte offset
     * @param type the pointer type
     * @return the address
     */
    public static AddressValue ofString(int index, long offset, CType type) {
        return new AddressValue(Kind.STRING_CONSTANT, null, index, offset, type);
    }

    /**
     * Returns this address advanced by {@code delta} bytes.
     *
     * @param delta the byte delta
     * @param newType the result type
     * @return the advanced address
     */
    public AddressValue plus(long delta, CType newType) {
        // The kind and target are kept and the constructor re-validates. For offset 4 and delta 8
        // the result is offset 12. The long addition is unchecked.
        return new AddressValue(kind, symbol, stringConstantIndex, offset + delta, newType);
    }

    /**
     * Returns this address at another type.
     *
     * @param newType the result type
     * @return the retyped address
     */
    public AddressValue withType(CType newType) {
        // Only the type changes. Offset, kind and target are kept.
        return new AddressValue(kind, symbol, stringConstantIndex, offset, newType);
    }

    @Override
    public boolean isZero() {
        // A static address never counts as zero, even at offset 0.
        return false;
    }

    @Override
    public String spelling() {
        String target =
                switch (kind) {
                    // The constructor guarantees a symbol for these kinds. An empty name is
                    // spelled "<compound literal>".
                    case GLOBAL, FUNCTION ->
                            "&" + (symbol == null || symbol.name().isEmpty()
                                    ? "<compound literal>"
                                    : symbol.name());
                    // String targets are spelled by index, e.g. "&string#2".
                    case STRING_CONSTANT -> "&string#" + stringConstantIndex;
                };
        // A zero offset is left out: "&table" at offset 0, "&table+8" at offset 8.
        return offset == 0 ? target : target + "+" + offset;
    }
}
