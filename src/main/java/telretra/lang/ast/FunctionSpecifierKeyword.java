package telretra.lang.ast;

import java.util.Optional;

import telretra.lang.lex.Keyword;

/**
 * A function specifier keyword.
 */
public enum FunctionSpecifierKeyword {
	/** {@code inline}. */
	INLINE(Keyword.INLINE),
	/** {@code _Noreturn}. */
	NORETURN(Keyword.NORETURN);

	private final Keyword keyword;

	FunctionSpecifierKeyword(Keyword keyword) {
		this.keyword = keyword;
	}

	/**
	 * Returns the lexical {@link Keyword} for this function specifier.
	 *
	 * @return the keyword
	 */
	public Keyword keyword() {
		return keyword;
	}

	/**
	 * Returns the function specifier for {@code keyword}, or empty if it is not one.
	 *
	 * @param keyword the keyword to convert
	 * @return the corresponding function specifier, if any
	 */
	public static Optional<FunctionSpecifierKeyword> of(Keyword keyword) {
		// Any other keyword, including type keywords, gives empty rather than throwing. A new
		// constant needs its own case here, or of() will not recognize it.
		return switch (keyword) {
			case INLINE -> Optional.of(INLINE);
			case NORETURN -> Optional.of(NORETURN);
			default -> Optional.empty();
		};
	}
}
