package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.Attribute;
import telretra.lang.ast.AttributeArgumentClause;
import telretra.lang.ast.AttributeSpecifier;
import telretra.lang.ast.Identifier;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;

/**
 * Parses C23 attribute specifiers.
 *
 * <p>An attribute specifier is double-bracketed, and several may follow one another.
 */
final class AttributeParser {
    private final ParserContext context;
    private final TokenCursor cursor;

    AttributeParser(ParserContext context) {
        this.context = context;
        this.cursor = context.cursor;
    }

    /**
     * Whether an attribute specifier begins the token {@code offset} tokens ahead: a pair of left brackets.
     *
     * <p>A single bracket is not enough, since it may start an array suffix instead.
     */
    boolean startsAttributeSpecifier(int offset) {
        return cursor.peek(offset).is(Punctuator.LEFT_BRACKET) && cursor.peek(offset + 1).is(Punctuator.LEFT_BRACKET);
    }

    /** Whether an attribute specifier begins at the current token. */
    boolean atAttributeSpecifier() {
        return startsAttributeSpecifier(0);
    }

    /**
     * Returns the offset just past an attribute specifier that begins at {@code offset}.
     *
     * <p>If the closing brackets are missing, the offset of the end of the input is returned. The cursor does not move.
     */
    int skipAttributeSpecifier(int offset) {
        // Scanning starts past the two opening brackets, and the first adjacent pair of right
        // brackets ends the specifier. For example, with `[[x]]` at offsets 3 to 7, the pair is
        // found at 6 and 8 is returned.
        var end = offset + 2;
        while (!cursor.peek(end).isEndOfFile()) {
            if (cursor.peek(end).is(Punctuator.RIGHT_BRACKET) && cursor.peek(end + 1).is(Punctuator.RIGHT_BRACKET)) {
                return end + 2;
            }
            end++;
        }
        // Without closing brackets this is the offset of the end-of-file token.
        return end;
    }

    /** Parses zero or more consecutive attribute specifiers. */
    List<AttributeSpecifier> parseSequence() {
        List<AttributeSpecifier> specifiers = new ArrayList<>();
        while (atAttributeSpecifier()) {
            specifiers.add(parseSpecifier());
        }
        return specifiers;
    }

    AttributeSpecifier parseSpecifier() {
        // The caller must already have checked atAttributeSpecifier, because these two advances
        // take the opening brackets unseen.
        var start = cursor.advance().span();
        cursor.advance();
        List<Attribute> attributes = new ArrayList<>();
        try {
            while (!atClosingBrackets()) {
                // A leading, repeated or trailing comma is consumed and adds no attribute, so
                // `[[,a,,b,]]` yields two attributes.
                if (cursor.accept(Punctuator.COMMA)) {
                    continue; // C23 permits an empty attribute here
                }
                attributes.add(parseAttribute());
                // a comma separates attributes; omitting it before the closing brackets ends the list too
                if (!cursor.at(Punctuator.COMMA) && !atClosingBrackets()) {
                    context.reportExpected("]]", cursor.peek());
                    throw context.abort();
                }
            }
        } catch (ParseAbort abort) {
            // Recovery also stops at `;`, `{` or `}`, so a specifier that never closes cannot
            // consume the declaration or body after it.
            skipToClosingBrackets();
        }
        // The closing brackets are consumed only if recovery actually reached them; otherwise the
        // specifier ends where recovery stopped and keeps the attributes parsed before the error.
        if (atClosingBrackets()) {
            cursor.advance();
            cursor.advance();
        }
        return new AttributeSpecifier(cursor.spanFrom(start), attributes);
    }

    private void skipToClosingBrackets() {
        while (!cursor.atEndOfFile()
                && !atClosingBrackets()
                && !cursor.at(Punctuator.SEMICOLON)
                && !cursor.at(Punctuator.LEFT_BRACE)
                && !cursor.at(Punctuator.RIGHT_BRACE)) {
            cursor.advance();
        }
    }

    private boolean atClosingBrackets() {
        return cursor.at(Punctuator.RIGHT_BRACKET) && cursor.peek(1).is(Punctuator.RIGHT_BRACKET);
    }

    private Attribute parseAttribute() {
        var first = expectAttributeToken();
        Identifier prefix = null;
        var name = first;
        // The `prefix::name` form moves the first token into the prefix, and the name must follow
        // the `::`.
        if (cursor.accept(Punctuator.COLON_COLON)) {
            prefix = first;
            name = expectAttributeToken();
        }

        AttributeArgumentClause arguments = null;
        if (cursor.at(Punctuator.LEFT_PAREN)) {
            arguments = parseArgumentClause();
        }
        return new Attribute(cursor.spanFrom(first.span()), prefix, name, arguments);
    }

    /** An attribute token may be spelled as a keyword, so accept both identifiers and keywords. */
    private Identifier expectAttributeToken() {
        Token token = cursor.peek();
        if (token.kind() != TokenKind.IDENTIFIER && token.kind() != TokenKind.KEYWORD) {
            context.reportExpectedIdentifier(token, Phrase.ATTRIBUTE);
            throw context.abort();
        }
        cursor.advance();
        return new Identifier(token.span(), token.text());
    }

    private AttributeArgumentClause parseArgumentClause() {
        var start = cursor.advance().span(); // the opening parenthesis
        List<Token> tokens = new ArrayList<>();
        // Any opening bracket kind raises the depth and any closing kind lowers it, without
        // matching kinds, so only a parenthesis at depth zero ends the clause.
        var depth = 0; // balances the brackets an argument itself contains
        while (true) {
            Token token = cursor.peek();
            // An unclosed clause aborts, and parseSpecifier catches the abort and recovers.
            if (token.isEndOfFile()) {
                context.reportExpected(Punctuator.RIGHT_PAREN.spelling(), token);
                throw context.abort();
            }
            @Nullable Punctuator punctuator = token.asPunctuator().orElse(null);
            if (punctuator == Punctuator.RIGHT_PAREN && depth == 0) {
                cursor.advance();
                return new AttributeArgumentClause(cursor.spanFrom(start), tokens);
            }
            if (punctuator == Punctuator.LEFT_PAREN
                    || punctuator == Punctuator.LEFT_BRACKET
                    || punctuator == Punctuator.LEFT_BRACE) {
                depth++;
            } else if (punctuator == Punctuator.RIGHT_PAREN
                    || punctuator == Punctuator.RIGHT_BRACKET
                    || punctuator == Punctuator.RIGHT_BRACE) {
                // Clamped at zero, so a stray closing bracket in an argument cannot push the depth
                // negative and hide the final parenthesis.
                depth = Math.max(0, depth - 1);
            }
            // Argument tokens are stored raw, excluding the enclosing parentheses.
            tokens.add(cursor.advance());
        }
    }
}
