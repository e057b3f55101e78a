package telretra.lang.libc;

import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.SyscallTable;

/**
 * The {@code <math.h>} functions, each in its {@code double} form and its {@code float} form
 * (suffix {@code f}). A {@code double} travels as its 64-bit pattern in the argument and result
 * slots, a {@code float} as its 32-bit pattern. A domain error (a NaN from arguments that are
 * not NaN) sets {@code errno} to {@code EDOM}; a pole or overflow (an infinity from finite
 * arguments) sets it to {@code ERANGE}.
 */
final class Maths {

  private Maths() {}

  /** The {@code double} argument at {@code index}, from its bit pattern. */
  static double doubleArgument(SyscallContext context, int index) {
    return Double.longBitsToDouble(context.argument(index));
  }

  /** The {@code float} argument at {@code index}, from the low 32 bits of its slot. */
  static float floatArgument(SyscallContext context, int index) {
    return Float.intBitsToFloat(context.intArgument(index));
  }

  static void bind(SyscallTable.Builder builder) {
    unary(builder, "fabs", Costs.MATH_SIMPLE, Math::abs);
    unary(builder, "floor", Costs.MATH_SIMPLE, Math::floor);
    unary(builder, "ceil", Costs.MATH_SIMPLE, Math::ceil);
    unary(builder, "trunc", Costs.MATH_SIMPLE, Maths::trunc);
    unary(builder, "round", Costs.MATH_SIMPLE, Maths::round);
    unary(builder, "sqrt", Costs.MATH_SIMPLE, Math::sqrt);
    unary(builder, "cbrt", Costs.MATH_TRANSCENDENTAL, Math::cbrt);
    unary(builder, "exp", Costs.MATH_TRANSCENDENTAL, Math::exp);
    unary(builder, "exp2", Costs.MATH_TRANSCENDENTAL, x -> Math.pow(2.0, x));
    unary(builder, "expm1", Costs.MATH_TRANSCENDENTAL, Math::expm1);
    unary(builder, "log", Costs.MATH_TRANSCENDENTAL, Math::log);
    unary(builder, "log2", Costs.MATH_TRANSCENDENTAL, Maths::log2);
    unary(builder, "log10", Costs.MATH_TRANSCENDENTAL, Math::log10);
    unary(builder, "log1p", Costs.MATH_TRANSCENDENTAL, Math::log1p);
    unary(builder, "sin", Costs.MATH_TRANSCENDENTAL, Math::sin);
    unary(builder, "cos", Costs.MATH_TRANSCENDENTAL, Math::cos);
    unary(builder, "tan", Costs.MATH_TRANSCENDENTAL, Math::tan);
    unary(builder, "asin", Costs.MATH_TRANSCENDENTAL, Math::asin);
    unary(builder, "acos", Costs.MATH_TRANSCENDENTAL, Math::acos);
    unary(builder, "atan", Costs.MATH_TRANSCENDENTAL, Math::atan);
    unary(builder, "sinh", Costs.MATH_TRANSCENDENTAL, Math::sinh);
    unary(builder, "cosh", Costs.MATH_TRANSCENDENTAL, Math::cosh);
    unary(builder, "tanh", Costs.MATH_TRANSCENDENTAL, Math::tanh);
    binary(builder, "fmod", Costs.MATH_SIMPLE, (x, y) -> x % y);
    binary(builder, "remainder", Costs.MATH_SIMPLE, Math::IEEEremainder);
    binary(builder, "fmin", Costs.MATH_SIMPLE, Maths::fmin);
    binary(builder, "fmax", Costs.MATH_SIMPLE, Maths::fmax);
    binary(builder, "fdim", Costs.MATH_SIMPLE, (x, y) -> x > y ? x - y : Double.isNaN(x - y) ? x - y : 0.0);
    binary(builder, "copysign", Costs.MATH_SIMPLE, Math::copySign);
    binary(builder, "pow", Costs.MATH_TRANSCENDENTAL, Math::pow);
    binary(builder, "atan2", Costs.MATH_TRANSCENDENTAL, Math::atan2);
    binary(builder, "hypot", Costs.MATH_TRANSCENDENTAL, Math::hypot);
    builder.bind("ldexp", 2, Costs.MATH_SIMPLE, "double ldexp(double x, int exp)",
        context -> {
          double x = doubleArgument(context, 0);
          context.result(Double.doubleToRawLongBits(checked(context, x, Math.scalb(x, context.intArgument(1)))));
        });
    builder.bind("ldexpf", 2, Costs.MATH_SIMPLE, "float ldexpf(float x, int exp)",
        context -> {
          float x = floatArgument(context, 0);
          float result = (float) checked(context, x, Math.scalb(x, context.intArgument(1)));
          context.result(Float.floatToRawIntBits(result));
        });
  }

