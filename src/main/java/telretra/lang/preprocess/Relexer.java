package telretra.lang.preprocess;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import telretra.lang.diag.DiagnosticCollector;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.PreprocessingLexer;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;

/// Lexes text fragments into fresh tokens using the preprocessing lexer.
/// Result tokens are re-spanned to [Span#NONE] because they have no
/// corresponding source text.
final class Relexer {

  private Relexer() {}

  static List<Token> lex(String text, DiagnosticSink sink) {
    // Source id 0 and the name `<built-in>` mark the fragment. Diagnostics go to the caller's
    // sink.
    var lexer = new PreprocessingLexer(new SourceFile(0, "<built-in>", text), sink);
    List<Token> tokens = new ArrayList<>();
    for (Token token : lexer.all()) {
      // Drops line breaks and the end marker, so only content tokens remain.
      if (token.kind() == TokenKind.NEWLINE || token.isEndOfFile()) {
        continue;
      }
      // Keeps kind, text and flags. Both spans become [Span#NONE].
      tokens.add(
        new Token(token.kind(), token.text(), Span.NONE, Span.NONE, token.flags()));
    }
    return tokens;
  }

  /// The single token `text` lexes to, or empty when it is not exactly one
  /// valid token without diagnostics.
  static Optional<Token> lexOne(String text) {
    // Uses a private collector so diagnostics never reach the caller. Any diagnostic rejects the
    // text, even if it yields one token.
    var sink = new DiagnosticCollector();
    List<Token> tokens = lex(text, sink);
    if (tokens.size() != 1 || !sink.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(tokens.get(0));
  }

}
