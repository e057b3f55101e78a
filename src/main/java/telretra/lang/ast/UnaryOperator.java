/*
 * Pairs each unary operator with the punctuator that spells it, in both directions: the
 * constructor stores the punctuator, and of maps a punctuator back through a switch.
 */
package telretra.lang.ast;

import java.util.Optional;

import telretra.lang.lex.Punctuator;

/** A unary operator. */
public enum UnaryOperator {
    ADDRESS_OF(Punctuator.AMPERSAND),
    DEREFERENCE(Punctuator.STAR),
    PLUS(Punctuator.PLUS),
    MINUS(Punctuator.MINUS),
    BITWISE_NOT(Punctuator.TILDE),
    LOGICAL_NOT(Punctuator.BANG);

    private final Punctuator punctuator;

    UnaryOperator(Punctuator punctuator) {
        this.punctuator = punctuator;
    }

    /** The punctuator this operator spells. */
    public Punctuator punctuator() {
        return punctuator;
    }

    /** Returns the operator a punctuator spells, or empty for any other punctuator. */
    public static Optional<UnaryOperator> of(Punctuator punctuator) {
        // Any punctuator not listed falls to default and yields empty; a new constant added
        // without a case here would not be found by of.
        return switch (punctuator) {
            case AMPERSAND -> Optional.of(ADDRESS_OF);
            case STAR -> Optional.of(DEREFERENCE);
            case PLUS -> Optional.of(PLUS);
            case MINUS -> Optional.of(MINUS);
            case TILDE -> Optional.of(BITWISE_NOT);
            case BANG -> Optional.of(LOGICAL_NOT);
            default -> Optional.empty();
        };
    }
}
