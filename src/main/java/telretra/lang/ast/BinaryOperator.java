/*
 * Lists C's binary operators, each with the punctuator that spells it and a precedence running
 * from 1 for logical or up to 10 for the multiplicative group. A lookup table built once from all
 * constants maps a punctuator back to its operator.
 */
package telretra.lang.ast;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import telretra.lang.lex.Punctuator;

/** Binary operators with their punctuators; a higher precedence binds more tightly. */
public enum BinaryOperator {
    MULTIPLY(Punctuator.STAR, 10),
    DIVIDE(Punctuator.SLASH, 10),
    REMAINDER(Punctuator.PERCENT, 10),

    ADD(Punctuator.PLUS, 9),
    SUBTRACT(Punctuator.MINUS, 9),

    SHIFT_LEFT(Punctuator.SHIFT_LEFT, 8),
    SHIFT_RIGHT(Punctuator.SHIFT_RIGHT, 8),

    LESS(Punctuator.LESS, 7),
    GREATER(Punctuator.GREATER, 7),
    LESS_EQUAL(Punctuator.LESS_EQUAL, 7),
    GREATER_EQUAL(Punctuator.GREATER_EQUAL, 7),

    EQUAL(Punctuator.EQUAL_EQUAL, 6),
    NOT_EQUAL(Punctuator.NOT_EQUAL, 6),

    BITWISE_AND(Punctuator.AMPERSAND, 5),
    BITWISE_XOR(Punctuator.CARET, 4),
    BITWISE_OR(Punctuator.PIPE, 3),

    LOGICAL_AND(Punctuator.AND_AND, 2),
    LOGICAL_OR(Punctuator.OR_OR, 1);

    /**
     * Equals LOGICAL_OR's precedence; no constant has a lower one.
     */
    public static final int LOWEST_PRECEDENCE = 1;

    /**
     * toUnmodifiableMap throws on duplicate keys, so each punctuator can belong to at most one
     * constant; every constant here uses a different punctuator.
     */
    private static final Map<Punctuator, BinaryOperator> BY_PUNCTUATOR = Stream.of(values())
            .collect(Collectors.toUnmodifiableMap(BinaryOperator::punctuator, Function.identity()));

    private final Punctuator punctuator;
    private final int precedence;

    BinaryOperator(Punctuator punctuator, int precedence) {
        this.punctuator = punctuator;
        this.precedence = precedence;
    }

    public Punctuator punctuator() {
        return punctuator;
    }

    public int precedence() {
        return precedence;
    }

    /**
     * Returns empty for any punctuator not listed above.
     */
    public static Optional<BinaryOperator> of(Punctuator punctuator) {
        return Optional.ofNullable(BY_PUNCTUATOR.get(punctuator));
    }
}
