/*
 * Parses C expressions by recursive descent, one routine per precedence level: comma, assignment,
 * conditional, then binary operators by precedence climbing, then cast, unary, postfix and
 * primary, each calling the next tighter level. All routines read and consume the one token cursor
 * taken from the shared parser context. They ask the declaration parser for type names,
 * storage-class specifiers and braced initializers. Nested productions are wrapped in the
 * context's enter/exit nesting calls. On a syntax error a routine reports through the context and
 * then throws the abort the context returns, so the caller's recovery decides where parsing
 * resumes.
 */
package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AlignofExpression;
import telretra.lang.ast.AssignmentExpression;
import telretra.lang.ast.AssignmentOperator;
import telretra.lang.ast.BinaryExpression;
import telretra.lang.ast.BinaryOperator;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.CastExpression;
import telretra.lang.ast.CharacterConstant;
import telretra.lang.ast.CommaExpression;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.ConditionalExpression;
import telretra.lang.ast.Expression;
import telretra.lang.ast.FloatingConstant;
import telretra.lang.ast.GenericAssociation;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IncrementOperator;
import telretra.lang.ast.IntegerConstant;
import telretra.lang.ast.MemberAccessOperator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PredefinedConstant;
import telretra.lang.ast.PredefinedConstantKind;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.SizeofTypeExpression;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.SubscriptExpression;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.UnaryExpression;
import telretra.lang.ast.UnaryOperator;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/**
 * Parses C expressions.
 *
 * <p>Binary operators are parsed by precedence climbing; the other levels each have a routine of their own.
 */
final class ExpressionParser {
    /**
     * Shared with the sibling parsers; the cursor field caches the context's cursor, so both
     * always refer to the same token position.
     */
    private final ParserContext context;
    private final TokenCursor cursor;

    ExpressionParser(ParserContext context) {
        this.context = context;
        this.cursor = context.cursor;
    }

    /**
     * Comma is left-associative: a, b, c builds ((a, b), c), and each operand is an assignment
     * expression.
     */
    Expression parseExpression() {
        var left = parseAssignmentExpression();
        while (cursor.accept(Punctuator.COMMA)) {
            var right = parseAssignmentExpression();
            left = new CommaExpression(Spans.join(left.span(), right.span()), left, right);
        }
        return left;
    }

    Expression parseAssignmentExpression() {
        // The target is parsed as a whole conditional expression before any operator is seen, so
        // whether it may be assigned to is not checked here.
        var target = parseConditionalExpression();
        @Nullable AssignmentOperator operator =
                cursor.peek().asPunctuator().flatMap(AssignmentOperator::of).orElse(null);
        if (operator == null) {
            return target; // a plain conditional expression
        }
        cursor.advance();
        // Assignment is right-associative: its right side is itself an assignment.
        var value = parseNested(this::parseAssignmentExpression);
        return new AssignmentExpression(Spans.join(target.span(), value.span()), target, operator, value);
    }

    /** A constant expression: exactly a conditional expression. */
    Expression parseConstantExpression() {
        return parseConditionalExpression();
    }

    Expression parseConditionalExpression() {
        // The condition takes every binary operator, because parsing starts at the lowest
        // precedence.
        var condition = parseBinaryExpression(BinaryOperator.LOWEST_PRECEDENCE);
        if (!cursor.accept(Punctuator.QUESTION)) {
            return condition;
        }
        // The middle operand is parsed as a full expression between ? and :.
        var thenExpression = parseNested(this::parseExpression);
        context.expect(Punctuator.COLON);
        // This parses the else branch only; the then branch was parsed as a full expression, so a
        // ? b, c : d is accepted.
        var elseExpression = parseNested(this::parseConditionalExpression);
        // The right operand is itself a conditional expression, so a chain nests to that side.
        return new ConditionalExpression(
                Spans.join(condition.span(), elseExpression.span()), condition, thenExpression, elseExpression);
    }

    /**
     * Raises the nesting count around one production. The finally block lowers it again even when
     * an abort propagates, so an error that is recovered from does not leave the count raised.
     */
    private Expression parseNested(Supplier<Expression> production) {
        context.enterNesting();
        try {
            return production.get();
        } finally {
            context.exitNesting();
        }
    }

