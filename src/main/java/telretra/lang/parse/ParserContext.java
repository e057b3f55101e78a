package telretra.lang.parse;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.Identifier;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/**
 * Shared mutable state for one parse: the token stream, the diagnostic sink, the typedef scope, the
 * nesting budget, and fail-fast abort plus token-synchronization. It holds no grammar of its own —
 * each productions family (declarations, statements, expressions, attributes) is a collaborator
 * reaching back here for the stream, diagnostics, and shared helpers. The four families are
 * mutually recursive, so each holds a reference to this single context, which wires the cycle once
 * at construction time.
 */
final class ParserContext {
  final TokenCursor cursor;
  final DiagnosticSink sink;
  final TypedefScope typedefs;
  final AttributeParser attributes;
  final ExpressionParser expressions;
  final DeclarationParser declarations;
  final StatementParser statements;

  /**
   * Whether an end-of-file diagnostic has already been reported. Once the file ends it is reported
   * exactly once and later failures unwind silently.
   */
  private boolean endOfFileReported;

  /** The deepest grammar nesting accepted before the parse is stopped with a diagnostic. */
  static final int MAXIMUM_NESTING = 256;

  private int nesting;

  /**
   * Each collaborator is given this context before the later collaborator fields are assigned. A
   * collaborator's constructor must therefore not reach into a sibling created after it. The
   * cursor, sink and typedef scope are assigned first, so those are already available.
   */
  ParserContext(List<Token> tokens, DiagnosticSink sink, TypedefScope typedefs) {
    this.cursor = new TokenCursor(tokens);
    this.sink = sink;
    this.typedefs = typedefs;
    this.attributes = new AttributeParser(this);
    this.expressions = new ExpressionParser(this);
    this.declarations = new DeclarationParser(this);
    this.statements = new StatementParser(this);
  }

  /** Creates the abort marker. The diagnostic is reported at the point of failure, not here. */
  ParseAbort abort() {
    return new ParseAbort();
  }

  /** Reports that the file ended where the grammar expected {@code expected}, at most once. */
  private void reportEndOfFile(Token token, Object expected) {
    // Once the stream is at its end, every later failure is also at the end of file. Reporting
    // only the first one avoids a cascade of identical diagnostics.
    if (!endOfFileReported) {
      endOfFileReported = true;
      sink.report(
          DiagnosticCode.UNEXPECTED_END_OF_FILE, token.span(), "expected", expected);
    }
  }

  /** Reports a token that cannot begin a construct where one is required. */
  void reportUnexpected(Token token, Phrase context) {
    if (token.isEndOfFile()) {
      reportEndOfFile(token, context);
    } else {
      sink.report(
          DiagnosticCode.UNEXPECTED_TOKEN, token.span(), "token", token.text(), "context", context);
    }
  }

  /**
   * These overloads limit the accepted kinds of expectation to a spelling or a phrase before
   * delegating to the Object version.
   */
  void reportExpected(String expected, Token found) {
    reportExpected((Object) expected, found);
  }

  void reportExpected(Phrase expected, Token found) {
    reportExpected((Object) expected, found);
  }

  /** Reports a token that is not what the grammar expected at this point. */
  private void reportExpected(Object expected, Token found) {
    if (found.isEndOfFile()) {
      reportEndOfFile(found, expected);
      return;
    }
    sink.report(
        DiagnosticCode.EXPECTED_TOKEN, found.span(), "expected", expected, "found", found.text());
  }

  /** Reports a missing expression where one is required. */
  void reportExpectedExpression(Token found) {
    if (found.isEndOfFile()) {
      reportEndOfFile(found, Phrase.EXPRESSION);
      return;
    }
    sink.report(DiagnosticCode.EXPECTED_EXPRESSION, found.span(), "found", found.text());
  }

  /** Reports a missing identifier where one is required. */
  void reportExpectedIdentifier(Token found, Phrase context) {
    if (found.isEndOfFile()) {
      reportEndOfFile(found, Phrase.IDENTIFIER);
      return;
    }
    sink.report(
        DiagnosticCode.EXPECTED_IDENTIFIER,
        found.span(),
        "found",
        found.text(),
        "context",
        context);
  }

  /** Consumes {@code punctuator}, which the grammar requires here, or reports and aborts. */
  Token expect(Punctuator punctuator) {
    if (cursor.at(punctuator)) {
      return cursor.advance();
    }
    // The unexpected token is reported but not consumed, so recovery starts at it.
    reportExpected(punctuator.spelling(), cursor.peek());
    throw abort();
  }

