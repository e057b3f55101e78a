package telretra.lang.types;

/**
 * A floating point type: {@code float}, {@code double}, or {@code long double}.
 *
 * @param kind the floating point kind
 */
public record FloatingType(FloatingType.FloatingKind kind, Qualifiers qualifiers) implements CType {

    /**
     * The floating point kinds in increasing conversion rank.
     */
    public enum FloatingKind {
        /**
         * Declaration order is the conversion rank, so compare by ordinal, not by size; two kinds
         * may share a size.
         */
        FLOAT(4, "float"), DOUBLE(8, "double"), LONG_DOUBLE(8, "long double");

        private final int size;
        private final String spelling;

        FloatingKind(int size, String spelling) {
            this.size = size;
            this.spelling = spelling;
        }

        /**
         * Returns the allocation size in bytes.
         */
        public int size() {
            return size;
        }

        /**
         * Returns the canonical C spelling of this type.
         */
        public String spelling() {
            return spelling;
        }
    }

    /**
     * Shared unqualified instances; qualified variants come from withQualifiers.
     */
    public static final FloatingType FLOAT = new FloatingType(FloatingKind.FLOAT, Qualifiers.NONE);
    public static final FloatingType DOUBLE = new FloatingType(FloatingKind.DOUBLE, Qualifiers.NONE);
    public static final FloatingType LONG_DOUBLE = new FloatingType(FloatingKind.LONG_DOUBLE, Qualifiers.NONE);

    @Override
    public CType withQualifiers(Qualifiers newQualifiers) {
        return new FloatingType(kind, newQualifiers);
    }

    @Override
    public boolean isFloating() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public boolean isCompatibleWith(CType other) {
        // Same kind and identical qualifiers; float and const float are not compatible.
        return other instanceof FloatingType f && f.kind == kind
                && f.qualifiers.equals(qualifiers);
    }

    @Override
    public String toString() {
        return spelling();
    }
}