    /**
     * Precedence climbing, with * binding tighter than -: for a - b * c - d, the call taking b
     * sees * above its minimum and takes c, then stops at the second -, whose precedence is below
     * precedence(-) + 1. The outer loop then builds (a - (b * c)) - d.
     */
    private Expression parseBinaryExpression(int minimumPrecedence) {
        var left = parseCastExpression();
        while (true) {
            @Nullable BinaryOperator operator = cursor.peek().asPunctuator().flatMap(BinaryOperator::of).orElse(null);
            // A token that is not a binary operator, or binds looser than this call allows, is
            // left unconsumed for the caller, such as ?, : or an assignment operator.
            if (operator == null || operator.precedence() < minimumPrecedence) {
                return left;
            }
            cursor.advance();
            // Raising the minimum by one makes an operator of equal precedence stop the recursive
            // call, so operators of one level group leftwards.
            var right = parseBinaryExpression(operator.precedence() + 1); // left-associative
            left = new BinaryExpression(Spans.join(left.span(), right.span()), left, operator, right);
        }
    }

    Expression parseCastExpression() {
        // Every cast level counts as one nesting level, so chains of unary operators and casts,
        // which recurse through here, are counted one by one.
        context.enterNesting();
        try {
            // Offset 1 examines the token after the parenthesis. A parenthesis that does not start
            // a type goes on to the unary routine and is parsed there as a parenthesized
            // expression.
            if (cursor.at(Punctuator.LEFT_PAREN) && startsTypeNameOrCompoundLiteral(1)) {
                return parseCastOrCompoundLiteral();
            }
            return parseUnaryExpression();
        } finally {
            context.exitNesting();
        }
    }

    /** Parses a unary expression one nesting level deeper. */
    private Expression parseNestedUnaryExpression() {
        return parseNested(this::parseUnaryExpression);
    }

    /** Whether the parenthesis at {@code offset - 1} opens a type name or a storage-class compound literal. */
    private boolean startsTypeNameOrCompoundLiteral(int offset) {
        var token = cursor.peek(offset);
        // A storage-class keyword is accepted too, because it can only begin a compound literal
        // such as (static int){0}.
        return context.declarations.startsTypeName(offset)
                || token.asKeyword().flatMap(StorageClass::of).isPresent();
    }

    /** A parenthesized type is a cast, or a compound literal when a brace follows the close parenthesis. */
    private Expression parseCastOrCompoundLiteral() {
        var type = parseParenthesizedType();
        @Nullable Expression literal = parseCompoundLiteralIfBraced(type);
        if (literal != null) {
            return literal;
        }
        // The operand is itself a cast expression, so (long)(int)x nests. A cast with storage
        // classes never gets here, because the compound-literal check aborts on it.
        var operand = parseCastExpression();
        return new CastExpression(Spans.join(type.start(), operand.span()), type.typeName(), operand);
    }

    Expression parseUnaryExpression() {
        var token = cursor.peek();
        @Nullable Punctuator punctuator = token.asPunctuator().orElse(null);
        if (punctuator != null) {
            @Nullable IncrementOperator increment = IncrementOperator.of(punctuator).orElse(null);
            if (increment != null) {
                cursor.advance();
                // Prefix ++ and -- take a unary expression, while the other unary operators take a
                // cast expression as their operand.
                var operand = parseNestedUnaryExpression();
                return new PrefixIncrementExpression(Spans.join(token.span(), operand.span()), increment, operand);
            }
            @Nullable UnaryOperator unary = UnaryOperator.of(punctuator).orElse(null);
            if (unary != null) {
                cursor.advance();
                var operand = parseCastExpression();
                return new UnaryExpression(Spans.join(token.span(), operand.span()), unary, operand);
            }
        }
        if (token.is(Keyword.SIZEOF)) {
            return parseSizeof();
        }
        if (token.is(Keyword.ALIGNOF)) {
            cursor.advance();
            // Alignof accepts only the parenthesized type-name form; no expression operand is
            // parsed.
            context.expect(Punctuator.LEFT_PAREN);
            var typeName = context.declarations.parseTypeName();
            context.expectClosing(Punctuator.RIGHT_PAREN);
            return new AlignofExpression(cursor.spanFrom(token.span()), typeName);
        }
        // Anything else, including an opening parenthesis that did not start a type, is a postfix
        // expression.
        return parsePostfixExpression();
    }

