package telretra.lang.lex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;

/**
 * Hand-written lexer producing a stream of <em>preprocessing tokens</em>: identifiers
 * (including those spelled with universal character names), preprocessing numbers,
 * string and character constants, header names, punctuators, newlines and
 * single-character other tokens. Each token's flags record whether it starts a line
 * and whether white space or a comment precedes it. Keywords are not distinguished here.
 *
 * <p>Line splicing is folded in lexically: the backslash of a backslash-newline pair is
 * invisible to the lexer, and a splice that cuts a token simply makes that token span
 * both sides. A backslash-newline at the end of the file is diagnosed.
 */
public final class PreprocessingLexer {

    /**
     * This is outside the char range 0 to 0xFFFF, so it never equals a source character.
     */
    private static final int END = -1;

    /// All punctuators, longest spelling first, so the longest match wins; grouped by
    /// first character, keeping the longest-first order within each group.
    private static final Map<Character, List<String>> PUNCTUATORS_BY_FIRST_CHARACTER =
            groupByFirstCharacter(Punctuator.spellingsLongestFirst());

    private final String text;
    private final int sourceId;
    private final DiagnosticSink sink;

    /**
     * The token spelling is held without splices, while the token's span covers the source
     * including them.
     */
    private final StringBuilder buffer = new StringBuilder();
    private int position;
    /// True at the start of the buffer and after a newline token, until the next token
    /// is emitted.
    private boolean startOfLine = true;
    private boolean whitespaceBefore;
    private boolean headerNameExpected;
    /**
     * Once set, every later next() returns this same token.
     */
    @org.jspecify.annotations.Nullable private Token endOfFile;

    public PreprocessingLexer(SourceFile file, DiagnosticSink sink) {
        this.text = file.text();
        this.sourceId = file.id();
        this.sink = sink;
    }

    /// Makes the next token a header name if it has that form. Any emitted token clears it.
    public void expectHeaderName() {
        headerNameExpected = true;
    }

    /// @return whether the next token is to be a header name
    public boolean isHeaderNameExpected() {
        return headerNameExpected;
    }

    /// Lexes the entire buffer, including the terminal end-of-file token.
    public List<Token> all() {
        List<Token> tokens = new ArrayList<>();
        Token token;
        do {
            token = next();
            tokens.add(token);
        } while (!token.isEndOfFile());
        return tokens;
    }

    /// Reads the next preprocessing token from the buffer, or an end-of-file token once
    /// the buffer is exhausted.
    public Token next() {
        if (endOfFile != null) {
            return endOfFile;
        }
        skipWhitespaceAndComments();
        buffer.setLength(0);
        // Moving past splices first makes the span start at the token's first real character.
        position = afterSplices(position);
        int start = position;
        int c = peek();
        if (c == END) {
            return finish(start);
        }
        if (CharacterClasses.isNewline(c)) {
            return scanNewline(start);
        }
        // If no header name can be formed (no closer on the line, or nothing between the
        // delimiters), lexing falls through and the '<' or '"' is lexed normally.
        if (headerNameExpected && (c == '<' || c == '"')) {
            Token headerName = scanHeaderName(start, c == '<' ? '>' : '"');
            if (headerName != null) {
                return headerName;
            }
        }
        // ".5" starts a number, while '.' followed by a non-digit is left for the punctuators.
        if (CharacterClasses.isDigit(c) || (c == '.' && CharacterClasses.isDigit(peek(1)))) {
            return scanNumber(start);
        }
        if (c == '"') {
            return scanQuoted(start, '"');
        }
        if (c == '\'') {
            return scanQuoted(start, '\'');
        }
        // Encoding prefixes are checked before identifiers, so u8"x" is not lexed as identifier u8
        // followed by a string.
        int prefixLength = encodingPrefixLength(c);
        if (prefixLength > 0) {
            for (int i = 0; i < prefixLength; i++) {
                consume();
            }
            // encodingPrefixLength guarantees that a quote follows the prefix.
            return scanQuoted(start, (char) peek());
        }
        if (CharacterClasses.isAsciiNondigit(c)) {
            return scanIdentifier(start);
        }
        // A universal character name at the start is checked as an identifier start. If it is
        // invalid, it is reported and the identifier is still scanned.
        if (c == '\\' && (peek(1) == 'u' || peek(1) == 'U')) {
            scanUniversalCharacterName(true);
            return scanIdentifier(start);
        }
        // A non-ASCII character that cannot start an identifier becomes a single OTHER token,
        // taking both halves of a surrogate pair.
        if (c >= 0x80) {
            int codePoint = peekCodePoint();
            if (CharacterClasses.isExtendedIdentifierStart(codePoint)) {
                return scanIdentifier(start);
            }
            consumeCodePoint();
            return emit(TokenKind.OTHER, start);
        }
        // Candidates are tried longest first, so "<<=" wins over "<<" and "<". matches() reads
        // through splices.
        List<String> candidates = PUNCTUATORS_BY_FIRST_CHARACTER.get((char) c);
        if (candidates != null) {
            for (String spelling : candidates) {
                if (matches(spelling)) {
                    for (int i = 0; i < spelling.length(); i++) {
                        consume();
                    }
                    return emit(TokenKind.PUNCTUATOR, start);
                }
            }
        }
        consume();
        return emit(TokenKind.OTHER, start);
    }

