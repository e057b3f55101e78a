package telretra.lang.preprocess;

import java.util.List;

import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;

/** Renders preprocessing tokens back to text. */
final class Spelling {
  private Spelling() {}

  /**
   * The tokens' spellings, one space before each token that white space preceded, none before the
   * first.
   */
  static String spell(List<Token> tokens) {
    var text = new StringBuilder();
    for (var token : tokens) {
      if (!text.isEmpty() && token.has(Token.LEADING_WHITESPACE)) {
        text.append(' ');
      }
      text.append(token.text());
    }
    return text.toString();
  }

  /**
   * The string literal the {@code #} operator makes of the tokens: their spelling, with every
   * {@code "} and {@code \} inside a string literal or character constant escaped.
   */
  static String stringize(List<Token> tokens) {
    var text = new StringBuilder("\"");
    var first = true;
    for (var token : tokens) {
      if (!first && token.has(Token.LEADING_WHITESPACE)) {
        text.append(' ');
      }
      first = false;
      if (token.kind() == TokenKind.STRING_LITERAL || token.kind() == TokenKind.CHARACTER_CONSTANT) {
        escape(token.text(), text);
      } else {
        text.append(token.text());
      }
    }
    return text.append('"').toString();
  }

  /** {@code text} as a plain string literal. */
  static String quote(String text) {
    var literal = new StringBuilder("\"");
    escape(text, literal);
    return literal.append('"').toString();
  }

  private static void escape(String text, StringBuilder into) {
    for (var i = 0; i < text.length(); i++) {
      var c = text.charAt(i);
      if (c == '"' || c == '\\') {
        into.append('\\');
      }
      into.append(c);
    }
  }
}
