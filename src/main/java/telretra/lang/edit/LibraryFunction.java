package telretra.lang.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Metadata for one host-function exposed by a hosted library such as {@code bot} or {@code libc}.
 *
 * @param name         the C-callable name
 * @param header       the header that declares the function
 * @param signature    the full C-style signature
 * @param docKey       a key into the language documentation bundle
 * @param unlockReference a reference naming what unlocks this function; may be {@code null}
 * @param cost         the function's cost
 * @param summaries    localised summaries, keyed by language
 * @param sentences    localised complete-sentence descriptions, keyed by language
 */
public record LibraryFunction(String name, String header, String signature, String docKey,
        @Nullable String unlockReference, int cost, Map<String, String> summaries,
        Map<String, String> sentences) {

    /**
     * Map.copyOf makes both maps unmodifiable and throws NullPointerException on a null map, key
     * or value, so callers must pass Map.of() rather than null.
     */
    public LibraryFunction {
        summaries = Map.copyOf(summaries);
        sentences = Map.copyOf(sentences);
    }

    /** An entry without sentences. */
    public LibraryFunction(String name, String header, String signature, String docKey,
            @Nullable String unlockReference, int cost, Map<String, String> summaries) {
        this(name, header, signature, docKey, unlockReference, cost, summaries, Map.of());
    }

    /** An entry with no cost and no summary text. */
    public LibraryFunction(String name, String header, String signature, String docKey,
            @Nullable String unlockReference) {
        this(name, header, signature, docKey, unlockReference, 0, Map.of());
    }

    /** An entry with no unlock reference. */
    public LibraryFunction(String name, String header, String signature, String docKey) {
        this(name, header, signature, docKey, null);
    }

    public Optional<String> summary(String locale) {
        return localized(summaries, locale);
    }

    public Optional<String> sentence(String locale) {
        return localized(sentences, locale);
    }

    /**
     * Only the language part of the locale is used. For "pt_BR" or "pt-BR" the key is "pt". If
     * that key is absent it falls back to "en", and if neither exists the result is empty.
     */
    private static Optional<String> localized(Map<String, String> texts, String locale) {
        String language = locale.toLowerCase(Locale.ROOT);
        for (int i = 0; i < language.length(); i++) {
            char ch = language.charAt(i);
            if (ch == '_' || ch == '-') {
                language = language.substring(0, i);
                break;
            }
        }
        @Nullable String text = texts.get(language);
        if (text == null) {
            text = texts.get("en");
        }
        return Optional.ofNullable(text);
    }

    public Optional<String> unlock() {
        return Optional.ofNullable(unlockReference);
    }

    /** The parameter declarations recovered from the signature. */
    public List<String> parameters() {
        int open = parameterListStart();
        // An unparseable signature yields no parameters rather than an error.
        if (open < 0) {
            return List.of();
        }
        int close = matchingClose(open);
        if (close < 0) {
            return List.of();
        }
        String inside = signature.substring(open + 1, close).trim();
        // An empty list and "(void)" both mean no parameters.
        if (inside.isEmpty() || inside.equals("void")) {
            return List.of();
        }
        List<String> parameters = new java.util.ArrayList<>();
        int start = 0;
        int depth = 0;
        for (int i = 0; i < inside.length(); i++) {
            char ch = inside.charAt(i);
            if (ch == '(' || ch == '[') {
                depth++;
            } else if (ch == ')' || ch == ']') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                parameters.add(inside.substring(start, i).trim());
                start = i + 1;
            }
        }
        // The text after the last top-level comma is the final parameter.
        parameters.add(inside.substring(start).trim());
        return List.copyOf(parameters);
    }

    /**
     * Finds the '(' that follows the function name as a whole word, allowing whitespace in
     * between. For name "x" in "int get_x(void)", the '_' before "x" rules that match out. The
     * search resumes one character later, so every occurrence is tried.
     */
    private int parameterListStart() {
        for (int from = 0;;) {
            int at = signature.indexOf(name, from);
            if (at < 0) {
                break;
            }
            int after = at + name.length();
            boolean wholeWord =
                    (at == 0 || !isIdentifierChar(signature.charAt(at - 1)))
                    && (after == signature.length() || !isIdentifierChar(signature.charAt(after)));
            int paren = after;
            while (paren < signature.length() && Character.isWhitespace(signature.charAt(paren))) {
                paren++;
            }
            if (wholeWord && paren < signature.length() && signature.charAt(paren) == '(') {
                return paren;
            }
            from = at + 1;
        }
        // When the name is not directly followed by a parameter list, fall back to the last
        // balanced parenthesised list of the signature.
        int close = signature.lastIndexOf(')');
        int depth = 0;
        for (int i = close; i >= 0; i--) {
            char ch = signature.charAt(i);
            if (ch == ')') {
                depth++;
            } else if (ch == '(' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 when the parentheses from open onward never balance.
     */
    private int matchingClose(int open) {
        int depth = 0;
        for (int i = open; i < signature.length(); i++) {
            char ch = signature.charAt(i);
            if (ch == '(') {
                depth++;
            } else if (ch == ')' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unicode letters and digits count as identifier characters, as does '_'.
     */
    private static boolean isIdentifierChar(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_';
    }
}
