package telretra.lang.lex;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The punctuators of C23 (6.4.6). The digraphs {@code <: :> <% %> %: %:%:} are alternative
 * spellings of {@code [ ] { } # ##}: {@link #of} maps them to the same constant.
 */
public enum Punctuator {
  LEFT_BRACKET("[", "<:"),
  RIGHT_BRACKET("]", ":>"),
  LEFT_PAREN("("),
  RIGHT_PAREN(")"),
  LEFT_BRACE("{", "<%"),
  RIGHT_BRACE("}", "%>"),
  DOT("."),
  ARROW("->"),
  INCREMENT("++"),
  DECREMENT("--"),
  AMPERSAND("&"),
  STAR("*"),
  PLUS("+"),
  MINUS("-"),
  TILDE("~"),
  BANG("!"),
  SLASH("/"),
  PERCENT("%"),
  SHIFT_LEFT("<<"),
  SHIFT_RIGHT(">>"),
  LESS("<"),
  GREATER(">"),
  LESS_EQUAL("<="),
  GREATER_EQUAL(">="),
  EQUAL_EQUAL("=="),
  NOT_EQUAL("!="),
  CARET("^"),
  PIPE("|"),
  AND_AND("&&"),
  OR_OR("||"),
  QUESTION("?"),
  COLON(":"),
  COLON_COLON("::"),
  SEMICOLON(";"),
  ELLIPSIS("..."),
  ASSIGN("="),
  STAR_ASSIGN("*="),
  SLASH_ASSIGN("/="),
  PERCENT_ASSIGN("%="),
  PLUS_ASSIGN("+="),
  MINUS_ASSIGN("-="),
  SHIFT_LEFT_ASSIGN("<<="),
  SHIFT_RIGHT_ASSIGN(">>="),
  AMPERSAND_ASSIGN("&="),
  CARET_ASSIGN("^="),
  PIPE_ASSIGN("|="),
  COMMA(","),
  HASH("#", "%:"),
  HASH_HASH("##", "%:%:");

  private static final Map<String, Punctuator> BY_SPELLING = new HashMap<>();

  /** Every spelling, digraphs included, longest first (ties in declaration order). */
  private static final List<String> LONGEST_FIRST;

  static {
    for (final Punctuator punctuator : values()) {
      BY_SPELLING.put(punctuator.spelling, punctuator);
      for (final String digraph : punctuator.digraphs) {
        BY_SPELLING.put(digraph, punctuator);
      }
    }
    LONGEST_FIRST = Stream.of(values())
        .flatMap(p -> Stream.concat(Stream.of(p.spelling), Stream.of(p.digraphs)))
        .sorted(Comparator.comparingInt(String::length).reversed())
        .toList();
  }

  private final String spelling;
  private final String[] digraphs;

  Punctuator(final String spelling, final String... digraphs) {
    this.spelling = spelling;
    this.digraphs = digraphs;
  }

  /** @return the punctuator's canonical spelling */
  public String spelling() {
    return spelling;
  }

  /** @return whether this is {@code =} or a compound assignment */
  public boolean isAssignment() {
    return switch (this) {
      case ASSIGN, STAR_ASSIGN, SLASH_ASSIGN, PERCENT_ASSIGN, PLUS_ASSIGN, MINUS_ASSIGN,
          SHIFT_LEFT_ASSIGN, SHIFT_RIGHT_ASSIGN, AMPERSAND_ASSIGN, CARET_ASSIGN, PIPE_ASSIGN -> true;
      default -> false;
    };
  }

  /** @return the punctuator spelled {@code text}, a digraph included */
  public static Optional<Punctuator> of(final String text) {
    return Optional.ofNullable(BY_SPELLING.get(text));
  }

  /** @return every punctuator spelling, longest first, so that a lexer's first match is the longest */
  public static List<String> spellingsLongestFirst() {
    return LONGEST_FIRST;
  }
}
