package telretra.lang.ast;

import java.util.Optional;

import telretra.lang.lex.Punctuator;

/**
 * The member-access operators.
 */
public enum MemberAccessOperator {
	/** {@code .}. */
	DOT(Punctuator.DOT),
	/** {@code ->}. */
	ARROW(Punctuator.ARROW);

	/**
	 * Dot and arrow nodes share MemberExpression; this field is what tells them apart.
	 */
	private final Punctuator punctuator;

	MemberAccessOperator(Punctuator punctuator) {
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
	 * Returns the operator for {@code punctuator}, or empty if it is not a member-access operator.
	 *
	 * @param punctuator the punctuator to convert
	 * @return the corresponding operator, if any
	 */
	public static Optional<MemberAccessOperator> of(Punctuator punctuator) {
		// Only . and -> map to a constant; any other punctuator gives empty. A new constant needs
		// its own case here.
		return switch (punctuator) {
			case DOT -> Optional.of(DOT);
			case ARROW -> Optional.of(ARROW);
			default -> Optional.empty();
		};
	}
}
