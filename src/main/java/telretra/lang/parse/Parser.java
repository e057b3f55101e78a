package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.AttributeDeclaration;
import telretra.lang.ast.Declaration;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.Statement;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.ast.TypeName;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/**
 * Parses a translation unit, statement, declaration, type name, or expression into matching AST nodes.
 *
 * <p>This class holds the entry points; the grammar lives in the routine families it delegates to.
 */
public final class Parser {
    private final ParserContext context;

    public Parser(List<Token> tokens, DiagnosticSink sink) {
        // Each parser built this way gets its own new typedef scope.
        this(tokens, sink, new TypedefScope());
    }

    public Parser(List<Token> tokens, DiagnosticSink sink, TypedefScope typedefs) {
        this.context = new ParserContext(tokens, sink, typedefs);
    }

    /** The typedef scope, which callers may seed before parsing. */
    public TypedefScope typedefScope() {
        return context.typedefs;
    }

    /** Whether the parser has reached the end of the input. */
    public boolean atEndOfFile() {
        return context.cursor.atEndOfFile();
    }

    /**
     * Parses external declarations until the end of the input. After an error it resynchronizes and goes on, so later
     * declarations are still parsed.
     */
    public TranslationUnit parseTranslationUnit() {
        var cursor = context.cursor;
        List<ExternalDeclaration> items = new ArrayList<>();
        while (!cursor.atEndOfFile()) {
            // The position is taken before the attempt so that both the recovery below and the
            // progress check can compare against it.
            var before = cursor.position(); // check for progress, parseExternalDeclaration may throw
            try {
                items.add(parseExternalDeclaration());
            } catch (ParseAbort abort) {
                // Recovery starts from wherever the abort left the cursor.
                synchronizeAtFileScope(before);
            }
            if (cursor.position() == before) {
                // This guarantees the loop ends even when neither parsing nor recovery consumed a
                // token.
                cursor.advance(); // every pass must consume a token
            }
        }
        // An empty unit keeps Span.NONE, and otherwise the span covers the first to the last
        // declaration.
        var span = Span.NONE;
        for (var item : items) {
            span = Spans.join(span, item.span());
        }
        return new TranslationUnit(span, items);
    }

    private ExternalDeclaration parseExternalDeclaration() {
        var cursor = context.cursor;
        var attributes = context.attributes.parseSequence();

        // A `;` after attributes is an attribute declaration; a bare `;` at file scope is an error.
        var token = cursor.peek();
        if (token.is(Punctuator.SEMICOLON)) {
            if (!attributes.isEmpty()) {
                cursor.advance();
                return new AttributeDeclaration(
                        Spans.join(RuntimeCompat.getFirst(attributes).span(), token.span()), attributes);
            }
            context.reportUnexpected(token, Phrase.EXTERNAL_DECLARATION);
            throw context.abort();
        }
        // An identifier is passed on even when startsDeclaration rejects it, so a declaration
        // starting with an unrecognised name still reaches the declaration parser.
        if (!context.declarations.startsDeclaration() && token.kind() != TokenKind.IDENTIFIER) {
            context.reportUnexpected(token, Phrase.EXTERNAL_DECLARATION);
            throw context.abort();
        }
        return context.declarations.parseExternalDeclaration(attributes);
    }

    /**
     * Skips to the next point where parsing at file scope can resume.
     *
     * <pre>
     * set depth to 0
     * set parens/brackets/braces to zero-depth state
     *
     * while not at end of input
     *     if depth = 0:
     *         if lookahead is ";": skip ";" and return
     *         if cursor has advanced and parens/brackets/braces are all zero
     *            and lookahead starts a declaration or an attribute specifier: return
     *
     *     if lookahead is "{": increment depth
     *     else if lookahead is "}":
     *         decrement depth
     *         if depth = 0: skip "}" and return
     *     update paren counters
     *     skip one token
     * </pre>
     */
    private void synchronizeAtFileScope(int start) {
        var cursor = context.cursor;
        var depth = 0;
        var parentheses = new ParserContext.ParenthesisDepth();
        while (!cursor.atEndOfFile()) {
            var token = cursor.peek();
            // Stopping happens only outside braces, so a `;` inside a skipped body does not end
            // recovery.
            if (depth == 0) {
                if (token.is(Punctuator.SEMICOLON)) {
                    cursor.advance(); // skip
                    return;
                }
                // Requiring movement past start stops recovery from resuming at the token where
                // the failed declaration began. Requiring balanced parentheses stops a type
                // keyword inside a parameter list from being taken as a new declaration.
                if (cursor.position() > start
                        && parentheses.isZero()
                        && (context.declarations.startsDeclaration() || context.attributes.atAttributeSpecifier())) {
                    return; // cursor at a fresh declaration
                }
            }
            if (token.is(Punctuator.LEFT_BRACE)) {
                depth++;
            } else if (token.is(Punctuator.RIGHT_BRACE)) {
                // A stray `}` at depth zero leaves the depth at 0 (max(0, -1)), so it is consumed
                // and recovery ends.
                depth = Math.max(0, depth - 1);
                if (depth == 0) {
                    cursor.advance();
                    return;
                }
            }
            parentheses.update(token);
            cursor.advance();
        }
    }

    /** Parses the tokens as a single expression, returning {@code null} if parsing aborts. */
    public @Nullable Expression parseExpression() {
        return parseWhole(context.expressions::parseExpression);
    }

    /** Parses the tokens as a single statement, returning {@code null} if parsing aborts. */
    public @Nullable Statement parseStatement() {
        return parseWhole(context.statements::parseStatement);
    }

    public @Nullable Declaration parseDeclaration() {
        return parseWhole(() -> {
            var attributes = context.attributes.parseSequence();
            var token = context.cursor.peek();
            // A lone `;` without attributes is left to parseDeclaration.
            if (token.is(Punctuator.SEMICOLON) && !attributes.isEmpty()) {
                context.cursor.advance();
                return new AttributeDeclaration(
                        Spans.join(RuntimeCompat.getFirst(attributes).span(), token.span()), attributes);
            }
            return context.declarations.parseDeclaration(attributes);
        });
    }

    public @Nullable TypeName parseTypeName() {
        return parseWhole(context.declarations::parseTypeName);
    }

    /** Runs {@code production}, yielding {@code null} if it aborts; tokens left over afterwards are reported. */
    private <T extends AstNode> @Nullable T parseWhole(Supplier<T> production) {
        T result;
        try {
            result = production.get();
        } catch (ParseAbort abort) {
            // The abort yields null, and no leftover-token report is made in that case.
            return null;
        }
        // Leftover tokens are reported, but the parsed node is still returned.
        if (!context.cursor.atEndOfFile()) {
            context.reportUnexpected(context.cursor.peek(), Phrase.END_OF_INPUT);
        }
        return result;
    }
}
