package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.ast.Attribute;
import telretra.lang.ast.AttributeDeclaration;
import telretra.lang.ast.AttributeSpecifier;
import telretra.lang.ast.BlockItem;
import telretra.lang.ast.BreakStatement;
import telretra.lang.ast.CaseLabel;
import telretra.lang.ast.CompoundStatement;
import telretra.lang.ast.ContinueStatement;
import telretra.lang.ast.Declaration;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.ast.DoStatement;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionStatement;
import telretra.lang.ast.ForStatement;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.IfStatement;
import telretra.lang.ast.Label;
import telretra.lang.ast.LabeledStatement;
import telretra.lang.ast.ReturnStatement;
import telretra.lang.ast.Statement;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.UnlabeledStatement;
import telretra.lang.ast.WhileStatement;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/**
 * Parses C statements and compound-statement blocks: the block-item loop with its
 * declaration-versus-statement disambiguation, labels, and every control-flow statement form.
 *
 * <p>Declarations inside blocks and {@code for} headers are handed to the declaration parser, and
 * every controlling expression and operand to the expression parser.
 */
final class StatementParser {
  private final ParserContext context;
  private final TokenCursor cursor;

  StatementParser(ParserContext context) {
    this.context = context;
    this.cursor = context.cursor;
  }

  /**
   * Parses one statement: an optional leading attribute sequence, an optional label prefix, and the
   * unlabeled statement they introduce.
   */
  Statement parseStatement() {
    // Every statement, labels included, costs one level of nesting, so "a: b: c: ;" uses four. The
    // finally block restores the count even when the statement aborts.
    context.enterNesting();
    try {
      List<AttributeSpecifier> attributes = context.attributes.parseSequence();
      if (atLabel()) {
        Label label = parseLabel(attributes);
        Statement statement = parseStatement();
        return new LabeledStatement(Spans.join(label.span(), statement.span()), label, statement);
      }
      return parseUnlabeledStatement(attributes);
    } finally {
      context.exitNesting();
    }
  }

  /** Whether the cursor is at a label: a {@code case}, a {@code default}, or {@code identifier :}. */
  private boolean atLabel() {
    Token token = cursor.peek();
    return token.is(Keyword.CASE)
        || token.is(Keyword.DEFAULT)
        || (token.kind() == TokenKind.IDENTIFIER && cursor.peek(1).is(Punctuator.COLON));
  }

  /**
   * Parses one label, beginning with its optional leading attribute sequence. A range
   * {@code case a ... b:} is reported and its upper bound is parsed and discarded.
   */
  private Label parseLabel(List<AttributeSpecifier> attributes) {
    Token token = cursor.peek();
    Span start = attributes.isEmpty() ? token.span() : RuntimeCompat.getFirst(attributes).span();
    if (cursor.accept(Keyword.CASE)) {
      Expression value = context.expressions.parseConstantExpression();
      // The range is reported at the '...', and its upper bound is parsed only to move past it.
      // The label keeps the lower value alone.
      if (cursor.at(Punctuator.ELLIPSIS)) {
        context.reportUnexpected(cursor.advance(), Phrase.CASE_LABEL);
        context.expressions.parseConstantExpression();
      }
      context.expect(Punctuator.COLON);
      return new CaseLabel(cursor.spanFrom(start), attributes, value);
    }
    if (cursor.accept(Keyword.DEFAULT)) {
      context.expect(Punctuator.COLON);
      return new DefaultLabel(cursor.spanFrom(start), attributes);
    }
    Identifier name = context.expectIdentifier(Phrase.LABEL);
    context.expect(Punctuator.COLON);
    return new IdentifierLabel(cursor.spanFrom(start), attributes, name);
  }

