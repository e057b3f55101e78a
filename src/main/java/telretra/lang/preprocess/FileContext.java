package telretra.lang.preprocess;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.PreprocessingLexer;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;

/**
 * Mutable state for the file currently being preprocessed. {@code lineDelta} and {@code
 * presumedName} are affected by {@code #line}, and {@code conditionals} tracks {@code #if} depth.
 */
final class FileContext {
  /**
   * State of a conditional group: the span of its opening directive, whether a branch has already
   * been taken, and whether {@code #else} has been seen.
   */
  static final class Conditional {
    final Span span;
    boolean taken;
    boolean sawElse;

    Conditional(Span span, boolean taken) {
      this.span = span;
      this.taken = taken;
    }
  }

  final SourceFile file;
  final PreprocessingLexer lexer;
  final List<Conditional> conditionals = new ArrayList<>();
  String presumedName;
  /**
   * Added to physical line numbers to give presumed lines, as adjusted by #line.
   */
  int lineDelta;

  FileContext(SourceFile file, DiagnosticSink lexicalSink) {
    this.file = file;
    this.lexer = new PreprocessingLexer(file, lexicalSink);
    this.presumedName = file.path();
  }

  int presumedLine(int offset) {
    // The offset is clamped to the file length, so an end-of-file offset maps to the last line
    // rather than failing.
    return file.lineMap().lineOf(Math.min(offset, file.length())) + lineDelta;
  }
}
