package telretra.lang.ast;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import telretra.lang.lex.Keyword;

/**
 * The predefined constants.
 */
public enum PredefinedConstantKind {
	/** {@code false}. */
	FALSE(Keyword.FALSE),
	/** {@code true}. */
	TRUE(Keyword.TRUE),
	/** {@code nullptr}. */
	NULLPTR(Keyword.NULLPTR);

	/**
	 * Enum constants are initialized before this static field, so values() is complete here.
	 * toUnmodifiableMap throws if two constants share a keyword.
	 */
	private static final Map<Keyword, PredefinedConstantKind> BY_KEYWORD = Stream.of(values())
			.collect(Collectors.toUnmodifiableMap(PredefinedConstantKind::keyword,
					Function.identity()));

	private final Keyword keyword;

	PredefinedConstantKind(Keyword keyword) {
		this.keyword = keyword;
	}

	/**
	 * Returns the lexical {@link Keyword} for this constant.
	 *
	 * @return the keyword
	 */
	public Keyword keyword() {
		return keyword;
	}

	/**
	 * Returns the constant for {@code keyword}, or empty if it is not a predefined constant.
	 *
	 * @param keyword the keyword to convert
	 * @return the corresponding constant kind, if any
	 */
	public static Optional<PredefinedConstantKind> of(Keyword keyword) {
		// A keyword missing from the map gives null, which becomes an empty Optional.
		return Optional.ofNullable(BY_KEYWORD.get(keyword));
	}
}
