package telretra.editor.model;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.diag.DiagnosticCollector;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.PreprocessingLexer;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.SourceFile;

/// Colours a program's source by its lexical class: keywords, identifiers, numbers, strings, character constants, punctuators, comments and preprocessor directives.
///
/// It works off the preprocessing lexer's token stream, so a `#` opens a directive only as the first token of a line, and after `include` or `embed` the next token is read as a header name. Text between tokens that is not whitespace is painted as a comment.
///
/// [#highlight(String)] paints the whole text. [#rehighlight] repairs an existing paint after one edit, relexing only from the edit's line until the token stream lines up with the old paint again.
public final class Highlighter {
    /// How many times [#lex] ran, for tests.
    private static int lexCalls;
    /// How many characters the most recent paint lexed, for tests.
    private static int lastLexed;

    /// What a span colours as.
    public enum Style {
        KEYWORD,
        IDENTIFIER,
        NUMBER,
        STRING,
        CHARACTER,
        PUNCTUATOR,
        COMMENT,
        PREPROCESSOR,
        ERROR,
        /// Words the active language profile has not unlocked yet, see [LockedWords].
        LOCKED
    }

    /// One coloured run, a half-open range of the document.
    public record StyledSpan(int start, int end, Style style) {
    }

    private Highlighter() {
    }

    /// Paints the whole of the text.
    public static List<StyledSpan> highlight(final String text) {
        final List<StyledSpan> spans = new ArrayList<>();
        lex(spans, text, 0, Integer.MAX_VALUE, 0, List.of());
        lastLexed = text.length();
        return spans;
    }

    /// Repairs a paint after the edit that replaced the `removed` characters at `from` with `inserted` ones, producing the paint of `text`.
    ///
    /// Relexing starts at the edit's line, moved up while that line start lies inside an old span or follows a `\` continuation. It stops at the first line end past the edit where no old span straddles the matching old position; the old spans from there on are reused, shifted by the edit's size. If no such point is found the rest of the text is relexed.
    public static List<StyledSpan> rehighlight(final List<StyledSpan> old, final String text, final int from,
                                               final int removed, final int inserted) {
        final int delta = inserted - removed;
        int start = text.lastIndexOf('\n', from - 1) + 1;
        while (start > 0 && (straddles(old, start) || spliced(text, start))) {
            start = text.lastIndexOf('\n', start - 2) + 1;
        }
        final List<StyledSpan> spans = new ArrayList<>();
        final int prefix = firstEndingAfter(old, start);
        spans.addAll(old.subList(0, prefix));
        /* A leading newline makes the chunk lex as if it started a fresh line; the shift maps its offsets back onto the document. */
        final String chunk = start == 0 ? text : "\n" + text.substring(start);
        final int shift = start == 0 ? 0 : start - 1;
        final int resync = lex(spans, chunk, shift, from + inserted, delta, old);
        lastLexed = (resync >= 0 ? resync : text.length()) - start;
        if (resync >= 0) {
            for (int i = firstStartingAtOrAfter(old, resync - delta); i < old.size(); i++) {
                final StyledSpan span = old.get(i);
                spans.add(new StyledSpan(span.start() + delta, span.end() + delta, span.style()));
            }
        }
        return spans;
    }

    /// How many times the editor has lexed for colour.
    static int lexCalls() {
        return lexCalls;
    }

    /// The length of the most recently painted run, in characters.
    static int lastLexed() {
        return lastLexed;
    }