  /** Consumes an identifier, which the grammar requires here, or reports and aborts. */
  Identifier expectIdentifier(Phrase context) {
    Token token = cursor.peek();
    if (token.kind() == TokenKind.IDENTIFIER) {
      cursor.advance();
      return new Identifier(token.span(), token.text());
    }
    reportExpectedIdentifier(token, context);
    throw abort();
  }

  /**
   * Consumes a closing delimiter, or reports a missing one. When the token found instead is a
   * {@code ;}, a brace or the end of the file, nothing is consumed and parsing goes on; otherwise the
   * construct is aborted.
   */
  void expectClosing(Punctuator punctuator) {
    if (cursor.accept(punctuator)) {
      return;
    }
    Token found = cursor.peek();
    reportExpected(punctuator.spelling(), found);
    // From a ';', a brace or the end of file the enclosing construct can resume, so the missing
    // closer is treated as present. Any other token aborts so that it gets skipped.
    if (!found.is(Punctuator.SEMICOLON)
        && !found.is(Punctuator.LEFT_BRACE)
        && !found.is(Punctuator.RIGHT_BRACE)
        && !found.isEndOfFile()) {
      throw abort();
    }
  }

  /**
   * Consumes the {@code ;} that ends a declaration or statement and returns its span. When it is
   * missing, reports it and, where parsing can resume at the token found, returns the span of the
   * token before it; otherwise aborts.
   */
  Span expectSemicolon() {
    if (cursor.at(Punctuator.SEMICOLON)) {
      return cursor.advance().span();
    }
    Token found = cursor.peek();
    reportExpected(Punctuator.SEMICOLON.spelling(), found);
    // A token that starts a line or begins a block item is taken as the start of the next
    // construct. The returned span ends at the previous token so the node does not cover that next
    // token.
    if (found.has(Token.START_OF_LINE)
        || startsBlockItem(found)
        || found.is(Punctuator.RIGHT_BRACE)
        || found.isEndOfFile()) {
      return cursor.previous().span();
    }
    throw abort();
  }

  /** Deepens the grammar nesting, or reports that the input is nested too deeply and stops the parse. */
  void enterNesting() {
    // The check comes before the increment, so 256 levels are accepted and the 257th call aborts.
    // Every call must be paired with exitNesting in a finally block, or the count leaks and later
    // constructs abort too early.
    if (nesting >= MAXIMUM_NESTING) {
      sink.report(DiagnosticCode.NESTING_TOO_DEEP, cursor.peek().span(), "limit", MAXIMUM_NESTING);
      throw abort();
    }
    nesting += 1;
  }

  /** Unwinds one level of grammar nesting. */
  void exitNesting() {
    nesting -= 1;
  }

  /** Reports a construct that is recognized but not supported. */
  void reportUnsupported(Token token, Keyword construct) {
    sink.report(DiagnosticCode.UNSUPPORTED_CONSTRUCT, token.span(), "construct", construct.spelling());
  }

  /**
   * Skips forward to a statement or declaration boundary. Outside any skipped block a {@code ;} is
   * consumed and ends the skip, and an unmatched {@code }} ends it unconsumed; a {@code }} closing a
   * skipped block is consumed and ends it. Once at least one token has been skipped, a token outside
   * parentheses that begins a new block item also ends it.
   */
  void synchronizeToSemicolonOrBrace() {
    // The start position lets the block-item check require progress. Without it, the item that
    // just failed, which may itself begin with such a token, would end the skip before anything
    // was consumed.
    int depth = 0;
    int start = cursor.position();
    ParenthesisDepth parentheses = new ParenthesisDepth();
    while (!cursor.atEndOfFile()) {
      Token token = cursor.peek();
      // Inside a skipped block a ';' or '}' belongs to that block and does not end the skip.
      if (depth == 0) {
        if (token.is(Punctuator.SEMICOLON)) {
          cursor.advance();
          return;
        }
        if (token.is(Punctuator.RIGHT_BRACE)) {
          return;
        }
        // The start of another block item outside parentheses ends the skipped fragment.
        if (cursor.position() > start
            && parentheses.isZero()
            && startsBlockItem(token)) {
          return;
        }
      }
      if (token.is(Punctuator.LEFT_BRACE)) {
        depth += 1;
      } else if (token.is(Punctuator.RIGHT_BRACE)) {
        // A '}' at depth 0 already returned above, so depth is at least 1 before this decrement.
        depth -= 1;
        if (depth == 0) {
          cursor.advance();
          return;
        }
      }
      // The grouping depth is updated after the checks, so the current token's own parenthesis
      // only affects the tokens after it.
      parentheses.update(token);
      cursor.advance();
    }
  }

