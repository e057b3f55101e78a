package telretra.lang.lex;

import java.math.BigInteger;
import java.util.List;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/**
 * An integer constant parsed into an unbounded integer value, together with the radix it
 * was written in and its suffix. {@link #candidateTypes} lists the types the constant may take.
 */
public record IntegerLiteral(BigInteger value, int radix, IntegerSuffix suffix) {

    /// 2^64 - 1; a constant above it without a bit-precise suffix is reported as too large.
    private static final BigInteger UNSIGNED_LONG_LONG_MAX = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

    /// Parses an integer constant token. On malformed input it reports a diagnostic and returns a
    /// placeholder literal rather than throwing.
    /// @param token     the integer constant token
    /// @param sink      the diagnostic sink
    /// @return          the parsed literal, or {@code 0} without a suffix if it has no digits
    public static IntegerLiteral parse(Token token, DiagnosticSink sink) {
        String text = token.text();
        int radix = 10;
        int prefixLength = 0;
        if (text.startsWith("0x") || text.startsWith("0X")) {
            radix = 16;
            prefixLength = 2;
        } else if (text.startsWith("0b") || text.startsWith("0B")) {
            radix = 2;
            prefixLength = 2;
        } else if (text.startsWith("0")) {
            radix = 8;
        }
        StringBuilder digits = new StringBuilder();
        int index = DigitSequences.scan(token, prefixLength, radix, digits, sink);
        String suffix = text.substring(index);
        // A digit beyond the radix stops the scan. For example, in "09" or "0b2" the rest starts
        // with a digit, so the diagnostic is invalid_digit rather than invalid_suffix.
        boolean digitOutsideRadix = !suffix.isEmpty() && CharacterClasses.isDigit(suffix.charAt(0));
        if (digits.isEmpty()) {
            report(token, sink, digitOutsideRadix ? "invalid_digit" : "missing_digits");
            // A bare "0x" or "0b" reaches this point and is reported as missing_digits.
            return new IntegerLiteral(BigInteger.ZERO, radix, IntegerSuffix.NONE);
        }
        BigInteger value = new BigInteger(digits.toString(), radix);
        IntegerSuffix integerSuffix = IntegerSuffix.of(suffix).orElse(null);
        if (integerSuffix == null) {
            // A digit beyond the radix stops the digit scan, so the rest starts with that digit.
            report(token, sink, digitOutsideRadix ? "invalid_digit" : "invalid_suffix");
            integerSuffix = IntegerSuffix.NONE;
        }
        // A bit-precise constant is not limited to 64 bits.
        if (!integerSuffix.isBitPrecise() && value.compareTo(UNSIGNED_LONG_LONG_MAX) > 0) {
            sink.report(DiagnosticCode.INTEGER_CONSTANT_TOO_LARGE, token.span(), "literal", text);
        }
        return new IntegerLiteral(value, radix, integerSuffix);
    }

    private static void report(Token token, DiagnosticSink sink, String reason) {
        sink.report(DiagnosticCode.INVALID_NUMERIC_LITERAL, token.span(), "literal", token.text(), "reason", reason);
    }

    /// The value's low 64 bits, i.e. its two's-complement representation.
    /// @return       the value's low 64 bits
    public long longBits() {
        // Bits above 64 are dropped, so 2^64 - 1 gives -1.
        return value.longValue();
    }

    /// @return        whether the value fits in a {@code signed long} (two's complement)
    public boolean fitsInLong() {
        // For a nonnegative value, a bitLength of at most 63 means the value is at most 2^63 - 1.
        return value.bitLength() <= 63;
    }

    /// @return        whether the value fits in an {@code unsigned long}
    public boolean fitsInUnsignedLong() {
        // For a nonnegative value, a bitLength of at most 64 means the value is at most 2^64 - 1.
        return value.bitLength() <= 64;
    }

    /// The types this constant may take, chosen by its suffix and the radix it was spelled in,
    /// in ascending order. A decimal constant without a {@code u} suffix gets no unsigned
    /// candidate; an octal, binary or hexadecimal one does.
    /// @return    the candidate set for the constant's suffix
    public List<IntegerTypeCandidate> candidateTypes() {
        return IntegerTypeCandidate.candidatesFor(radix, suffix);
    }

}
