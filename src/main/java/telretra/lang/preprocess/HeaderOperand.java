/*
 * Reads the header operand of a directive in one of three forms and returns its name, whether it
 * was angled, its span and the tokens after it. A header-name token from the lexer is used as is;
 * otherwise the tokens pass through the expander and either a plain string literal or a < ... >
 * token run is accepted. Any other shape is reported with the caller's diagnostic code and yields
 * null.
 */
package telretra.lang.preprocess;

import java.util.List;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.EncodingPrefix;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/**
 * Header-name operand of a directive, together with the tokens that follow it.
 */
record HeaderOperand(String name, boolean angled, Span span, List<Token> remaining) {
  static @Nullable HeaderOperand parse(List<Token> tokens, UnaryOperator<List<Token>> expander, Span directive, DiagnosticCode code, DiagnosticSink sink) {
    if (tokens.isEmpty()) {
      sink.report(code, directive, "reason", "missing");
      return null;
    }
    var first = tokens.get(0);
    if (first.kind() == TokenKind.HEADER_NAME) {
      var text = first.text();
      // Delimiters are stripped, and the first character alone decides the angled form; the
      // remaining tokens here are the unexpanded ones.
      return new HeaderOperand(text.substring(1, text.length() - 1), text.charAt(0) == '<', first.span(), tokens.subList(1, tokens.size()));
    }

    var expanded = expander.apply(tokens);
    var head = expanded.isEmpty() ? null : expanded.get(0);
    // Only an unprefixed string literal qualifies; a prefixed one falls through to the malformed
    // report.
    if (head != null && head.kind() == TokenKind.STRING_LITERAL
        && EncodingPrefix.ofLiteral(head.text()) == EncodingPrefix.NONE) {
      var text = head.text();
      if (text.length() <= 2) {
        sink.report(code, head.span(), "reason", "empty_name");
        return null;
      }
      return new HeaderOperand(text.substring(1, text.length() - 1), false, head.span(), expanded.subList(1, expanded.size()));
    }
    if (head != null && head.is(Punctuator.LESS)) {
      // The first > closes the name, and the tokens between are spelled back into text.
      for (var i = 1; i < expanded.size(); i++) {
        if (expanded.get(i).is(Punctuator.GREATER)) {
          if (i == 1) {
            sink.report(code, head.span().union(expanded.get(i).span()), "reason", "empty_name");
            return null;
          }
          return new HeaderOperand(Spelling.spell(expanded.subList(1, i)), true, head.span().union(expanded.get(i).span()), expanded.subList(i + 1, expanded.size()));
        }
      }
    }

    // The malformed span covers the original tokens, not their expansion.
    var span = first.span().union(tokens.get(tokens.size() - 1).span());
    sink.report(code, span, "reason", "malformed");
    return null;
  }
}
