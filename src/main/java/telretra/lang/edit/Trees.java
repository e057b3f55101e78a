package telretra.lang.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.CompoundStatement;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.sema.Scope;
import telretra.lang.source.Span;

/**
 * Position and tree helpers shared by the editor queries in this package.
 */
final class Trees {

  private Trees() {}

  /** Calls {@code visitor} on {@code node} and everything below it, pre-order. */
  static void walk(final AstNode node, final Consumer<AstNode> visitor) {
    visitor.accept(node);
    for (final AstNode child : node.children()) walk(child, visitor);
  }

  /**
   * The root-to-node chain whose innermost element is the smallest node whose span contains
   * {@code span}. The chain's first element is {@code root}.
   */
  static List<AstNode> pathCovering(final AstNode root, final Span span) {
    final var path = new ArrayList<AstNode>();
    AstNode current = root;
    path.add(current);
    while (true) {
      AstNode next = null;
      // The first child whose span covers the target wins, so when children overlap the earlier
      // one is chosen. Children with no span never match.
      for (final AstNode child : current.children())
        if (covers(child.span(), span)) {
          next = child;
          break;
        }
      if (next == null) break;
      path.add(next);
      current = next;
    }
    return path;
  }

  /** Whether {@code outer} contains {@code inner} (endpoints inclusive). */
  static boolean covers(final Span outer, final Span inner) {
    return !outer.isNone()
        && outer.sourceId() == inner.sourceId()
        && outer.start() <= inner.start()
        && inner.end() <= outer.end();
  }

  /** The innermost scope active at {@code offset} in the analyzed file. */
  static Scope scopeAt(final FileAnalysis analysis, final int offset) {
    // A one-element array lets the recursion update the result. It starts at the file scope, so an
    // offset outside every node still gets a scope.
    final Scope[] best = {analysis.model.fileScope()};
    descend(analysis, analysis.unit, offset, best);
    return best[0];
  }

  private static void descend(
      final FileAnalysis analysis, final AstNode node, final int offset, final Scope[] best) {
    final Span span = node.span();
    // The translation unit is never filtered by span, so its scope is always considered.
    if (!(node instanceof TranslationUnit)) {
      if (span.isNone() || span.sourceId() != analysis.main.id()) return;
      // The test is half-open, and && binds tighter than ||. For a span of 10..20, offset 10 is
      // rejected and 15 is accepted. Offset 20 is accepted only while the node is still open, such
      // as an unclosed block where the cursor sits after the last token.
      if (span.start() >= offset || offset >= span.end() && !openAtEnd(analysis, node)) return;
    }
    final Scope scope = analysis.model.scopeOf(node).orElse(null);
    if (scope != null) best[0] = scope;
    for (final AstNode child : node.children()) descend(analysis, child, offset, best);
  }

  /**
   * Whether {@code node} is still open at the end of its span: a compound statement whose braces
   * do not balance within the span, or a node whose last child ending at the same offset is open.
   */
  private static boolean openAtEnd(final FileAnalysis analysis, final AstNode node) {
    final Span span = node.span();
    if (node instanceof CompoundStatement) {
      final List<Token> tokens = analysis.rawTokens;
      var braceDepth = 0;
      // Only tokens that start inside the span are counted. A positive depth means more opening
      // braces than closing ones.
      for (var i = firstTokenAtOrAfter(tokens, span.start()); i < tokens.size(); i++) {
        final Token token = tokens.get(i);
        if (token.span().start() >= span.end()) break;
        if (token.is(Punctuator.LEFT_BRACE)) braceDepth++;
        else if (token.is(Punctuator.RIGHT_BRACE)) braceDepth--;
      }
      return braceDepth > 0;
    }
    for (final AstNode child : node.children()) {
      final Span childSpan = child.span();
      if (!childSpan.isNone()
          && childSpan.sourceId() == span.sourceId()
          && childSpan.end() == span.end()) return openAtEnd(analysis, child);
    }
    return false;
  }

  private static int firstTokenAtOrAfter(final List<Token> tokens, final int offset) {
    int low = 0;
    int high = tokens.size();
    while (low < high) {
      // The unsigned shift keeps the midpoint correct even if low + high overflows. The search
      // assumes tokens are sorted by start. It returns tokens.size() when every token starts
      // before the offset.
      final int mid = (low + high) >>> 1;
      if (tokens.get(mid).span().start() < offset) low = mid + 1;
      else high = mid;
    }
    return low;
  }

  /** The innermost node of {@code type} on {@code path}, or {@code null}. */
  static <T extends AstNode> @Nullable T nearest(final List<AstNode> path, final Class<T> type) {
    // Scanning from the end makes the innermost match win.
    for (var i = path.size() - 1; i >= 0; i--) {
      final AstNode node = path.get(i);
      if (type.isInstance(node)) return type.cast(node);
    }
    return null;
  }
}
