package telretra.lang.lex;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/**
 * Converts preprocessing tokens to tokens: identifiers to keywords, preprocessing numbers to
 * number constants, the rest passed through.
 */
public final class TokenConverter {
  private TokenConverter() {}

  /** Converts a full token sequence, dropping the preprocessor-only kinds. */
  public static List<Token> convert(final List<Token> tokens, final DiagnosticSink sink) {
    final List<Token> converted = new ArrayList<>(tokens.size());
    for (final Token token : tokens) {
      switch (token.kind()) {
        // An identifier spelling a keyword becomes a KEYWORD with the same text, spans and flags.
        case IDENTIFIER -> converted.add(
            Keyword.of(token.text()).isPresent() ? withKind(token, TokenKind.KEYWORD) : token);
        case PP_NUMBER -> converted.add(convertNumber(token, sink));
        case KEYWORD, INTEGER_CONSTANT, FLOATING_CONSTANT, CHARACTER_CONSTANT, STRING_LITERAL, PUNCTUATOR, END_OF_FILE ->
          converted.add(token);
        // OTHER tokens are reported and never added to the output.
        case OTHER ->
          // a character that is not part of any token is reported and dropped
          sink.report(DiagnosticCode.STRAY_CHARACTER, token.span(), "character", token.text());
        // Any header name should have been consumed before conversion, so one still present is an
        // error here.
        case HEADER_NAME -> throw new IllegalArgumentException("Header name left by the preprocessor: " + token);
        case NEWLINE -> {} // new-lines are dropped
      }
    }
    // The returned list is unmodifiable.
    return List.copyOf(converted);
  }

  /**
   * Whether a pp-number is a floating constant: after the leading digits (and digit separators)
   * comes a period or an exponent.
   */
  public static boolean isFloatingSyntax(final String text) {
    // For example, "1e3" and "0x1p3" are floating. "0x1e3" is an integer because 'e' is a hex
    // digit. "123" reaches the end and is an integer.
    final boolean hexadecimal = text.startsWith("0x") || text.startsWith("0X");
    final int radix = hexadecimal ? 16 : 10;
    int index = hexadecimal ? 2 : 0;
    while (index < text.length()
        && (CharacterClasses.isDigit(text.charAt(index), radix) || text.charAt(index) == '\'')) {
      index++;
    }
    if (index >= text.length()) {
      return false;
    }
    final char lower = Character.toLowerCase(text.charAt(index));
    // hexadecimal constants use 'p' for the exponent, 'e' being a hex digit
    return lower == '.' || lower == (hexadecimal ? 'p' : 'e');
  }

  private static Token convertNumber(final Token token, final DiagnosticSink sink) {
    if (isFloatingSyntax(token.text())) {
      // Parsing here reports malformed numbers; the returned token keeps its original text.
      FloatingLiteral.parse(token, sink);
      return withKind(token, TokenKind.FLOATING_CONSTANT);
    }
    IntegerLiteral.parse(token, sink);
    return withKind(token, TokenKind.INTEGER_CONSTANT);
  }

  private static Token withKind(final Token token, final TokenKind kind) {
    // Only the kind changes; the text, both spans and the flags are carried over.
    return new Token(kind, token.text(), token.span(), token.origin(), token.flags());
  }
}
