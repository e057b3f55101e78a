package telretra.lang.edit;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.MemberAccessOperator;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;

/**
 * Everything the completers need to know about the token context at an offset, derived once from
 * the raw token stream delivered in the analysis.
 */
final class CursorContext
{
    /** True when the offset lies inside a comment or inside a string/character literal. */
    final boolean inCommentOrLiteral;

    /** The start of the identifier the cursor is inside or touching, or the offset itself. */
    final int prefixStart;

    /** The identifier prefix already written at the cursor. */
    final String prefix;

    /** The last token before the prefix, or null at the very start of the file. */
    final @Nullable Token previous;

    /** The member-access operator and the span of the operand before it, when there is one. */
    final @Nullable MemberAccess memberAccess;

    /** The form of the include operand the cursor is on, when there is one. */
    final @Nullable IncludeOperand include;

    private CursorContext(boolean inCommentOrLiteral, int prefixStart, String prefix,
            @Nullable Token previous, @Nullable MemberAccess memberAccess,
            @Nullable IncludeOperand include)
    {
        this.inCommentOrLiteral = inCommentOrLiteral;
        this.prefixStart = prefixStart;
        this.prefix = prefix;
        this.previous = previous;
        this.memberAccess = memberAccess;
        this.include = include;
    }

    /** A member access: its operator and the span of the object operand before it. */
    record MemberAccess(MemberAccessOperator operator, int objectStart, int objectEnd) {}

    /** The include directive form the cursor's operand is written in. */
    record IncludeOperand(boolean angled) {}

    /// Build the context for an offset in the file's current text.
    static CursorContext at(FileAnalysis analysis, int offset)
    {
        var tokens = analysis.rawTokens;
        var text = analysis.main.text();
        // The touching token is looked up before the include check but only used on the
        // non-include path.
        int touching = indexOfTokenTouching(tokens, offset);

        // an include operand: nothing else applies.
        var include = includeOperand(tokens, text, offset);
        // Inside an open include operand the prefix is the path typed so far, with no previous
        // token, member access or comment state.
        if (include != null)
        {
            // For `#include <sys/io` with the cursor at the end, the walk stops after `<`, so the
            // prefix is `sys/io`.
            int prefixStart = includePrefixStart(text, offset);
            return new CursorContext(false, prefixStart,
                    text.substring(prefixStart, offset), null, null, include);
        }

        // The comment scan decides the comment case; literals are added below from the touching
        // token.
        boolean inside = analysis.comments.contains(offset);
        int prefixStart = offset;
        String prefix = "";
        // This can be the word the cursor ends in, since that word ends at the offset; the word
        // branch below then moves past it.
        int beforePrefix = lastIndexEndingAtOrBefore(tokens, offset);

        if (touching >= 0)
        {
            var t = tokens.get(touching);
            // A pp-number counts as a word, so digits typed at the cursor also form a prefix.
            if (t.kind() == TokenKind.IDENTIFIER || t.kind() == TokenKind.PP_NUMBER)
            {
                if (t.span().start() < offset)
                {
                    // the cursor is inside or at the end of this word: it is the prefix.
                    prefixStart = t.span().start();
                    prefix = text.substring(prefixStart, offset);
                    // The token before the word itself, so `previous` never is the prefix being
                    // completed.
                    beforePrefix = touching - 1;
                }
                // else: the offset is exactly at the word's start — an empty prefix, outside it.
            } else if (isLiteral(t) && insideLiteral(t, offset))
            {
                // At a literal's end this holds only when it is unterminated, per insideLiteral.
                inside = true;
            }
        }

        var previous = beforePrefix >= 0 ? tokens.get(beforePrefix) : null;

        MemberAccess memberAccess = null;
        // Only a `.` or `->` directly before the prefix makes a member access.
        if (previous != null && (previous.is(Punctuator.DOT) || previous.is(Punctuator.ARROW)))
        {
            memberAccess = memberAccess(tokens, beforePrefix);
        }
        return new CursorContext(inside, prefixStart, prefix, previous,
                memberAccess, null);
    }

    /** True when a new statement could begin at the cursor. */
    boolean atStatementStart()
    {
        // The very start of the file counts as a statement start.
        if (previous == null) return true;
        return previous.is(Punctuator.SEMICOLON) || previous.is(Punctuator.LEFT_BRACE)
                || previous.is(Punctuator.RIGHT_BRACE) || previous.is(Punctuator.COLON)
                || previous.is(Punctuator.RIGHT_PAREN); // after `for (...)`, `if (...)`...
    }