    /// The first offset at or after {@code offset} that starts a non-splice source
    /// character, i.e. past any backslash-newline terminators.
    private int afterSplices(int offset) {
        // Consecutive splices are all skipped. A backslash not followed by a terminator stops the
        // loop and is a real character.
        while (offset < text.length() && text.charAt(offset) == '\\') {
            int terminator = terminatorLength(offset + 1);
            if (terminator == 0) {
                break;
            }
            offset += 1 + terminator;
        }
        return offset;
    }

    /// Length of the line terminator at {@code offset} — {@code \n}, {@code \r} or
    /// {@code \r\n} — or 0 when none starts there.
    private int terminatorLength(int offset) {
        if (offset >= text.length()) {
            return 0;
        }
        char c = text.charAt(offset);
        if (c == '\n') {
            return 1;
        }
        if (c == '\r') {
            // "\r\n" counts as one terminator of length 2, and a lone '\r' counts as 1.
            return offset + 1 < text.length() && text.charAt(offset + 1) == '\n' ? 2 : 1;
        }
        return 0;
    }

    /// Current character, or {@link #END} at end of buffer. Splices are transparent.
    private int peek() {
        int offset = afterSplices(position);
        return offset < text.length() ? text.charAt(offset) : END;
    }

    /// The character {@code ahead} characters past the current one, splices transparent.
    private int peek(int ahead) {
        int offset = position;
        for (int i = 0; i < ahead; i++) {
            offset = afterSplices(offset);
            if (offset >= text.length()) {
                return END;
            }
            offset++;
        }
        offset = afterSplices(offset);
        return offset < text.length() ? text.charAt(offset) : END;
    }

    /// The code point starting at the current character, assembled from a surrogate pair
    /// when one spans the characters ahead. A lone surrogate returns its UTF-16 value.
    private int peekCodePoint() {
        int high = peek();
        // When peek() returns END, the cast gives 0xFFFF, which is not a surrogate.
        if (Character.isHighSurrogate((char) high)) {
            int low = peek(1);
            if (low != END && Character.isLowSurrogate((char) low)) {
                return Character.toCodePoint((char) high, (char) low);
            }
        }
        return high;
    }

    /// Appends the current character to the token buffer and moves past it.
    private void consume() {
        // This must not be called at END, because charAt would throw; callers check peek() first.
        position = afterSplices(position);
        buffer.append(text.charAt(position));
        position++;
    }

    /// Consumes the code point at the current position, both surrogates of a pair.
    private void consumeCodePoint() {
        int codePoint = peekCodePoint();
        consume();
        if (Character.charCount(codePoint) == 2) {
            consume();
        }
    }

    /// Moves past the current character without adding it to the token buffer (skipped
    /// white space, comments).
    private void skip() {
        position = afterSplices(position) + 1;
    }

