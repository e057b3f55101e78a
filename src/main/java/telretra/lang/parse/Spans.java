package telretra.lang.parse;

import telretra.lang.source.Span;

/**
 * Joins two AST node spans into the covering span reported on the joined node. Unions never cross
 * source files; a first span with no source contributes nothing and leaves the last span untouched.
 */
final class Spans {
  private Spans() {}

  /**
   * Returns the span covering {@code first} through {@code last}. A {@link Span#none} first
   * contributes nothing and the last span is returned as-is. If {@code last} has no source or comes
   * from a different source file, {@code first} is returned.
   */
  static Span join(Span first, Span last) {
    if (first.isNone()) {
      return last;
    }
    // For example, a first span from one file and a last span from another yield first unchanged
    // rather than a span across two files.
    if (last.isNone() || last.sourceId() != first.sourceId()) {
      return first;
    }
    return first.union(last);
  }
}
