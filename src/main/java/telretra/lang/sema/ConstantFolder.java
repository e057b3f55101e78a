/*
 * Folds C-style constant expressions over exact BigInteger integers, doubles, and address or
 * null-pointer values, taking type widths, signedness and diagnostics from the shared analysis.
 * Binary operations dispatch on operand kinds to integer, floating or pointer folding. Integer
 * results are reduced to the result type's width by wrap, and arithmetic that can overflow goes
 * through wrapChecked, which first reports signed overflow. Conversion is routed by the category
 * of the target type. A null result marks an operation the folder declines to fold, and
 * comparisons yield int 0 or 1.
 */
package telretra.lang.sema;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.BinaryOperator;
import telretra.lang.ast.UnaryOperator;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.FloatingType;
import telretra.lang.types.IntegerType;
import telretra.lang.types.NullptrType;

final class ConstantFolder {

    /**
     * Supplies the layout used for bit widths and signedness, and the sink for overflow
     * diagnostics.
     */
    private final Analysis analysis;

    ConstantFolder(Analysis analysis) {
        this.analysis = analysis;
    }

    // ---- integer wrapping ------------------------------------------------------------------

    BigInteger minOf(CType integerType) {
        // Unsigned types start at zero, and signed types start at -2^(bits-1); for example, 32
        // bits gives -2147483648.
        if (!analysis.layout.isSigned(integerType)) {
            return BigInteger.ZERO;
        }
        return BigInteger.ONE.shiftLeft(analysis.layout.bitsOf(integerType) - 1).negate();
    }

    BigInteger maxOf(CType integerType) {
        // Bool's maximum is 1, whatever its storage width.
        if (integerType.unqualified() instanceof IntegerType i && i.isBool()) {
            return BigInteger.ONE;
        }
        int bits = analysis.layout.bitsOf(integerType);
        // Signed types give one bit to the sign, so 8 bits gives 127 signed and 255 unsigned.
        int magnitude = analysis.layout.isSigned(integerType) ? bits - 1 : bits;
        return BigInteger.ONE.shiftLeft(magnitude).subtract(BigInteger.ONE);
    }

    boolean fits(BigInteger value, CType integerType) {
        return value.compareTo(minOf(integerType)) >= 0
            && value.compareTo(maxOf(integerType)) <= 0;
    }

    IntegerValue wrap(BigInteger exact, CType type) {
        CType unqualified = type.unqualified();
        // Bool does not wrap; any nonzero value becomes 1.
        if (unqualified instanceof IntegerType i && i.isBool()) {
            return new IntegerValue(exact.signum() == 0 ? BigInteger.ZERO : BigInteger.ONE,
                unqualified);
        }
        int bits = analysis.layout.bitsOf(unqualified);
        BigInteger modulus = BigInteger.ONE.shiftLeft(bits);
        // BigInteger.mod always returns a non-negative value, so negative inputs land in [0,
        // 2^bits).
        BigInteger reduced = exact.mod(modulus);
        // The top bit is reinterpreted as the sign: for 8-bit signed, 200 becomes 200-256 = -56,
        // and -1 becomes 255 and then back to -1.
        if (analysis.layout.isSigned(unqualified) && reduced.testBit(bits - 1)) {
            reduced = reduced.subtract(modulus);
        }
        return new IntegerValue(reduced, unqualified);
    }

    IntegerValue wrapChecked(BigInteger exact, CType type, Span span) {
        // Only signed overflow is reported, and unsigned results wrap silently; 2147483647+1 in a
        // 32-bit int is reported and then wraps to -2147483648.
        if (analysis.layout.isSigned(type) && !fits(exact, type)) {
            analysis.report(DiagnosticCode.CONSTANT_EXPRESSION_OVERFLOW, span,
                "type", Analysis.spell(type.unqualified()), "value", exact.toString());
        }
        return wrap(exact, type);
    }

    // ---- conversion ------------------------------------------------------------------------