    // -- token queries ---------------------------------------------------------------------------

    /** The index of the token whose [start, end] range contains the offset, or -1. */
    private static int indexOfTokenTouching(List<Token> tokens, int offset)
    {
        // A token starting exactly at the offset is never the touching one; the one before it is
        // checked instead.
        int i = lastIndexStartingBefore(tokens, offset);
        if (i < 0) return -1;
        var t = tokens.get(i);
        // The end counts as touching: with a token spanning [4, 7), offset 7 still touches it, so
        // a cursor just past a word is in it.
        return offset <= t.span().end() ? i : -1;
    }

    /** The last index whose token starts strictly before the offset, or -1. */
    private static int lastIndexStartingBefore(List<Token> tokens, int offset)
    {
        // Binary search; the tokens must be in ascending start order.
        int low = 0, high = tokens.size() - 1, result = -1;
        while (low <= high)
        {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            int mid = (low + high) >>> 1;
            if (tokens.get(mid).span().start() < offset)
            {
                result = mid;
                low = mid + 1;
            } else high = mid - 1;
        }
        return result;
    }

    /** The last index whose token ends at or before the offset, or -1. */
    private static int lastIndexEndingAtOrBefore(List<Token> tokens, int offset)
    {
        // Step back over tokens that still extend past the offset.
        int i = lastIndexStartingBefore(tokens, offset);
        while (i >= 0 && tokens.get(i).span().end() > offset) i--;
        return i;
    }

    private static boolean isLiteral(Token t)
    {
        return t.kind() == TokenKind.STRING_LITERAL || t.kind() == TokenKind.CHARACTER_CONSTANT;
    }

    /**
     * Is the offset inside this literal? Any offset before its end is; at its end, only when the
     * literal has no closing delimiter.
     *
     * <p>The cursor sitting exactly after a literal's closing quote is <em>not</em> inside it.
     */
    static boolean insideLiteral(Token literal, int offset)
    {
        // Any offset strictly before the end is inside, whatever the closing delimiter.
        if (offset < literal.span().end()) return true;
        var text = literal.text();
        char quote = literal.kind() == TokenKind.STRING_LITERAL ? '"' : '\'';
        // The quote is searched rather than assumed at index 0, so characters before the opening
        // quote are skipped.
        int open = text.indexOf(quote);
        // `"ab"` (length 4, closing quote) is not inside at its end; a lone `"` (length 1 < 0 + 2)
        // or `"ab` (last char `b`) is.
        return open < 0 || text.length() < open + 2 || text.charAt(text.length() - 1) != quote;
    }

    // -- member access ---------------------------------------------------------------------------

    /**
     * The member-access facts when the token before the prefix is an operator, for operands such
     * as:
     *
     * <ul>
     *   <li>{@code object.} / {@code object->}</li>
     *   <li>{@code object[index].}</li>
     *   <li>{@code object->field.}</li>
     *   <li>{@code call().}</li>
     * </ul>
     */
    private static @Nullable MemberAccess memberAccess(List<Token> tokens, int operatorIndex)
    {
        // Example: for `a[i].b.` the operand runs from `a` to the start of the final `.`.
        var operator = tokens.get(operatorIndex);
        var memberOperator = operator.is(Punctuator.ARROW)
                ? MemberAccessOperator.ARROW : MemberAccessOperator.DOT;
        int objectEnd = operator.span().start();
        int j = operatorIndex - 1;
        int objectStart = -1;
        // expectPrimary: the next token walking back must be a name or a closing bracket.
        // afterGroup: the last primary read was a bracketed group.
        boolean expectPrimary = true;
        boolean afterGroup = false;
        while (j >= 0)
        {
            var token = tokens.get(j);
            if (expectPrimary)
            {
                if (token.kind() == TokenKind.IDENTIFIER)
                {
                    objectStart = token.span().start();
                    expectPrimary = false;
                    afterGroup = false;
                    j--;
                    continue;
                }
                if (token.is(Punctuator.RIGHT_PAREN) || token.is(Punctuator.RIGHT_BRACKET))
                {
                    // An unbalanced closer stops the walk with a primary still expected, so no
                    // member access results.
                    int opener = matchBackwards(tokens, j);
                    if (opener < 0) break;
                    objectStart = tokens.get(opener).span().start();
                    expectPrimary = false;
                    afterGroup = true;
                    j = opener - 1;
                    continue;
                }
                // Any other token where a primary is expected ends the walk with expectPrimary
                // set, which yields null.
                break;
            }

            if (token.is(Punctuator.DOT) || token.is(Punctuator.ARROW))
            {
                expectPrimary = true;
                j--;
                continue;
            }
            // a name or another group directly before a group: read it as the next primary.
            if (afterGroup && ((token.kind() == TokenKind.IDENTIFIER
                    && Keyword.of(token.text()).isEmpty())
                    || token.is(Punctuator.RIGHT_PAREN)
                    || token.is(Punctuator.RIGHT_BRACKET)))
            {
                // A non-keyword name or a closer before a group extends the operand, as in `f(x).`
                // or `a[i][j].`; keywords are excluded so `return (p)->` keeps the operand `(p)`.
                expectPrimary = true;
                // j is not decremented: the same token is read again as a primary on the next
                // pass.
                continue;
            }
            break;
        }
        // Null when the operator is the first token or the chain ends at another operator with
        // nothing valid before it.
        if (objectStart < 0 || expectPrimary) return null;
        return new MemberAccess(memberOperator, objectStart, objectEnd);
    }

