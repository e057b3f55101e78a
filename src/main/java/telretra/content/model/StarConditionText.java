package telretra.content.model;

/** Canonical text form shared by the composite alternatives. */
final class StarConditionText {

    private StarConditionText() {}

    /** Wraps sub-operands whose binding would otherwise reassociate on reparse. */
    static String parenthesise(StarCondition operand, boolean needed) {
        // The caller decides from operator precedence whether parentheses are needed.
        return needed ? "(" + operand.format() + ")" : operand.format();
    }
}