  /*
   * Dispatches on the first token: a block, an empty statement, a statement keyword, or otherwise an
   * expression statement. A declaration is rejected here, where only a statement is allowed.
   */
  private UnlabeledStatement parseUnlabeledStatement(List<AttributeSpecifier> attributes) {
    Token token = cursor.peek();
    Span start = attributes.isEmpty() ? token.span() : RuntimeCompat.getFirst(attributes).span();
    if (token.is(Punctuator.LEFT_BRACE)) {
      return parseCompoundStatement(attributes);
    }
    if (token.is(Punctuator.SEMICOLON)) {
      // Attributes before a ';' are rejected where a statement is required. In a block,
      // parseBlockItem has already taken this form as an attribute declaration.
      if (!attributes.isEmpty()) {
        context.reportExpectedExpression(token);
        throw context.abort();
      }
      cursor.advance();
      return new ExpressionStatement(token.span(), List.of(), null);
    }
    @Nullable Keyword keyword = token.asKeyword().orElse(null);
    if (keyword != null) {
      switch (keyword) {
        case IF:
          return parseIfStatement(attributes, start);
        case SWITCH:
          return parseSwitchStatement(attributes, start);
        case WHILE:
          return parseWhileStatement(attributes, start);
        case DO:
          return parseDoStatement(attributes, start);
        case FOR:
          return parseForStatement(attributes, start);
        case GOTO:
          {
            cursor.advance();
            Identifier label = context.expectIdentifier(Phrase.GOTO_STATEMENT);
            // On recovery, expectSemicolon returns the span of the token before the missing ';'.
            Span end = context.expectSemicolon();
            return new GotoStatement(Spans.join(start, end), attributes, label);
          }
        case CONTINUE:
          {
            cursor.advance();
            Span end = context.expectSemicolon();
            return new ContinueStatement(Spans.join(start, end), attributes);
          }
        case BREAK:
          {
            cursor.advance();
            Span end = context.expectSemicolon();
            return new BreakStatement(Spans.join(start, end), attributes);
          }
        case RETURN:
          {
            cursor.advance();
            Expression value =
                cursor.at(Punctuator.SEMICOLON) ? null : context.expressions.parseExpression();
            Span end = context.expectSemicolon();
            return new ReturnStatement(Spans.join(start, end), attributes, value);
          }
        // An else reaches here only when no if statement has consumed it.
        case ELSE:
          context.reportUnexpected(token, Phrase.STATEMENT);
          throw context.abort();
        default:
          break;
      }
    }
    // A declaration cannot stand where only a statement is allowed.
    if (context.declarations.startsDeclaration()) {
      context.reportUnexpected(token, Phrase.STATEMENT);
      throw context.abort();
    }
    Expression expression = context.expressions.parseExpression();
    Span end = context.expectSemicolon();
    return new ExpressionStatement(Spans.join(start, end), attributes, expression);
  }

  /**
   * Parses a brace-enclosed compound statement. Block items are parsed until the matching closing
   * brace. A malformed item aborts up to the semicolon or brace and the loop resumes.
   */
  CompoundStatement parseCompoundStatement(List<AttributeSpecifier> attributes) {
    Token open = cursor.peek();
    Span start = attributes.isEmpty() ? open.span() : RuntimeCompat.getFirst(attributes).span();
    // The '{' is expected before nesting and scope are entered, so a missing brace aborts with
    // neither changed.
    context.expect(Punctuator.LEFT_BRACE);
    context.enterNesting();
    // Each block gets its own typedef scope. The pop in the finally block keeps an abort from
    // leaving the scope unbalanced.
    context.typedefs.push();
    List<BlockItem> items = new ArrayList<>();
    boolean pendingFallthrough = false;
    try {
      while (!cursor.at(Punctuator.RIGHT_BRACE) && !cursor.atEndOfFile()) {
        // If an item neither consumed a token nor was skipped, one token is consumed below so the
        // loop always progresses.
        int before = cursor.position();
        Token first = cursor.peek();
        int count = items.size();
        try {
          parseBlockItem(items);
        } catch (ParseAbort abort) {
          context.synchronizeToSemicolonOrBrace();
          // The item after the attribute is unknown once parsing aborts, so the pending
          // fallthrough is dropped.
          pendingFallthrough = false;
        }
        if (items.size() > count) {
          BlockItem added = RuntimeCompat.getLast(items);
          if (pendingFallthrough
              && !(added instanceof CaseLabel)
              && !(added instanceof DefaultLabel)) {
            // A fallthrough attribute must be followed by a case or default label.
            context.reportExpected(Keyword.CASE.spelling(), first);
          }
          // Only a fallthrough attribute declaration sets the flag, and any other added item
          // clears it. For example, "[[fallthrough]]; case 2:" is accepted, while
          // "[[fallthrough]]; x++;" is reported at x.
          pendingFallthrough = added instanceof AttributeDeclaration d && isFallthrough(d);
        }
        if (cursor.position() == before) {
          cursor.advance();
        }
      }
    } finally {
      context.typedefs.pop();
      context.exitNesting();
    }
    // A fallthrough that is the last item of the block is reported at the closing brace.
    if (pendingFallthrough) {
      context.reportExpected(Keyword.CASE.spelling(), cursor.peek());
    }
    // The loop stopped at '}' or at the end of file, so this branch means the end of file.
    if (!cursor.accept(Punctuator.RIGHT_BRACE)) {
      // The file ended before the block was closed.
      context.reportExpected(Punctuator.RIGHT_BRACE.spelling(), cursor.peek());
    }
    return new CompoundStatement(cursor.spanFrom(start), attributes, items);
  }