    /** The opening token matching the closer at the given index, by backwards depth counting. */
    private static int matchBackwards(List<Token> tokens, int closerIndex)
    {
        // All three bracket kinds count toward the same depth; the result is where the depth first
        // returns to zero, or -1 if it never does.
        int depth = 0;
        for (int j = closerIndex; j >= 0; j--)
        {
            var t = tokens.get(j);
            if (t.is(Punctuator.RIGHT_PAREN) || t.is(Punctuator.RIGHT_BRACKET)
                    || t.is(Punctuator.RIGHT_BRACE))
            {
                depth++;
            } else if (t.is(Punctuator.LEFT_PAREN) || t.is(Punctuator.LEFT_BRACKET)
                    || t.is(Punctuator.LEFT_BRACE))
            {
                if (--depth == 0) return j;
            }
        }
        return -1;
    }

    // -- include operands ------------------------------------------------------------------------

    /** The form a directive on this line writes the operand in, when the cursor is inside one. */
    private static @Nullable IncludeOperand includeOperand(List<Token> tokens, String text,
            int offset)
    {
        // The line's first token carries the START_OF_LINE flag; newline tokens are not in the
        // stream.
        int head = lastIndexStartingBefore(tokens, offset);
        // walk back to the first token of the cursor's line: `#` `include` directly after it.
        while (head >= 0 && !tokens.get(head).has(Token.START_OF_LINE)) head--;
        // Only `#` immediately followed by the identifier `include` at the line's head qualifies.
        if (head < 0 || !tokens.get(head).is(Punctuator.HASH)
                || head + 1 >= tokens.size()
                || !tokens.get(head + 1).isIdentifier("include"))
        {
            return null;
        }
        // skip the blanks after `include` to the operand's opening delimiter.
        int operandStart = tokens.get(head + 1).span().end();
        while (operandStart < offset && isBlank(text.charAt(operandStart))) operandStart++;
        // A cursor still in the blanks after `include`, or right at its end, is not in an operand.
        if (operandStart >= offset) return null;
        char delimiter = text.charAt(operandStart);
        if (delimiter != '<' && delimiter != '"') return null;
        char closer = delimiter == '<' ? '>' : '"';
        for (int i = operandStart + 1; i < offset; i++)
        {
            char c = text.charAt(i);
            // A closer or a line break before the cursor means the cursor is past the operand.
            if (c == closer || c == '\n' || c == '\r') return null; // operand already closed
        }
        return new IncludeOperand(delimiter == '<');
    }

    /** Where the include path being written begins, for replacing it. */
    private static int includePrefixStart(String text, int offset)
    {
        // Runs only after includeOperand found an open delimiter on this line, so the walk stops
        // at or after that delimiter.
        int start = offset;
        while (start > 0)
        {
            char c = text.charAt(start - 1);
            if (c == '<' || c == '"') break;
            start--;
        }
        return start;
    }

    private static boolean isBlank(char c)
    {
        // Only spaces and tabs; any other character is taken as the operand's delimiter.
        return c == ' ' || c == '\t';
    }
}
