/*
 * Turns star-condition text into a StarCondition tree by recursive descent over a single cursor
 * into the text. parse creates one parser per call, descends through parseOr, parseAnd and
 * parseUnary, and then requires that nothing but spaces remains. Each helper moves the cursor past
 * what it accepts. consume skips leading spaces before matching, so tokens may be separated by any
 * number of spaces.
 */
package telretra.content.model;

import telretra.lang.profile.ConstructIds;

/**
 * Recursive-descent parser for the star-condition text form.
 *
 * <p>
 * Grammar, precedence {@code !} &gt; {@code &&} &gt; {@code ||}, all binary
 * operators left-associative:
 * 
 * <pre>
 * or      := and { {@code ||} and }
 * and     := unary { {@code &&} unary }
 * unary   := {@code !} unary | {@code (} or {@code )} | atom
 * atom    := {@code objectives_complete} | {@code uses:<construct-id>}
 *         |  {@code calls:<function-name>}
 *         |  {@code cycles <=} int | {@code source_lines <=} int
 * </pre>
 *
 * <p>
 * Every parse failure is a {@link ParseException} carrying the offset.
 */
public final class StarConditionParser {

    private final String text;
    /**
     * The shared cursor only ever moves forward, and its value is the offset reported in each
     * ParseException.
     */
    private int pos;

    private StarConditionParser(String text) {
        this.text = text;
    }

    /** Parse a complete star-condition expression. */
    public static StarCondition parse(String text) {
        var parser = new StarConditionParser(text);
        StarCondition condition = parser.parseOr();
        parser.skipSpaces();
        // Catches trailing text the grammar did not take. In 'cycles <= 5 )' parsing stops before
        // ')', and this check fails at offset 12.
        if (parser.pos != text.length()) {
            throw new ParseException("Unexpected text '" + text.substring(parser.pos) + "'", parser.pos);
        }
        return condition;
    }

    private StarCondition parseOr() {
        StarCondition left = parseAnd();
        // Folding in a loop turns 'a || b || c' into Or(Or(a, b), c), which is the
        // left-associative shape.
        while (consume("||")) {
            left = new StarCondition.Or(left, parseAnd());
        }
        return left;
    }

    private StarCondition parseAnd() {
        StarCondition left = parseUnary();
        while (consume("&&")) {
            left = new StarCondition.And(left, parseUnary());
        }
        return left;
    }

    private StarCondition parseUnary() {
        skipSpaces();
        // '!' binds tighter than '&&', so '!a && b' becomes And(Not(a), b). The recursion lets
        // '!!a' nest two Nots.
        if (consume("!")) {
            return new StarCondition.Not(parseUnary());
        }
        if (consume("(")) {
            StarCondition inner = parseOr();
            skipSpaces();
            if (!consume(")")) {
                throw new ParseException("Expected ')'", pos);
            }
            return inner;
        }
        return parseAtom();
    }

    private StarCondition parseAtom() {
        skipSpaces();
        int start = pos;
        String word = readWord();
        // An empty word means the next character is outside a-z, 0-9, '_' and '.', for example an
        // uppercase letter or the end of the text.
        if (word.isEmpty()) {
            throw new ParseException("Expected a condition", start);
        }
        return switch (word) {
            case "objectives_complete" -> new StarCondition.ObjectivesComplete();
            case "cycles" -> new StarCondition.CyclesAtMost(readAtMostNumber());
            case "source_lines" -> {
                int numberStart = pos;
                long limit = readAtMostNumber();
                // cycles keeps the full long range, but a line count must fit an int, hence this
                // extra bound check.
                if (limit > Integer.MAX_VALUE) {
                    throw new ParseException("Line count out of range", numberStart);
                }
                yield new StarCondition.SourceLinesAtMost((int) limit);
            }
            case "uses" -> {
                if (!consume(":")) {
                    throw new ParseException("Expected ':' after 'uses'", pos);
                }
                int featureStart = pos;
                String feature = readWord();
                if (feature.isEmpty()) {
                    throw new ParseException("Expected a feature id after 'uses:'", featureStart);
                }
                // readWord accepts any run of word characters, so the id must also pass
                // ConstructIds.isWellFormed.
                if (!ConstructIds.isWellFormed(feature)) {
                    throw new ParseException("Unknown feature id '" + feature + "'", featureStart);
                }
                yield new StarCondition.UsesFeature(feature);
            }
            case "calls" -> {
                if (!consume(":")) {
                    throw new ParseException("Expected ':' after 'calls'", pos);
                }
                int nameStart = pos;
                String name = readWord();
                if (name.isEmpty()) {
                    throw new ParseException("Expected a function name after 'calls:'", nameStart);
                }
                // The prefixed name doubles as the feature identifier.
                String id = "calls:" + name;
                // The check runs on the prefixed id, but the reported offset points at the name
                // after 'calls:'.
                if (!ConstructIds.isWellFormed(id)) {
                    throw new ParseException("Unknown feature id '" + id + "'", nameStart);
                }
                yield new StarCondition.UsesFeature(id);
            }
            default -> throw new ParseException("Unknown condition '" + word + "'", start);
        };
    }

    private long readAtMostNumber() {
        skipSpaces();
        if (!consume("<=")) {
            throw new ParseException("Expected '<='", pos);
        }
        skipSpaces();
        int start = pos;
        // Only digits are read, so a signed value such as '-1' fails below with 'Expected a
        // number'.
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            pos++;
        }
        if (start == pos) {
            throw new ParseException("Expected a number", start);
        }
        try {
            return Long.parseLong(text.substring(start, pos));
        } catch (NumberFormatException e) {
            throw new ParseException("Number out of range", start);
        }
    }

    private String readWord() {
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            boolean wordChar = c >= 'a' && c <= 'z'
                    || c >= '0' && c <= '9'
                    || c == '_'
                    || c == '.';
            if (!wordChar) {
                break;
            }
            pos++;
        }
        return text.substring(start, pos);
    }

    private boolean consume(String token) {
        skipSpaces();
        // When pos is at the end of the text, startsWith returns false instead of throwing, so a
        // missing token fails at the caller.
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        // Only the space character is skipped. A tab or newline stops the skip and later fails as
        // unexpected text.
        while (pos < text.length() && text.charAt(pos) == ' ') {
            pos++;
        }
    }

    /** Thrown for malformed star-condition text; the message ends with the offset. */
    public static final class ParseException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        private final int offset;

        ParseException(String message, int offset) {
            // The offset goes into the message and is also kept for callers through offset().
            super(message + " at offset " + offset);
            this.offset = offset;
        }

        /** Offset of the offending character within the expression text. */
        public int offset() {
            return offset;
        }
    }
}