    @Nullable ConstantValue convert(ConstantValue value, CType target) {
        CType type = target.unqualified();
        if (type.isInteger()) {
            return toInteger(value, type);
        }
        if (type.isFloating()) {
            return toFloating(value, type);
        }
        if (type.isPointer()) {
            return switch (value) {
                // Only an integer zero becomes a null pointer, and other integers and floating
                // values stay unfolded.
                case IntegerValue i -> i.isZero() ? new NullPointerValue(type) : null;
                case NullPointerValue n -> new NullPointerValue(type);
                case AddressValue s -> s.withType(type);
                case FloatingValue f -> null;
            };
        }
        if (type instanceof NullptrType) {
            return switch (value) {
                case NullPointerValue n -> new NullPointerValue(type);
                case IntegerValue i when i.isZero() -> new NullPointerValue(type);
                default -> null;
            };
        }
        return null;
    }

    private @Nullable ConstantValue toInteger(ConstantValue value, CType type) {
        // Bool conversion tests for nonzero instead of truncating, so 0.5 becomes 1, not 0.
        boolean toBool = type instanceof IntegerType i && i.isBool();
        return switch (value) {
            case IntegerValue i -> wrap(i.value(), type);
            case FloatingValue f -> {
                if (toBool) {
                    yield IntegerValue.of(f.value() != 0 ? 1 : 0, type);
                }
                // NaN and infinities have no integer value, and the BigDecimal constructor would
                // throw on them.
                if (Double.isNaN(f.value()) || Double.isInfinite(f.value())) {
                    yield null;
                }
                // toBigInteger truncates toward zero (-2.7 gives -2), and out-of-range results are
                // left unfolded instead of wrapped; for example, 300.0 to an 8-bit unsigned type
                // gives null.
                BigInteger truncated = new BigDecimal(f.value()).toBigInteger();
                yield fits(truncated, type) ? new IntegerValue(truncated, type) : null;
            }
            // An address converts to bool true, and a null pointer to false.
            case AddressValue s -> toBool ? IntegerValue.of(1, type) : null;
            case NullPointerValue n -> toBool ? IntegerValue.of(0, type) : null;
        };
    }

    private @Nullable ConstantValue toFloating(ConstantValue value, CType type) {
        double result = switch (Objects.requireNonNull(value)) {
            case IntegerValue i -> i.value().doubleValue();
            case FloatingValue f -> f.value();
            case AddressValue s -> Double.NaN;
            case NullPointerValue n -> Double.NaN;
        };
        // The NaN chosen for pointer values above is discarded here, because pointers have no
        // floating value.
        if (value instanceof AddressValue || value instanceof NullPointerValue) {
            return null;
        }
        return floating(result, type);
    }

    FloatingValue floating(double value, CType type) {
        // Float targets round the double to float precision and then hold it widened back as a
        // double.
        boolean single = type.unqualified() instanceof FloatingType f
            && f.kind() == FloatingType.FloatingKind.FLOAT;
        return new FloatingValue(single ? (float) value : value, type.unqualified());
    }

    // ---- unary -----------------------------------------------------------------------------

    @Nullable ConstantValue unary(UnaryOperator operator, ConstantValue operand, CType resultType,
            Span span) {
        return switch (operator) {
            case PLUS -> operand;
            case MINUS -> switch (Objects.requireNonNull(operand)) {
                // Negation can overflow: -(-2147483648) in a 32-bit int is reported and wraps back
                // to -2147483648.
                case IntegerValue i -> wrapChecked(i.value().negate(), resultType, span);
                case FloatingValue f -> floating(-f.value(), resultType);
                default -> null;
            };
            // BigInteger.not gives -a-1, which wrap then maps into range; for example, ~0 as 8-bit
            // unsigned is -1 mod 256 = 255.
            case BITWISE_NOT -> operand instanceof IntegerValue i
                ? wrap(i.value().not(), resultType) : null;
            // The result is always int, whatever the operand kind.
            case LOGICAL_NOT -> IntegerValue.of(operand.isZero() ? 1 : 0, IntegerType.INT);
            case DEREFERENCE, ADDRESS_OF -> null;
        };
    }

    // ---- binary ----------------------------------------------------------------------------

    @Nullable ConstantValue binary(BinaryOperator operator, ConstantValue left, ConstantValue right,
            CType resultType, Span span) {
        // An integer mixed with a floating value falls through to pointerBinary and yields null,
        // so operands must already share a kind.
        if (left instanceof IntegerValue a && right instanceof IntegerValue b) {
            return integerBinary(operator, a.value(), b.value(), resultType, span);
        }
        if (left instanceof FloatingValue a && right instanceof FloatingValue b) {
            return floatingBinary(operator, a.value(), b.value(), resultType);
        }
        return pointerBinary(operator, left, right);
    }

