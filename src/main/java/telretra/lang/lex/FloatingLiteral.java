package telretra.lang.lex;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/**
 * A floating-point constant parsed into both a {@code double} and a {@code float} value,
 * together with its suffix and the radix it was written in. Decimal and hexadecimal
 * floating constants are supported; a decimal constant's exponent marker is
 * {@code e}/{@code E} and a hexadecimal one's is {@code p}/{@code P}.
 */
public record FloatingLiteral(double value, float singleValue, FloatingSuffix suffix, int radix) {

    /// Parses a floating-point constant token. On missing digits, a missing exponent,
    /// or an invalid or decimal-floating suffix, reports the matching diagnostic and
    /// parses the well-defined portion of the constant.
    /// @param token      the floating-point constant token
    /// @param sink       the diagnostic sink
    /// @return           the parsed literal
    public static FloatingLiteral parse(Token token, DiagnosticSink sink) {
        String text = token.text();
        boolean hex = text.startsWith("0x") || text.startsWith("0X");
        int radix = hex ? 16 : 10;
        // Built in Java's literal syntax so that Double.parseDouble and Float.parseFloat accept
        // it; a hexadecimal constant keeps its "0x" prefix for that reason.
        StringBuilder parseable = new StringBuilder(hex ? "0x" : "");
        StringBuilder digits = new StringBuilder();
        // digits collects the scanned digits, and index is the offset where the scan stopped.
        int index = DigitSequences.scan(token, hex ? 2 : 0, radix, digits, sink);
        parseable.append(digits);
        boolean haveDigits = !digits.isEmpty();
        boolean hasFraction = false;
        if (index < text.length() && text.charAt(index) == '.') {
            hasFraction = true;
            digits.setLength(0);
            index = DigitSequences.scan(token, index + 1, radix, digits, sink);
            parseable.append('.').append(digits);
            haveDigits |= !digits.isEmpty();
        }
        boolean wellFormed = true;
        if (!haveDigits) {
            report(token, sink, "missing_digits");
            wellFormed = false;
        }
        char exponentMarker = hex ? 'p' : 'e';
        // A hexadecimal constant always needs a 'p' exponent, while a decimal one needs 'e' only
        // if it has no fraction. For example, "0x1.8" is completed as "0x1.8p0" and "12" as
        // "12e0"; "1.5" needs nothing.
        if (index < text.length() && Character.toLowerCase(text.charAt(index)) == exponentMarker) {
            // The marker is appended in lower case whatever case the source used.
            parseable.append(exponentMarker);
            index++;
            if (index < text.length() && (text.charAt(index) == '+' || text.charAt(index) == '-')) {
                parseable.append(text.charAt(index));
                index++;
            }
            digits.setLength(0);
            // Exponent digits are always decimal, even in a hexadecimal constant.
            index = DigitSequences.scan(token, index, 10, digits, sink);
            if (digits.isEmpty()) {
                // Appending "0" keeps the text parseable, so "1.5e" becomes "1.5e0".
                parseable.append('0');
                if (wellFormed) {
                    report(token, sink, "missing_exponent");
                    wellFormed = false;
                }
            } else {
                parseable.append(digits);
            }
        } else if (hex || !hasFraction) {
            // Missing the mandatory exponent ('e') or the binary exponent ('p').
            parseable.append(exponentMarker).append('0');
            // Only the first problem with a token is reported; wellFormed suppresses the later
            // ones.
            if (wellFormed) {
                report(token, sink, "missing_exponent");
                wellFormed = false;
            }
        }
        // The suffix is everything after the exponent, or after the digits when there is no
        // exponent.
        String suffixText = text.substring(index);
        FloatingSuffix suffix = FloatingSuffix.of(suffixText).orElse(null);
        if (suffix == null) {
            if (wellFormed) {
                report(token, sink, FloatingSuffix.isDecimalFloatingSuffix(suffixText)
                        ? "decimal_floating_suffix" : "invalid_suffix");
            }
            suffix = FloatingSuffix.NONE;
        }
        // Without any digits the text would not parse, for example "0x.p0", so zero is returned
        // instead.
        if (!haveDigits) {
            return new FloatingLiteral(0.0d, 0.0f, suffix, radix);
        }
        String source = parseable.toString();
        // Rounds to the nearest representable value; a constant too large for the type
        // yields infinity.
        return new FloatingLiteral(Double.parseDouble(source), Float.parseFloat(source), suffix, radix);
    }

    private static void report(Token token, DiagnosticSink sink, String reason) {
        sink.report(DiagnosticCode.INVALID_NUMERIC_LITERAL, token.span(), "literal", token.text(), "reason", reason);
    }
}