    /// Lexes `text` and adds a span per token, offsets moved by `shift`. Returns the document offset where lexing stopped because it lined up with `old` again past `resyncFrom`, or `-1` when it ran to the end of the text. `delta` is the edit's size, used to map document offsets back onto `old`.
    private static int lex(final List<StyledSpan> spans, final String text, final int shift, final int resyncFrom,
                           final int delta, final List<StyledSpan> old) {
        lexCalls++;
        final PreprocessingLexer lexer = new PreprocessingLexer(new SourceFile(0, "editor.c", text), new DiagnosticCollector());
        int last = 0;
        boolean directive = false;
        while (true) {
            final Token token = lexer.next();
            final int start = token.span().start();
            int end = token.span().end();
            if (token.isEndOfFile()) {
                end = text.length();
            }
            addComment(spans, text, last, Math.min(start, text.length()), shift);
            if (token.isEndOfFile()) {
                return -1;
            }
            /* Stop at a line end past the edit whose old position no old span straddles: from there the old paint is still valid. */
            if (token.kind() == TokenKind.NEWLINE && end > start && text.charAt(end - 1) == '\n' && end + shift - 3 >= resyncFrom && !straddles(old, end + shift - delta)) {
                return end + shift;
            }
            /* A token carrying flag 2 ends any open directive. */
            if (token.has(2)) {
                directive = false;
            }
            Style style = styleOf(token.kind());
            if (token.kind() == TokenKind.PUNCTUATOR && token.text().equals("#") && startsLine(text, start)) {
                directive = true;
                style = Style.PREPROCESSOR;
            } else if (directive && token.kind() == TokenKind.IDENTIFIER) {
                style = Style.PREPROCESSOR;
                directive = false;
                /* After `include` or `embed` the lexer reads the next token as a header name. */
                if (token.text().equals("include") || token.text().equals("embed")) {
                    lexer.expectHeaderName();
                }
            } else if (token.kind() == TokenKind.IDENTIFIER && Keyword.of(token.text()).isPresent()) {
                style = Style.KEYWORD;
                directive = false;
            } else {
                directive = false;
            }
            /* Empty tokens and newline tokens get no span. */
            if (end > start && token.kind() != TokenKind.NEWLINE) {
                spans.add(new StyledSpan(start + shift, end + shift, style));
            }
            last = Math.max(last, end);
        }
    }

    /// Whether the line starting at `lineStart` continues the line above through a `\` splice.
    private static boolean spliced(final String text, final int lineStart) {
        int terminator = lineStart - 1;
        if (terminator > 0 && text.charAt(terminator - 1) == '\r') {
            terminator--;
        }
        return terminator > 0 && text.charAt(terminator - 1) == '\\';
    }

    /// Whether some span starts before `offset` and ends after it.
    private static boolean straddles(final List<StyledSpan> spans, final int offset) {
        final int index = firstEndingAfter(spans, offset);
        return index < spans.size() && spans.get(index).start() < offset;
    }

    /// The index of the first span ending past `offset`.
    static int firstEndingAfter(final List<StyledSpan> spans, final int offset) {
        int low = 0;
        int high = spans.size();
        while (low < high) {
            final int mid = (low + high) >>> 1;
            if (spans.get(mid).end() > offset) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return low;
    }

    /// The index of the first span starting at or past `offset`.
    static int firstStartingAtOrAfter(final List<StyledSpan> spans, final int offset) {
        int low = 0;
        int high = spans.size();
        while (low < high) {
            final int mid = (low + high) >>> 1;
            if (spans.get(mid).start() >= offset) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return low;
    }

    /// Whether only whitespace lies between `offset` and the line's start, the test that tells a directive's `#` from one mid-line.
    private static boolean startsLine(final String text, final int offset) {
        for (int i = offset - 1; i >= 0; i--) {
            if (text.charAt(i) == '\n') {
                return true;
            }
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /// Marks the gap between two tokens, trimmed of whitespace, as a comment, since the lexer drops comments.
    private static void addComment(final List<StyledSpan> spans, final String text, final int from, final int to,
                                   final int shift) {
        int start = from;
        while (start < to && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        int end = to;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        if (end > start) {
            spans.add(new StyledSpan(start + shift, end + shift, Style.COMMENT));
        }
    }

    /// The style a token kind shows in.
    private static Style styleOf(final TokenKind kind) {
        return switch (kind) {
            case KEYWORD -> Style.KEYWORD;
            case IDENTIFIER -> Style.IDENTIFIER;
            case PP_NUMBER, INTEGER_CONSTANT, FLOATING_CONSTANT -> Style.NUMBER;
            case STRING_LITERAL, HEADER_NAME -> Style.STRING;
            case CHARACTER_CONSTANT -> Style.CHARACTER;
            case PUNCTUATOR -> Style.PUNCTUATOR;
            case OTHER -> Style.ERROR;
            case NEWLINE, END_OF_FILE -> Style.PUNCTUATOR;
        };
    }
}