    /** {@code sizeof} applies to a parenthesized type name or a unary expression. */
    private Expression parseSizeof() {
        var start = cursor.advance().span();
        // With sizeof (int){1} the braced literal becomes an expression operand, postfix operators
        // included. With sizeof (int) alone the type form is built, and its span runs through the
        // closing parenthesis.
        if (cursor.at(Punctuator.LEFT_PAREN) && startsTypeNameOrCompoundLiteral(1)) {
            var type = parseParenthesizedType();
            @Nullable Expression literal = parseCompoundLiteralIfBraced(type);
            if (literal != null) {
                return new SizeofExpression(Spans.join(start, literal.span()), literal);
            }
            return new SizeofTypeExpression(cursor.spanFrom(start), type.typeName());
        }
        // Sizeof (x), where x does not start a type, takes this path; the parentheses become a
        // parenthesized primary expression.
        var operand = parseNestedUnaryExpression();
        return new SizeofExpression(Spans.join(start, operand.span()), operand);
    }

    /**
     * Keeps the span of the opening parenthesis, so a cast or literal node starts there and not at
     * the type name.
     */
    private record ParenthesizedType(Span start, List<StorageClassSpecifier> storageClasses, TypeName typeName) {}

    /** A parenthesized type name: {@code ( storage-class-specifier* type-name )}. */
    private ParenthesizedType parseParenthesizedType() {
        var start = cursor.advance().span(); // the opening parenthesis
        var storageClasses = context.declarations.parseStorageClassSpecifiers();
        var typeName = context.declarations.parseTypeName();
        context.expectClosing(Punctuator.RIGHT_PAREN);
        return new ParenthesizedType(start, storageClasses, typeName);
    }

    /** Parses a compound literal with the given parenthesized type, or returns {@code null} if no brace follows. */
    private @Nullable Expression parseCompoundLiteralIfBraced(ParenthesizedType type) {
        if (cursor.at(Punctuator.LEFT_BRACE)) {
            var initializer = context.declarations.parseBracedInitializer();
            // Postfix operators apply to the literal, so (int[]){1, 2}[0] becomes a subscript of
            // the compound literal.
            return parsePostfixOperators(new CompoundLiteral(
                    cursor.spanFrom(type.start()), type.storageClasses(), type.typeName(), initializer));
        }
        // Storage classes are only valid before a compound literal, so without a brace they are an
        // error and parsing aborts.
        if (!type.storageClasses().isEmpty()) {
            context.reportExpected(Punctuator.LEFT_BRACE.spelling(), cursor.peek());
            throw context.abort();
        }
        return null;
    }

    private Expression parsePostfixExpression() {
        return parsePostfixOperators(parsePrimaryExpression());
    }

    /**
     * Postfix operators apply left to right, each wrapping the current node: f(x)[i].m++ is the
     * increment of a member of a subscript of a call.
     */
    private Expression parsePostfixOperators(Expression expression) {
        var current = expression;
        while (true) {
            var token = cursor.peek();
            @Nullable Punctuator punctuator = token.asPunctuator().orElse(null);
            // Keywords, identifiers and constants end the chain, as do punctuators that fall to
            // the default case.
            if (punctuator == null) {
                return current;
            }
            switch (punctuator) {
                case LEFT_BRACKET -> {
                    cursor.advance();
                    // The index is a full expression, so commas inside the brackets form a comma
                    // expression.
                    var index = parseExpression();
                    context.expectClosing(Punctuator.RIGHT_BRACKET);
                    current = new SubscriptExpression(cursor.spanFrom(current.span()), current, index);
                }
                case LEFT_PAREN -> {
                    cursor.advance();
                    List<Expression> arguments = new ArrayList<>();
                    // An immediate ) gives an empty argument list. Otherwise each argument is an
                    // assignment expression, so the commas here separate arguments.
                    if (!cursor.at(Punctuator.RIGHT_PAREN)) {
                        do {
                            arguments.add(parseAssignmentExpression());
                        } while (cursor.accept(Punctuator.COMMA));
                    }
                    context.expectClosing(Punctuator.RIGHT_PAREN);
                    current = new CallExpression(cursor.spanFrom(current.span()), current, arguments);
                }
                case DOT, ARROW -> {
                    cursor.advance();
                    var member = context.expectIdentifier(Phrase.MEMBER_ACCESS);
                    var operator = punctuator == Punctuator.DOT ? MemberAccessOperator.DOT : MemberAccessOperator.ARROW;
                    current = new MemberExpression(Spans.join(current.span(), member.span()), current, operator, member);
                }
                case INCREMENT, DECREMENT -> {
                    cursor.advance();
                    var operator = punctuator == Punctuator.INCREMENT ? IncrementOperator.INCREMENT : IncrementOperator.DECREMENT;
                    // The span ends at the operator token, which was peeked before being consumed.
                    current = new PostfixIncrementExpression(Spans.join(current.span(), token.span()), current, operator);
                }
                default -> {
                    return current;
                }
            }
        }
    }

