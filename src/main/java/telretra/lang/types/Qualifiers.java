package telretra.lang.types;

/**
 * C cv-qualifiers (C17 6.2.5): {@code const}, {@code volatile}, {@code restrict}, and the C11
 * {@code _Atomic} qualifier. Qualifiers are a value on every {@link CType} that can be qualified;
 * qualifying a type produces a new type, never a mutation.
 */
public record Qualifiers(boolean isConst, boolean isVolatile, boolean isRestrict, boolean isAtomic) {

    /**
     * The empty qualifier set.
     */
    public static final Qualifiers NONE = new Qualifiers(false, false, false, false);
    /**
     * {@code const}.
     */
    public static final Qualifiers CONST = new Qualifiers(true, false, false, false);

    /**
     * Returns whether this set has no qualifiers.
     */
    public boolean isNone() {
        return !isConst && !isVolatile && !isRestrict && !isAtomic;
    }

    /**
     * Returns the union of this set and {@code other}.
     */
    public Qualifiers union(Qualifiers other) {
        // Monotonic: no flag set on either side is ever cleared.
        return new Qualifiers(isConst || other.isConst, isVolatile || other.isVolatile,
                isRestrict || other.isRestrict, isAtomic || other.isAtomic);
    }

    /**
     * Returns whether everything in {@code other} is also in this set.
     */
    public boolean includes(Qualifiers other) {
        // Subset test; every set includes NONE.
        return (!other.isConst || isConst) && (!other.isVolatile || isVolatile)
                && (!other.isRestrict || isRestrict) && (!other.isAtomic || isAtomic);
    }

    /**
     * Returns this set with {@code const} added.
     */
    public Qualifiers withConst() {
        // Returns this when already const, so no new instance is created.
        return isConst ? this : new Qualifiers(true, isVolatile, isRestrict, isAtomic);
    }

    /**
     * Returns the qualifiers as a C spelling, e.g. {@code const volatile}.
     */
    public String spelling() {
        // Words always come out in the order const, volatile, restrict, _Atomic.
        StringBuilder text = new StringBuilder();
        if (isConst) text.append("const");
        // A space is added only after an earlier word, so there is never a leading or trailing
        // space.
        if (isVolatile) text.append(text.isEmpty() ? "" : " ").append("volatile");
        if (isRestrict) text.append(text.isEmpty() ? "" : " ").append("restrict");
        if (isAtomic) text.append(text.isEmpty() ? "" : " ").append("_Atomic");
        return text.toString();
    }
}