  /** Whether a block-item attribute declaration is a bare {@code [[fallthrough]]} / {@code __fallthrough__}. */
  private static boolean isFallthrough(AttributeDeclaration declaration) {
    for (AttributeSpecifier specifier : declaration.attributes()) {
      for (Attribute attribute : specifier.attributes()) {
        String name = attribute.name().name();
        // A prefixed attribute with one of these names does not count.
        if (attribute.prefix() == null
            && (name.equals("fallthrough") || name.equals("__fallthrough__"))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Parses one block item and appends it to {@code items}: an attribute declaration, a label, a
   * declaration, or a statement. Labels are tested before the declaration check, because an
   * identifier can begin either a declaration or a labeled statement, and the {@code :} tells them
   * apart.
   */
  private void parseBlockItem(List<BlockItem> items) {
    List<AttributeSpecifier> attributes = context.attributes.parseSequence();
    Token token = cursor.peek();
    // Here attributes before a ';' form an attribute declaration. A bare ';' falls through to the
    // empty statement.
    if (token.is(Punctuator.SEMICOLON) && !attributes.isEmpty()) {
      cursor.advance();
      items.add(
          new AttributeDeclaration(
              Spans.join(RuntimeCompat.getFirst(attributes).span(), token.span()),
              attributes));
      return;
    }
    if (atLabel()) {
      items.add(parseLabel(attributes));
      return;
    }
    if (context.declarations.startsDeclaration() || atUnknownTypeDeclaration()) {
      items.add(context.declarations.parseDeclaration(attributes));
      return;
    }
    items.add(parseUnlabeledStatement(attributes));
  }

  /**
   * Whether the cursor is at an identifier that looks like an unknown type name beginning a
   * declaration.
   */
  private boolean atUnknownTypeDeclaration() {
    return cursor.atIdentifier()
        && context.declarations.looksLikeUnknownTypeName(0, false);
  }

  /** Parses a parenthesised controlling expression ({@code if/switch/while/do}). */
  private Expression parseParenthesizedCondition() {
    context.expect(Punctuator.LEFT_PAREN);
    Expression condition = context.expressions.parseExpression();
    context.expectClosing(Punctuator.RIGHT_PAREN);
    return condition;
  }

  /** Parses an {@code if}/{@code else} statement; the cursor is at {@code if}. */
  private IfStatement parseIfStatement(List<AttributeSpecifier> attributes, Span start) {
    cursor.advance();
    Expression condition = parseParenthesizedCondition();
    Statement thenBranch = parseStatement();
    // The innermost if accepts an else first, so an else binds to the nearest if.
    Statement elseBranch = cursor.accept(Keyword.ELSE) ? parseStatement() : null;
    return new IfStatement(cursor.spanFrom(start), attributes, condition, thenBranch, elseBranch);
  }

  /** Parses a {@code switch} statement; the cursor is at {@code switch}. */
  private SwitchStatement parseSwitchStatement(List<AttributeSpecifier> attributes, Span start) {
    cursor.advance();
    Expression controlling = parseParenthesizedCondition();
    Statement body = parseStatement();
    return new SwitchStatement(cursor.spanFrom(start), attributes, controlling, body);
  }

  /** Parses a {@code while} statement; the cursor is at {@code while}. */
  private WhileStatement parseWhileStatement(List<AttributeSpecifier> attributes, Span start) {
    cursor.advance();
    Expression condition = parseParenthesizedCondition();
    Statement body = parseStatement();
    return new WhileStatement(cursor.spanFrom(start), attributes, condition, body);
  }

  /** Parses a {@code do}/{@code while} statement; the cursor is at {@code do}. */
  private DoStatement parseDoStatement(List<AttributeSpecifier> attributes, Span start) {
    cursor.advance();
    Statement body = parseStatement();
    // A missing while aborts the whole statement, and its parsed body is discarded.
    if (!cursor.accept(Keyword.WHILE)) {
      context.reportExpected(Keyword.WHILE.spelling(), cursor.peek());
      throw context.abort();
    }
    Expression condition = parseParenthesizedCondition();
    Span end = context.expectSemicolon();
    return new DoStatement(Spans.join(start, end), attributes, body, condition);
  }

  /**
   * Parses a {@code for} statement; the cursor is at {@code for}. The init clause is either a
   * declaration, which may carry a leading attribute sequence, or an expression.
   *
   * <p>A scope is opened around the header and the body, so a name declared in the init clause is
   * visible in the condition, step and body and no further.
   */
  private ForStatement parseForStatement(List<AttributeSpecifier> attributes, Span start) {
    cursor.advance();
    context.expect(Punctuator.LEFT_PAREN);
    // The scope is pushed after the '(', so names declared in the header are scoped with the body.
    context.typedefs.push();
    try {
      ForHeader header = parseForHeader();
      Statement body = parseStatement();
      return new ForStatement(
          cursor.spanFrom(start),
          attributes,
          header.initDeclaration(),
          header.initExpression(),
          header.condition(),
          header.step(),
          body);
    } finally {
      context.typedefs.pop();
    }
  }

  /** The parsed clauses of a {@code for} header; an absent clause is null. */
  private record ForHeader(
      @Nullable Declaration initDeclaration,
      @Nullable Expression initExpression,
      @Nullable Expression condition,
      @Nullable Expression step) {}

  /**
   * Parses the clauses of a {@code for} header after its {@code (}, through its closing {@code )}.
   * On an abort the rest of the header is skipped before the abort is rethrown.
   */
  private ForHeader parseForHeader() {
    // headerStart is just after the '(' and is where the skip rebuilds its grouping count.
    int headerStart = cursor.position();
    try {
      Declaration initDeclaration = null;
      Expression initExpression = null;
      Token clauseStart = cursor.peek();
      // An attribute sequence may precede a declaration in the init clause.
      List<AttributeSpecifier> clauseAttributes = context.attributes.parseSequence();
      if (context.declarations.startsDeclaration() || atUnknownTypeDeclaration()) {
        initDeclaration = context.declarations.parseDeclaration(clauseAttributes);
      } else {
        if (!clauseAttributes.isEmpty()) {
          // Attributes not followed by a declaration must stand alone before the `;`, as an
          // attribute declaration.
          Token token = cursor.peek();
          if (!token.is(Punctuator.SEMICOLON)) {
            // The diagnostic is placed at the first attribute, not at the token that follows them.
            context.reportExpectedExpression(clauseStart);
            throw context.abort();
          }
          cursor.advance();
          initDeclaration =
              new AttributeDeclaration(
                  Spans.join(RuntimeCompat.getFirst(clauseAttributes).span(), token.span()),
                  clauseAttributes);
        } else {
          if (!cursor.at(Punctuator.SEMICOLON)) {
            initExpression = context.expressions.parseExpression();
          }
          context.expect(Punctuator.SEMICOLON);
        }
      }
      // In "for (;;)" the init, condition and step are all null.
      Expression condition =
          cursor.at(Punctuator.SEMICOLON) ? null : context.expressions.parseExpression();
      context.expect(Punctuator.SEMICOLON);
      Expression step =
          cursor.at(Punctuator.RIGHT_PAREN) ? null : context.expressions.parseExpression();
      // If a '{' appears where the ')' should be, the header ends without aborting and the body is
      // still parsed.
      context.expectClosing(Punctuator.RIGHT_PAREN);
      return new ForHeader(initDeclaration, initExpression, condition, step);
    } catch (ParseAbort abort) {
      // Skip to the header's closing `)` so the body is not mistaken for part of the header.
      context.skipRestOfParenthesizedHeader(headerStart);
      // After skipping, the abort is rethrown, so the enclosing block still synchronizes. The
      // typedef pop in parseForStatement still runs.
      throw abort;
    }
  }
}
