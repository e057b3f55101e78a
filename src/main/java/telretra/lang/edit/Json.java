/*
 * Parses JSON text by recursive descent over a single cursor into the value types the class
 * comment lists. parse builds one instance per document, reads one value between whitespace runs,
 * and rejects any trailing text. value dispatches on the first character to object, array, string,
 * literal or number. These recurse through value and leave position just past what they consumed.
 * accept, expect, digits and skipWhitespace advance the cursor, and every failure is an
 * IllegalArgumentException carrying the cursor offset.
 */
package telretra.lang.edit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A small JSON reader (RFC 8259) for the library metadata documents. Objects become
 * insertion-ordered {@link Map}s, arrays {@link List}s, strings {@link String}s, numbers
 * {@link Long} when written as integers that fit and {@link Double} otherwise, {@code true} and
 * {@code false} {@link Boolean}s, and {@code null} {@code null}.
 */
final class Json {

    private final String text;
    /**
     * Offset of the next unread character, shared by every reader method.
     */
    private int position;

    private Json(String text) {
        this.text = text;
    }

    /**
     * Parses one JSON document.
     *
     * @param text the document
     * @return its value
     * @throws IllegalArgumentException if the text is not exactly one JSON value
     */
    static @Nullable Object parse(String text) {
        Json json = new Json(text);
        json.skipWhitespace();
        Object value = json.value();
        json.skipWhitespace();
        // Without this check, input such as "1 2" would return 1 and drop the rest.
        if (json.position != text.length()) {
            throw json.error("Unexpected text after the document");
        }
        return value;
    }

    private @Nullable Object value() {
        // Guards charAt at the end of input, for example an object cut off right after a colon.
        if (position >= text.length()) {
            throw error("Unexpected end of document");
        }
        char c = text.charAt(position);
        return switch (c) {
            case '{' -> object();
            case '[' -> array();
            case '"' -> string();
            // Only the first letter is checked here; literal then confirms the whole word.
            case 't' -> literal("true", Boolean.TRUE);
            case 'f' -> literal("false", Boolean.FALSE);
            case 'n' -> literal("null", null);
            default -> {
                // A leading plus sign or dot is not a JSON number and falls through to the error
                // below.
                if (c == '-' || (c >= '0' && c <= '9')) {
                    yield number();
                }
                throw error("Unexpected character '" + c + "'");
            }
        };
    }

    private Map<String, @Nullable Object> object() {
        Map<String, @Nullable Object> members = new LinkedHashMap<>();
        // Steps over the opening brace that value has already seen.
        position++;
        skipWhitespace();
        if (accept('}')) {
            return members;
        }
        while (true) {
            skipWhitespace();
            // Member names must be strings, so a trailing comma as in {"a":1,} is rejected here.
            if (position >= text.length() || text.charAt(position) != '"') {
                throw error("Expected a member name");
            }
            String name = string();
            skipWhitespace();
            expect(':');
            skipWhitespace();
            // A repeated name replaces the earlier value but keeps the first occurrence's place in
            // the order.
            members.put(name, value());
            skipWhitespace();
            if (accept('}')) {
                return members;
            }
            expect(',');
        }
    }

    private List<@Nullable Object> array() {
        List<@Nullable Object> elements = new ArrayList<>();
        position++;
        skipWhitespace();
        if (accept(']')) {
            return elements;
        }
        while (true) {
            skipWhitespace();
            elements.add(value());
            skipWhitespace();
            if (accept(']')) {
                return elements;
            }
            // A trailing comma, as in [1,], sends ']' into value, which rejects it.
            expect(',');
        }
    }

    private String string() {
        // Skips the opening quote; both callers reach this only with the cursor on one.
        position++;
        StringBuilder out = new StringBuilder();
        while (true) {
            if (position >= text.length()) {
                throw error("Unterminated string");
            }
            char c = text.charAt(position++);
            if (c == '"') {
                return out.toString();
            }
            // Raw characters below U+0020, such as a literal newline, must be escaped.
            if (c < 0x20) {
                throw error("Control character in a string");
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (position >= text.length()) {
                throw error("Unterminated escape");
            }
            char escape = text.charAt(position++);
            switch (escape) {
                case '"', '\\', '/' -> out.append(escape);
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (position + 4 > text.length()) {
                        throw error("Truncated \\u escape");
                    }
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int digit = Character.digit(text.charAt(position++), 16);
                        if (digit < 0) {
                            throw error("Invalid \\u escape");
                        }
                        code = code * 16 + digit;
                    }
                    // Each escape yields one UTF-16 unit, so a surrogate pair arrives as two
                    // escapes and becomes two chars.
                    out.append((char) code);
                }
                default -> throw error("Invalid escape '\\" + escape + "'");
            }
        }
    }

    private Object number() {
        int start = position;
        accept('-');
        // A 0 stands alone, so 012 stops after the 0 and the caller then rejects the remaining 12.
        if (accept('0')) {
            // a leading zero stands alone
        } else if (!digits()) {
            throw error("Invalid number");
        }
        // Stays true only if no fraction or exponent follows, so 1.0 and 1e2 both become a Double.
        boolean integral = true;
        if (accept('.')) {
            integral = false;
            if (!digits()) {
                throw error("Invalid fraction");
            }
        }
        if (position < text.length() && (text.charAt(position) == 'e' || text.charAt(position) == 'E')) {
            integral = false;
            position++;
            // At most one sign is accepted after the exponent letter.
            if (!accept('+')) {
                accept('-');
            }
            if (!digits()) {
                throw error("Invalid exponent");
            }
        }
        String spelling = text.substring(start, position);
        if (integral) {
            try {
                // Values beyond the long range, such as 9223372036854775808, fail here and are
                // read as a double; -0 becomes Long 0.
                return Long.parseLong(spelling);
            } catch (NumberFormatException tooLarge) {
                // falls through to a double
            }
        }
        return Double.parseDouble(spelling);
    }

    private boolean digits() {
        int start = position;
        while (position < text.length() && text.charAt(position) >= '0' && text.charAt(position) <= '9') {
            position++;
        }
        return position > start;
    }

    private @Nullable Object literal(String word, @Nullable Object value) {
        // Checks the whole word at the cursor, so "tru" fails here; "truex" passes here and fails
        // on the trailing x.
        if (!text.startsWith(word, position)) {
            throw error("Unexpected word");
        }
        position += word.length();
        return value;
    }

    private boolean accept(char c) {
        if (position < text.length() && text.charAt(position) == c) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!accept(c)) {
            throw error("Expected '" + c + "'");
        }
    }

    private void skipWhitespace() {
        while (position < text.length()) {
            char c = text.charAt(position);
            // Only the four JSON whitespace characters are skipped; a form feed, for example, is
            // an error.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return;
            }
            position++;
        }
    }

    private IllegalArgumentException error(String message) {
        // The offset is where the cursor stood when the error was built; inside string it is
        // already past the character read.
        return new IllegalArgumentException(message + " at offset " + position);
    }
}