  /**
   * Skips the remainder of an unparseable parenthesized header, counting the groupings opened since
   * {@code headerStart}. Stops before any brace, or after the {@code )} that closes the header.
   */
  void skipRestOfParenthesizedHeader(int headerStart) {
    // The count is rebuilt from the tokens the failed parse already consumed. For example, after
    // consuming "f ( a" the depth is 1, so the next ')' closes the call and skipping continues to
    // the ')' after it.
    ParenthesisDepth depth = new ParenthesisDepth();
    for (int index = headerStart; index < cursor.position(); index++) {
      depth.update(cursor.tokenAt(index));
    }
    while (!cursor.atEndOfFile()) {
      Token token = cursor.peek();
      // Braces stop the skip unconsumed, so the body or the enclosing block keeps its delimiters.
      if (token.is(Punctuator.LEFT_BRACE) || token.is(Punctuator.RIGHT_BRACE)) {
        return;
      }
      if (token.is(Punctuator.RIGHT_PAREN) && depth.isZero()) {
        cursor.advance();
        return;
      }
      depth.update(token);
      cursor.advance();
    }
  }

  /**
   * Tracks how many parentheses and brackets are still open. A stray closer never drives the count
   * below zero.
   */
  static final class ParenthesisDepth {
    private int depth;

    /** Updates the depth for {@code token}. */
    void update(Token token) {
      if (token.is(Punctuator.LEFT_PAREN) || token.is(Punctuator.LEFT_BRACKET)) {
        depth += 1;
      } else if (token.is(Punctuator.RIGHT_PAREN) || token.is(Punctuator.RIGHT_BRACKET)) {
        // The clamp keeps a stray closer from driving the count negative. A negative count would
        // never read as zero, so every later boundary would be missed.
        depth = Math.max(0, depth - 1);
      }
    }

    /** Returns whether no grouping remains open. */
    boolean isZero() {
      return depth == 0;
    }
  }

  /**
   * Returns whether {@code token} begins a block item: an attribute specifier, a declaration, or a
   * statement or label keyword.
   */
  private boolean startsBlockItem(Token token) {
    // These two checks look at the cursor rather than at token, so callers must pass the token
    // under the cursor.
    if (attributes.atAttributeSpecifier() || declarations.startsDeclaration()) {
      return true;
    }
    return token.asKeyword()
        .map(
            keyword ->
                switch (keyword) {
                  case IF,
                          SWITCH,
                          WHILE,
                          DO,
                          FOR,
                          GOTO,
                          CONTINUE,
                          BREAK,
                          RETURN,
                          CASE,
                          DEFAULT ->
                      true;
                  default -> false;
                })
        .orElse(false);
  }

  /**
   * Skips to the next {@code ,} or {@code ;} outside nested groupings, or to an unmatched
   * {@code closer} or {@code }}, without consuming the stopping token. Nesting is tracked so a comma
   * inside a nested call is not mistaken for the end of the current item.
   */
  void skipToCommaOrCloser(Punctuator closer) {
    int depth = 0;
    while (!cursor.atEndOfFile()) {
      Token token = cursor.peek();
      @Nullable Punctuator punctuator = token.asPunctuator().orElse(null);
      if (punctuator == null) {
        cursor.advance();
        continue;
      }
      switch (punctuator) {
        case LEFT_PAREN, LEFT_BRACKET, LEFT_BRACE -> depth += 1;
        case RIGHT_PAREN, RIGHT_BRACKET, RIGHT_BRACE -> {
          if (depth > 0) {
            depth -= 1;
          } else if (punctuator == closer || punctuator == Punctuator.RIGHT_BRACE) {
            return;
          }
        }
        case COMMA, SEMICOLON -> {
          if (depth == 0) {
            return;
          }
        }
        default -> {}
      }
      cursor.advance();
    }
  }

  /**
   * Consumes the {@code ,} that separates one list element from the next and reports whether another
   * element follows. Returns {@code false} when the list ends, either at {@code closer} or at the end
   * of the file. On a missing comma it reports, skips to the next plausible element boundary, and
   * consumes a following {@code ,} so parsing can continue with the next element.
   */
  boolean continueList(Punctuator closer) {
    if (cursor.accept(Punctuator.COMMA)) {
      return true;
    }
    if (cursor.at(closer) || cursor.atEndOfFile()) {
      return false;
    }
    reportExpected(Punctuator.COMMA.spelling(), cursor.peek());
    skipToCommaOrCloser(closer);
    // After the skip the cursor is at a ',', a ';', closer, a '}' or the end of file, and only a
    // ',' continues the list. For example, in "f(a b, c)" the missing comma is reported at b, the
    // skip stops at the ',', and c is then parsed.
    return cursor.accept(Punctuator.COMMA);
  }
}