    private Expression parsePrimaryExpression() {
        var token = cursor.peek();
        // A case block that completes without returning leaves the switch and reaches the error
        // report below. This covers keywords that are neither constants nor _Generic, and
        // punctuators other than (.
        switch (token.kind()) {
            case IDENTIFIER -> {
                cursor.advance();
                return new IdentifierExpression(token.span(), token.text());
            }
            case INTEGER_CONSTANT -> {
                cursor.advance();
                return new IntegerConstant(token.span(), token.text());
            }
            case FLOATING_CONSTANT -> {
                cursor.advance();
                return new FloatingConstant(token.span(), token.text());
            }
            case CHARACTER_CONSTANT -> {
                cursor.advance();
                return new CharacterConstant(token.span(), token.text());
            }
            case STRING_LITERAL -> {
                return parseStringLiteral();
            }
            case KEYWORD -> {
                // A predefined constant, or a generic selection.
                @Nullable PredefinedConstantKind kind =
                        token.asKeyword().flatMap(PredefinedConstantKind::of).orElse(null);
                if (kind != null) {
                    cursor.advance();
                    return new PredefinedConstant(token.span(), kind);
                }
                if (token.is(Keyword.GENERIC)) {
                    return parseGenericSelection();
                }
            }
            case PUNCTUATOR -> {
                if (token.is(Punctuator.LEFT_PAREN)) {
                    cursor.advance();
                    var inner = parseExpression();
                    context.expectClosing(Punctuator.RIGHT_PAREN);
                    // Parentheses are kept as their own node, and its span runs through the
                    // closing parenthesis.
                    return new ParenthesizedExpression(cursor.spanFrom(token.span()), inner);
                }
            }
            default -> {}
        }
        // Reports that an expression was expected at this token, then abandons the production.
        context.reportExpectedExpression(token);
        throw context.abort();
    }

    /** Adjacent string literals form one node that keeps each token as a piece. */
    StringLiteral parseStringLiteral() {
        var start = cursor.peek().span();
        List<String> pieces = new ArrayList<>();
        while (cursor.peek().kind() == TokenKind.STRING_LITERAL) {
            pieces.add(cursor.advance().text());
        }
        return new StringLiteral(cursor.spanFrom(start), pieces);
    }

    private Expression parseGenericSelection() {
        // A controlling expression, a comma and at least one association are required; the
        // do-while parses the first association before looking for commas.
        var start = cursor.advance().span(); // _Generic
        context.expect(Punctuator.LEFT_PAREN);
        var controlling = parseAssignmentExpression();
        context.expect(Punctuator.COMMA);
        List<GenericAssociation> associations = new ArrayList<>();
        do {
            associations.add(parseGenericAssociation());
        } while (cursor.accept(Punctuator.COMMA));
        context.expectClosing(Punctuator.RIGHT_PAREN);
        return new GenericSelection(cursor.spanFrom(start), controlling, associations);
    }

    private GenericAssociation parseGenericAssociation() {
        var start = cursor.peek().span();
        // The null type name marks the default association. Whether more than one default appears
        // is not checked here.
        TypeName typeName = null; // null for a default association
        if (!cursor.accept(Keyword.DEFAULT)) {
            // A token that neither is default nor starts a type name cannot begin an association,
            // so it is reported and parsing aborts.
            if (!context.declarations.startsTypeName(0)) {
                context.reportUnexpected(cursor.peek(), Phrase.GENERIC_ASSOCIATION);
                throw context.abort();
            }
            typeName = context.declarations.parseTypeName();
        }
        context.expect(Punctuator.COLON);
        var result = parseAssignmentExpression();
        return new GenericAssociation(Spans.join(start, result.span()), typeName, result);
    }
}