    private @Nullable ConstantValue integerBinary(BinaryOperator operator, BigInteger a,
            BigInteger b, CType resultType, Span span) {
        return switch (operator) {
            case MULTIPLY -> wrapChecked(a.multiply(b), resultType, span);
            // Division by zero is not folded, and divide and remainder truncate toward zero: -7/2
            // = -3 and -7%2 = -1.
            case DIVIDE -> b.signum() == 0 ? null : wrapChecked(a.divide(b), resultType, span);
            case REMAINDER -> b.signum() == 0 ? null : wrapChecked(a.remainder(b), resultType, span);
            case ADD -> wrapChecked(a.add(b), resultType, span);
            case SUBTRACT -> wrapChecked(a.subtract(b), resultType, span);
            case SHIFT_LEFT, SHIFT_RIGHT -> shift(operator, a, b, resultType);
            case LESS -> comparison(a.compareTo(b) < 0);
            case GREATER -> comparison(a.compareTo(b) > 0);
            case LESS_EQUAL -> comparison(a.compareTo(b) <= 0);
            case GREATER_EQUAL -> comparison(a.compareTo(b) >= 0);
            case EQUAL -> comparison(a.equals(b));
            case NOT_EQUAL -> comparison(!a.equals(b));
            // Bitwise results are wrapped without an overflow report.
            case BITWISE_AND -> wrap(a.and(b), resultType);
            case BITWISE_XOR -> wrap(a.xor(b), resultType);
            case BITWISE_OR -> wrap(a.or(b), resultType);
            // The logical operators are not folded here.
            case LOGICAL_AND, LOGICAL_OR -> null;
        };
    }

    private @Nullable ConstantValue shift(BinaryOperator operator, BigInteger a, BigInteger b,
            CType resultType) {
        int width = analysis.layout.bitsOf(resultType);
        if (b.signum() < 0 || b.compareTo(BigInteger.valueOf(width)) >= 0) {
            // Negative shift counts and counts not less than the operand width are not folded.
            return null;
        }
        // The range check above guarantees that the count fits in an int.
        int count = b.intValue();
        // Left shifts wrap without a diagnostic (1 << 31 in a 32-bit int gives -2147483648), and
        // BigInteger.shiftRight rounds toward negative infinity, so -5 >> 1 = -3.
        return operator == BinaryOperator.SHIFT_LEFT
            ? wrap(a.shiftLeft(count), resultType)
            : wrap(a.shiftRight(count), resultType);
    }

    private @Nullable ConstantValue floatingBinary(BinaryOperator operator, double a, double b,
            CType resultType) {
        return switch (operator) {
            case MULTIPLY -> floating(a * b, resultType);
            // Division by zero follows IEEE rules and folds to an infinity or NaN.
            case DIVIDE -> floating(a / b, resultType);
            case ADD -> floating(a + b, resultType);
            case SUBTRACT -> floating(a - b, resultType);
            case LESS -> comparison(a < b);
            case GREATER -> comparison(a > b);
            case LESS_EQUAL -> comparison(a <= b);
            case GREATER_EQUAL -> comparison(a >= b);
            // NaN compares unequal to everything, so NaN == NaN folds to 0.
            case EQUAL -> comparison(a == b);
            case NOT_EQUAL -> comparison(a != b);
            // Remainder, shifts, bitwise and logical operators are not folded for floating
            // operands.
            default -> null;
        };
    }

    private static @Nullable ConstantValue pointerBinary(BinaryOperator operator,
            ConstantValue left, ConstantValue right) {
        // Only two nulls, or a null against an address, are folded; a null compares unequal to an
        // address, and two addresses are left unfolded.
        boolean bothNull = left instanceof NullPointerValue && right instanceof NullPointerValue;
        boolean oneNull = (left instanceof NullPointerValue) != (right instanceof NullPointerValue)
            && (left instanceof AddressValue || right instanceof AddressValue);
        if (!bothNull && !oneNull) {
            return null;
        }
        return switch (operator) {
            case EQUAL -> comparison(bothNull);
            case NOT_EQUAL -> comparison(!bothNull);
            default -> null;
        };
    }

    /**
     * Integer, floating and pointer comparisons all share this int 0 or 1 result.
     */
    static IntegerValue comparison(boolean result) {
        return IntegerValue.of(result ? 1 : 0, IntegerType.INT);
    }
}
