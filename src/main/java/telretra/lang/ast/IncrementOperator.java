package telretra.lang.ast;

import java.util.Optional;

import telretra.lang.lex.Punctuator;

/**
 * The increment operators, shared by the prefix and postfix forms.
 */
public enum IncrementOperator {
	/** {@code ++}. */
	INCREMENT(Punctuator.INCREMENT),
	/** {@code --}. */
	DECREMENT(Punctuator.DECREMENT);

	/**
	 * Prefix and postfix nodes share this enum, so only the node type tells which form was
	 * written.
	 */
	private final Punctuator punctuator;

	IncrementOperator(Punctuator punctuator) {
		this.punctuator = punctuator;
	}

	/**
	 * Returns the lexical {@link Punctuator} for this operator.
	 *
	 * @return the punctuator
	 */
	public Punctuator punctuator() {
		return punctuator;
	}

	/**
	 * Returns the operator for {@code punctuator}, or empty if it is not an increment operator.
	 *
	 * @param punctuator the punctuator to convert
	 * @return the corresponding increment operator, if any
	 */
	public static Optional<IncrementOperator> of(Punctuator punctuator) {
		// Only ++ and -- map to a constant; every other punctuator gives empty. A new constant
		// needs its own case here.
		return switch (punctuator) {
			case INCREMENT -> Optional.of(INCREMENT);
			case DECREMENT -> Optional.of(DECREMENT);
			default -> Optional.empty();
		};
	}
}