  private static void unary(SyscallTable.Builder builder, String name, int cost, DoubleUnaryOperator operation) {
    builder.bind(name, 1, cost, "double " + name + "(double x)", context -> {
      double x = doubleArgument(context, 0);
      context.result(Double.doubleToRawLongBits(checked(context, x, operation.applyAsDouble(x))));
    });
    builder.bind(name + "f", 1, cost, "float " + name + "f(float x)", context -> {
      float x = floatArgument(context, 0);
      float result = (float) operation.applyAsDouble(x);
      context.result(Float.floatToRawIntBits((float) checked(context, x, result)));
    });
  }

  private static void binary(SyscallTable.Builder builder, String name, int cost, DoubleBinaryOperator operation) {
    builder.bind(name, 2, cost, "double " + name + "(double x, double y)", context -> {
      double x = doubleArgument(context, 0);
      double y = doubleArgument(context, 1);
      double result = operation.applyAsDouble(x, y);
      context.result(Double.doubleToRawLongBits(checked(context, x, y, result)));
    });
    builder.bind(name + "f", 2, cost, "float " + name + "f(float x, float y)", context -> {
      float x = floatArgument(context, 0);
      float y = floatArgument(context, 1);
      float result = (float) operation.applyAsDouble(x, y);
      context.result(Float.floatToRawIntBits((float) checked(context, x, y, result)));
    });
  }

  /** Reports a domain or range error of a one-argument function through {@code errno}. */
  private static double checked(SyscallContext context, double x, double result) {
    return checked(context, x, 0.0, result);
  }

  /** Reports a domain or range error of a two-argument function through {@code errno}. */
  private static double checked(SyscallContext context, double x, double y, double result) {
    if (Double.isNaN(result) && !Double.isNaN(x) && !Double.isNaN(y)) {
      Errno.set(context, Errno.EDOM);
    } else if (Double.isInfinite(result) && Double.isFinite(x) && Double.isFinite(y)) {
      Errno.set(context, Errno.ERANGE);
    }
    return result;
  }

  private static double trunc(double x) {
    return x < 0 ? Math.ceil(x) : Math.floor(x);
  }

  /** Rounds halfway cases away from zero, as C's {@code round} does. */
  private static double round(double x) {
    double whole = trunc(x);
    return Math.abs(x - whole) >= 0.5 ? whole + Math.signum(x) : whole;
  }

  private static double log2(double x) {
    if (x > 0 && Double.isFinite(x) && Math.getExponent(x) >= Double.MIN_EXPONENT) {
      // Exact for powers of two.
      double mantissa = x / Math.scalb(1.0, Math.getExponent(x));
      return Math.getExponent(x) + Math.log(mantissa) / Math.log(2.0);
    }
    return Math.log(x) / Math.log(2.0);
  }

  /** A NaN argument loses to a number. */
  private static double fmin(double x, double y) {
    return Double.isNaN(x) ? y : Double.isNaN(y) ? x : Math.min(x, y);
  }

  private static double fmax(double x, double y) {
    return Double.isNaN(x) ? y : Double.isNaN(y) ? x : Math.max(x, y);
  }
}
