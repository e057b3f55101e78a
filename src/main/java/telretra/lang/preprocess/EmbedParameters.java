package telretra.lang.preprocess;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/**
 * Evaluated C23 {@code #embed} standard parameter set.
 *
 * @param limit maximum number of accepted bytes, or {@code -1} when no limit was specified
 * @param prefix tokens inserted immediately before rendered data
 * @param suffix tokens inserted immediately after rendered data
 * @param ifEmpty tokens used when no byte was accepted
 */
record EmbedParameters(long limit, List<Token> prefix, List<Token> suffix, List<Token> ifEmpty) {
  /** Parameters used when none were supplied. */
  static final EmbedParameters NONE = new EmbedParameters(-1, List.of(), List.of(), List.of());

  EmbedParameters {
    prefix = List.copyOf(prefix);
    suffix = List.copyOf(suffix);
    ifEmpty = List.copyOf(ifEmpty);
  }

  /**
   * Parses the token stream after the mandatory header operand.
   *
   * @param tokens tokens inside one or more parenthesized standard-parameter lists
   * @param expander preprocessing-token expander used for the free-standing limit expression
   * @param directive span of the directive
   * @param report whether a malformed parameter set should be reported
   * @param sink destination for parameter diagnostics
   * @return evaluated parameters, or {@code null} when parsing failed
   */
  static @Nullable EmbedParameters parse(
      List<Token> tokens,
      UnaryOperator<List<Token>> expander,
      Span directive,
      boolean report,
      DiagnosticSink sink) {
    var limit = -1L;
    var prefix = List.<Token>of();
    var suffix = List.<Token>of();
    var ifEmpty = List.<Token>of();
    // Keyed by canonical name, so limit and __limit__ count as the same parameter for the
    // duplicate check.
    Set<String> seen = new LinkedHashSet<>();

    var index = 0;
    while (index < tokens.size()) {
      var name = tokens.get(index);
      if (name.kind() != TokenKind.IDENTIFIER) {
        return fail(name.span(), "malformed_parameter", report, sink);
      }
      index++;
      // A prefixed parameter such as name::param is reported as unsupported. The span covers the
      // name, the :: and the following token when there is one.
      if (index < tokens.size() && tokens.get(index).is(Punctuator.COLON_COLON)) {
        var span = name.span().union(tokens.get(index).span());
        if (index + 1 < tokens.size()) {
          span = span.union(tokens.get(index + 1).span());
        }
        return fail(span, "unsupported_parameter", report, sink);
      }

      var canonical = canonicalName(name.text());
      if (canonical == null) {
        return fail(name.span(), "unsupported_parameter", report, sink);
      }
      if (!seen.add(canonical)) {
        return fail(name.span(), "duplicate_parameter", report, sink);
      }
      // Every standard parameter needs a parenthesized clause, even an empty one.
      if (index >= tokens.size() || !tokens.get(index).is(Punctuator.LEFT_PAREN)) {
        return fail(name.span(), "malformed_parameter", report, sink);
      }
      var end = closingParenthesis(tokens, index);
      if (end < 0) {
        return fail(name.span(), "malformed_parameter", report, sink);
      }
      // The clause excludes the outer parentheses but keeps any nested ones.
      var clause = new ArrayList<>(tokens.subList(index + 1, end));
      index = end + 1;

      switch (canonical) {
        case "limit" -> {
          // The limit clause is macro-expanded before evaluation. When not reporting, the
          // evaluator's diagnostics are discarded as well.
          var value = ExpressionEvaluator.evaluateValue(expander.apply(clause), name.span(), report ? sink : ignored -> {});
          // A negative signed value is rejected. An unsigned value with the top bit set, 2^63 or
          // more, becomes Long.MAX_VALUE, which keeps -1 reserved for "no limit".
          if (value == null || !value.unsigned() && value.bits() < 0) {
            return fail(name.span(), "invalid_limit", report, sink);
          }
          limit = value.unsigned() && value.bits() < 0 ? Long.MAX_VALUE : value.bits();
        }
        case "prefix" -> prefix = clause;
        case "suffix" -> suffix = clause;
        case "if_empty" -> ifEmpty = clause;
        default -> throw new IllegalStateException("Unknown canonical parameter " + canonical);
      }
    }
    return new EmbedParameters(limit, prefix, suffix, ifEmpty);
  }

  /** Canonicalizes a standard parameter spelling, including its double-underscore form. */
  static @Nullable String canonicalName(String spelling) {
    // Only spellings longer than four characters are stripped, so __limit__ becomes limit, while
    // ____ is left as is and then rejected.
    var name =
        spelling.length() > 4 && spelling.startsWith("__") && spelling.endsWith("__")
            ? spelling.substring(2, spelling.length() - 2)
            : spelling;
    return switch (name) {
      case "limit", "prefix", "suffix", "if_empty" -> name;
      default -> null;
    };
  }

  private static @Nullable EmbedParameters fail(
      Span span, String reason, boolean report, DiagnosticSink sink) {
    if (report) {
      sink.report(DiagnosticCode.INVALID_EMBED_DIRECTIVE, span, "reason", reason);
    }
    return null;
  }

  /**
   * Starts at the opening parenthesis, so depth reaches 1 there and the matching close brings it
   * back to 0. Returns -1 when the clause is unbalanced.
   */
  private static int closingParenthesis(List<Token> tokens, int open) {
    var depth = 0;
    for (var i = open; i < tokens.size(); i++) {
      if (tokens.get(i).is(Punctuator.LEFT_PAREN)) {
        depth++;
      } else if (tokens.get(i).is(Punctuator.RIGHT_PAREN) && --depth == 0) {
        return i;
      }
    }
    return -1;
  }
}