    private boolean matches(String spelling) {
        for (int i = 0; i < spelling.length(); i++) {
            if (peek(i) != spelling.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private void skipWhitespaceAndComments() {
        while (true) {
            int c = peek();
            // A byte-order mark is skipped only at offset 0 and does not set whitespaceBefore.
            if (c == 0xFEFF && position == 0) {
                skip();
            } else if (CharacterClasses.isHorizontalWhitespace(c)) {
                skip();
                whitespaceBefore = true;
            } else if (c == '/' && peek(1) == '*') {
                // Newlines inside a block comment produce no NEWLINE token and leave startOfLine
                // unchanged.
                skipBlockComment();
                whitespaceBefore = true;
            } else if (c == '/' && peek(1) == '/') {
                skipLineComment();
                whitespaceBefore = true;
            } else {
                return;
            }
        }
    }

    private void skipBlockComment() {
        int start = afterSplices(position);
        skip();
        skip();
        while (true) {
            int c = peek();
            if (c == END) {
                sink.report(DiagnosticCode.UNTERMINATED_COMMENT,
                        new Span(sourceId, start, start + 2));
                return;
            }
            if (c == '*' && peek(1) == '/') {
                skip();
                skip();
                return;
            }
            skip();
        }
    }

    private void skipLineComment() {
        int c = peek();
        // Because peek() reads through splices, a splice at the end of a line comment continues it
        // onto the next line.
        while (c != END && !CharacterClasses.isNewline(c)) {
            skip();
            c = peek();
        }
        // The terminator is left in place and becomes a newline token.
    }

    private Token scanNewline(int start) {
        int c = peek();
        consume();
        // '\r' followed directly by '\n' forms one NEWLINE token.
        if (c == '\r' && position < text.length() && text.charAt(position) == '\n') {
            consume();
        }
        return emitNewline(start);
    }

    /// Emits the newline token (already consumed) and resets the line state, so the
    /// next token starts a line.
    private Token emitNewline(int start) {
        Token newline = emit(TokenKind.NEWLINE, start);
        startOfLine = true;
        whitespaceBefore = false;
        return newline;
    }

    /// End of buffer: the terminal newline token of the last line if it lacks one, then
    /// end-of-file itself.
    private Token finish(int start) {
        // A last line without a terminator gets a NEWLINE with an empty span first. The next call
        // returns here with startOfLine set and produces end-of-file.
        if (!startOfLine) {
            return emitNewline(start);
        }
        int end = text.length();
        int terminator = trailingTerminatorLength();
        // Only a backslash directly before the final terminator is reported. For example, in
        // "a\\\n" the end is 3 and the terminator length is 1, giving a span of [1, 3).
        if (terminator > 0 && end - terminator - 1 >= 0 && text.charAt(end - terminator - 1) == '\\') {
            sink.report(DiagnosticCode.BACKSLASH_NEWLINE_AT_END_OF_FILE,
                    new Span(sourceId, end - terminator - 1, end));
        }
        Token token = Token.endOfFile(new Span(sourceId, end, end));
        endOfFile = token;
        return token;
    }

    /// Length of a line terminator at the very end of the buffer.
    private int trailingTerminatorLength() {
        int end = text.length();
        if (end == 0) {
            return 0;
        }
        if (text.charAt(end - 1) == '\n') {
            return end >= 2 && text.charAt(end - 2) == '\r' ? 2 : 1;
        }
        return text.charAt(end - 1) == '\r' ? 1 : 0;
    }

    private @Nullable Token scanHeaderName(int start, char closer) {
        // length counts the opener and, once found, the closer, so "<a>" gives 3. Returning null
        // consumes nothing, which lets the caller re-lex from start.
        int length = 1;
        while (true) {
            int c = peek(length);
            if (c == END || CharacterClasses.isNewline(c)) {
                return null;
            }
            length++;
            if (c == closer) {
                break;
            }
        }
        // Empty delimiters such as "<>" are not a header name.
        if (length < 3) {
            return null;
        }
        for (int i = 0; i < length; i++) {
            consume();
        }
        return emit(TokenKind.HEADER_NAME, start);
    }

    private Token scanNumber(int start) {
        while (true) {
            int c = peek();
            int next = peek(1);
            // A sign joins the number only right after an exponent letter, so "1e+5" is one token
            // but "1+5" is three.
            if ((c == 'e' || c == 'E' || c == 'p' || c == 'P') && (next == '+' || next == '-')) {
                consume();
                consume();
            } else if (c == '\'' && (CharacterClasses.isDigit(next)
                    || CharacterClasses.isAsciiNondigit(next))) {
                consume();
            } else if (CharacterClasses.isAsciiIdentifierPart(c) || c == '.') {
                consume();
            } else if (c == '\\' && (next == 'u' || next == 'U')) {
                scanUniversalCharacterName(false);
            } else if (c >= 0x80 && CharacterClasses.isExtendedIdentifierPart(peekCodePoint())) {
                consumeCodePoint();
            } else {
                return emit(TokenKind.PP_NUMBER, start);
            }
        }
    }

    private Token scanIdentifier(int start) {
        while (true) {
            int c = peek();
            if (CharacterClasses.isAsciiIdentifierPart(c)) {
                consume();
            } else if (c == '\\' && (peek(1) == 'u' || peek(1) == 'U')) {
                scanUniversalCharacterName(false);
            } else if (c >= 0x80 && CharacterClasses.isExtendedIdentifierPart(peekCodePoint())) {
                consumeCodePoint();
            } else {
                return emit(TokenKind.IDENTIFIER, start);
            }
        }
    }

    private void scanUniversalCharacterName(boolean atIdentifierStart) {
        int start = afterSplices(position);
        consume();
        int expectedDigits = peek() == 'u' ? 4 : 8;
        consume();
        // This is a long, so that eight hex digits up to 0xFFFFFFFF fit without becoming negative.
        long value = 0;
        int digits = 0;
        while (digits < expectedDigits && CharacterClasses.isHexDigit(peek())) {
            value = value << 4 | CharacterClasses.hexValue(peek());
            consume();
            digits++;
        }
        // Fewer digits than expected make the name invalid, but the consumed characters remain in
        // the token.
        boolean valid = digits == expectedDigits && CharacterClasses.isValidUniversalCharacterName(value);
        if (valid) {
            int codePoint = (int) value;
            valid = atIdentifierStart
                    ? CharacterClasses.isExtendedIdentifierStart(codePoint)
                    : CharacterClasses.isExtendedIdentifierPart(codePoint);
        }
        if (!valid) {
            sink.report(DiagnosticCode.INVALID_UNIVERSAL_CHARACTER_NAME,
                    new Span(sourceId, start, position),
                    "name", text.substring(start, position));
        }
    }

    private Token scanQuoted(int start, char quote) {
        TokenKind kind = quote == '"' ? TokenKind.STRING_LITERAL : TokenKind.CHARACTER_CONSTANT;
        consume();
        while (true) {
            int c = peek();
            // The newline is not consumed, so it still becomes its own NEWLINE token; the partial
            // literal is emitted anyway.
            if (c == END || CharacterClasses.isNewline(c)) {
                sink.report(kind == TokenKind.STRING_LITERAL
                                ? DiagnosticCode.UNTERMINATED_STRING_LITERAL
                                : DiagnosticCode.UNTERMINATED_CHARACTER_CONSTANT,
                        new Span(sourceId, start, position));
                return emit(kind, start);
            }
            consume();
            if (c == quote) {
                return emit(kind, start);
            }
            // A backslash takes the next character, so \" and \' do not close the literal. A
            // newline after a backslash is left in place and ends the literal as unterminated.
            if (c == '\\') {
                int escaped = peek();
                if (escaped != END && !CharacterClasses.isNewline(escaped)) {
                    consume();
                }
            }
        }
    }

    /// Length of an encoding prefix ({@code L}, {@code u}, {@code U} or {@code u8}) that
    /// directly precedes a literal quote, or 0 when the current position does not start
    /// a prefixed literal.
    private int encodingPrefixLength(int c) {
        if (c == 'u' && peek(1) == '8' && isQuote(peek(2))) {
            return 2;
        }
        if ((c == 'u' || c == 'U' || c == 'L') && isQuote(peek(1))) {
            return 1;
        }
        return 0;
    }

    private static boolean isQuote(int c) {
        return c == '"' || c == '\'';
    }

    /// Finalizes the buffered token spelling, spanning {@code start} to the current
    /// position, and resets the per-token state.
    private Token emit(TokenKind kind, int start) {
        // Flags are read before the per-token state is reset. Any token, including NEWLINE, clears
        // headerNameExpected.
        int flags = (startOfLine ? Token.START_OF_LINE : 0)
                | (whitespaceBefore ? Token.LEADING_WHITESPACE : 0);
        Token token = new Token(kind, buffer.toString(), new Span(sourceId, start, position), flags);
        startOfLine = false;
        whitespaceBefore = false;
        headerNameExpected = false;
        return token;
    }

    private static Map<Character, List<String>> groupByFirstCharacter(List<String> spellings) {
        Map<Character, List<String>> groups = new LinkedHashMap<>();
        for (String spelling : spellings) {
            groups.computeIfAbsent(spelling.charAt(0), first -> new ArrayList<>()).add(spelling);
        }
        // The groups are copied so that every list in the map is unmodifiable.
        groups.replaceAll((first, group) -> List.copyOf(group));
        return Map.copyOf(groups);
    }
}
