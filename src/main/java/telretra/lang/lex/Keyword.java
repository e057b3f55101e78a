package telretra.lang.lex;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The keywords of C23 (6.4.1). Each has its C23 spelling; the older underscore spellings that
 * C23 keeps as alternatives ({@code _Bool}, {@code _Alignas}, {@code _Alignof},
 * {@code _Static_assert}, {@code _Thread_local}) name the same keyword.
 */
public enum Keyword {
  ALIGNAS("alignas", "_Alignas"),
  ALIGNOF("alignof", "_Alignof"),
  AUTO("auto"),
  BOOL("bool", "_Bool"),
  BREAK("break"),
  CASE("case"),
  CHAR("char"),
  CONST("const"),
  CONSTEXPR("constexpr"),
  CONTINUE("continue"),
  DEFAULT("default"),
  DO("do"),
  DOUBLE("double"),
  ELSE("else"),
  ENUM("enum"),
  EXTERN("extern"),
  FALSE("false"),
  FLOAT("float"),
  FOR("for"),
  GOTO("goto"),
  IF("if"),
  INLINE("inline"),
  INT("int"),
  LONG("long"),
  NULLPTR("nullptr"),
  REGISTER("register"),
  RESTRICT("restrict"),
  RETURN("return"),
  SHORT("short"),
  SIGNED("signed"),
  SIZEOF("sizeof"),
  STATIC("static"),
  STATIC_ASSERT("static_assert", "_Static_assert"),
  STRUCT("struct"),
  SWITCH("switch"),
  THREAD_LOCAL("thread_local", "_Thread_local"),
  TRUE("true"),
  TYPEDEF("typedef"),
  TYPEOF("typeof"),
  TYPEOF_UNQUAL("typeof_unqual"),
  UNION("union"),
  UNSIGNED("unsigned"),
  VOID("void"),
  VOLATILE("volatile"),
  WHILE("while"),
  ATOMIC("_Atomic"),
  BIT_INT("_BitInt"),
  COMPLEX("_Complex"),
  DECIMAL128("_Decimal128"),
  DECIMAL32("_Decimal32"),
  DECIMAL64("_Decimal64"),
  GENERIC("_Generic"),
  IMAGINARY("_Imaginary"),
  NORETURN("_Noreturn");

  private static final Map<String, Keyword> BY_SPELLING = new HashMap<>();

  static {
    for (final Keyword keyword : values()) {
      BY_SPELLING.put(keyword.spelling, keyword);
      if (keyword.alternative != null) {
        BY_SPELLING.put(keyword.alternative, keyword);
      }
    }
  }

  private final String spelling;
  private final @Nullable String alternative;

  Keyword(final String spelling) {
    this(spelling, null);
  }

  Keyword(final String spelling, final @Nullable String alternative) {
    this.spelling = spelling;
    this.alternative = alternative;
  }

  /** @return the keyword's C23 spelling */
  public String spelling() {
    return spelling;
  }

  /** @return the keyword spelled {@code text}, in either of its spellings */
  public static Optional<Keyword> of(final String text) {
    return Optional.ofNullable(BY_SPELLING.get(text));
  }
}
