package telretra.lang.ast;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import telretra.lang.lex.Keyword;

/**
 * A primitive (single-keyword) type specifier.
 */
public enum PrimitiveTypeKeyword {
	/** {@code void}. */
	VOID(Keyword.VOID),
	/** {@code char}. */
	CHAR(Keyword.CHAR),
	/** {@code short}. */
	SHORT(Keyword.SHORT),
	/** {@code int}. */
	INT(Keyword.INT),
	/** {@code long}. */
	LONG(Keyword.LONG),
	/** {@code float}. */
	FLOAT(Keyword.FLOAT),
	/** {@code double}. */
	DOUBLE(Keyword.DOUBLE),
	/** {@code signed}. */
	SIGNED(Keyword.SIGNED),
	/** {@code unsigned}. */
	UNSIGNED(Keyword.UNSIGNED),
	/** {@code _Bool}. */
	BOOL(Keyword.BOOL),
	/** {@code _Complex}. */
	COMPLEX(Keyword.COMPLEX),
	/** {@code _Decimal32}. */
	DECIMAL32(Keyword.DECIMAL32),
	/** {@code _Decimal64}. */
	DECIMAL64(Keyword.DECIMAL64),
	/** {@code _Decimal128}. */
	DECIMAL128(Keyword.DECIMAL128);

	/**
	 * Built from values(), so a new constant joins the lookup without further edits. The map
	 * throws at class initialization if two constants share a keyword.
	 */
	private static final Map<Keyword, PrimitiveTypeKeyword> BY_KEYWORD = Stream.of(values())
			.collect(Collectors.toUnmodifiableMap(PrimitiveTypeKeyword::keyword,
					Function.identity()));

	private final Keyword keyword;

	PrimitiveTypeKeyword(Keyword keyword) {
		this.keyword = keyword;
	}

	/**
	 * Returns the lexical {@link Keyword} for this type.
	 *
	 * @return the keyword
	 */
	public Keyword keyword() {
		return keyword;
	}

	/**
	 * Returns the primitive type for {@code keyword}, or empty if it is not a primitive type
	 * keyword.
	 *
	 * @param keyword the keyword to convert
	 * @return the corresponding primitive type, if any
	 */
	public static Optional<PrimitiveTypeKeyword> of(Keyword keyword) {
		// A keyword that is not a single-keyword type gives null from the map, which becomes an
		// empty Optional.
		return Optional.ofNullable(BY_KEYWORD.get(keyword));
	}
}
