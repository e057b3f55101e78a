package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.ast.TranslationUnit;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.PreprocessingLexer;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenConverter;
import telretra.lang.lex.TokenKind;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.source.SourceFile;

/**
 * Entry points that turn one source file into tokens, a ready {@link Parser}, or a parsed
 * {@link TranslationUnit}. Every stage of a run reports through the one {@link DiagnosticSink} it is
 * given.
 *
 * <p>Two paths are offered: one lexes the file and passes the tokens through a
 * {@link PreprocessingStage}, the other runs a {@link Preprocessor}. Each is available as
 * {@code tokenize(...)}, {@code parser(...)} and {@code parse(...)}.
 */
public final class Parsers {
  private Parsers() {}

  /** A stage between the {@link PreprocessingLexer} and the conversion to parser tokens. */
  @FunctionalInterface
  public interface PreprocessingStage {
    /** Turns the lexed preprocessing tokens into the tokens that are converted for the parser. */
    List<Token> process(List<Token> preprocessingTokens, DiagnosticSink sink);
  }

  /**
   * A stage that drops every directive, from its leading {@code #} through the end of its line, and
   * keeps all other tokens and the end-of-file token.
   */
  public static PreprocessingStage droppingDirectives() {
    // The directive flag is local to each call, so one returned stage can process many streams.
    return (tokens, sink) -> {
      List<Token> kept = new ArrayList<>(tokens.size());
      boolean inDirective = false;
      for (Token token : tokens) {
        // A '#' counts only when it is first on its line; a '#' elsewhere is kept as an ordinary
        // token. The flag is set before the check below so that the '#' itself is dropped.
        if (token.is(Punctuator.HASH) && token.has(Token.START_OF_LINE)) {
          inDirective = true;
        }
        if (!inDirective) {
          kept.add(token);
          continue;
        }
        // The newline that ends a directive is dropped with it. An end of file reached inside a
        // directive is still kept, so the stream keeps its final token.
        if (token.kind() == TokenKind.NEWLINE || token.isEndOfFile()) {
          inDirective = false;
          if (token.isEndOfFile()) {
            kept.add(token);
          }
        }
      }
      // The returned list is immutable.
      return List.copyOf(kept);
    };
  }

  /** Lexes a source file and runs {@code stage}, returning the C-token stream for tapping. */
  public static List<Token> tokenize(SourceFile file, PreprocessingStage stage, DiagnosticSink sink) {
    // The lexer, the stage and the converter all report to the same sink, in that order.
    List<Token> preprocessingTokens = new PreprocessingLexer(file, sink).all();
    return TokenConverter.convert(stage.process(preprocessingTokens, sink), sink);
  }

  /** Builds a ready {@link Parser} for a source file through {@code stage}. */
  public static Parser parser(SourceFile file, PreprocessingStage stage, DiagnosticSink sink) {
    return new Parser(tokenize(file, stage, sink), sink);
  }

  /** Lexes, runs {@code stage}, and parses a source file into a {@link TranslationUnit}. */
  public static TranslationUnit parse(SourceFile file, PreprocessingStage stage, DiagnosticSink sink) {
    return parser(file, stage, sink).parseTranslationUnit();
  }

  /** Lexes and parses a source file, dropping its preprocessing directives. */
  public static TranslationUnit parse(SourceFile file, DiagnosticSink sink) {
    return parse(file, droppingDirectives(), sink);
  }

  /** Preprocesses a source file with {@code preprocessor}, returning its C-token stream. */
  public static List<Token> tokenize(SourceFile file, Preprocessor preprocessor, DiagnosticSink sink) {
    return TokenConverter.convert(preprocessor.preprocess(file), sink);
  }

  /** Builds a ready {@link Parser} for a source file through {@code preprocessor}. */
  public static Parser parser(SourceFile file, Preprocessor preprocessor, DiagnosticSink sink) {
    return new Parser(tokenize(file, preprocessor, sink), sink);
  }

  /** Preprocesses and parses a source file into a {@link TranslationUnit}. */
  public static TranslationUnit parse(SourceFile file, Preprocessor preprocessor, DiagnosticSink sink) {
    return parser(file, preprocessor, sink).parseTranslationUnit();
  }
}
