/*
 * Registers with a syscall table builder the handlers behind assertion failure, the unreachable
 * marker, errno lookup, variadic argument fetch, floating-point classification and sign tests, and
 * the clock, time and difftime functions. Each handler reads its arguments from the SyscallContext
 * and then either sets a result or raises a fault. When an Access or Errno helper yields null,
 * false or a zero address, the handler returns without setting a result. A va_list is two 64-bit
 * words, the next slot address followed by the end address, and time values come from the cycle
 * counter.
 */
package telretra.lang.libc;

import java.nio.charset.StandardCharsets;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.SyscallTable;

/**
 * Internal backing helpers for the {@code telretra.h} header declarations: assertion failure, errno
 * storage, variadic argument fetch and the subset of {@code math.h} and {@code time.h} whose only
 * inputs are the register file or the virtual machine's cycle counter.
 */
final class RuntimeHelpers {

  private RuntimeHelpers() {}

  /** The logical {@code CLOCKS_PER_SEC}: cycle-counter ticks per second. */
  static final long CLOCKS_PER_SEC = 1_000_000L;

  /** The {@code fpclassify} sort of a value (C17 7.12.3.1). */
  static final int FP_NAN = 0;

  /**
   * The five categories are distinct codes 0 to 4, and classify returns exactly one of them.
   */
  static final int FP_INFINITE = 1;
  static final int FP_ZERO = 2;
  static final int FP_SUBNORMAL = 3;
  static final int FP_NORMAL = 4;

  static void bind(SyscallTable.Builder builder) {
    builder.bind(
        "__telretra_assert_fail",
        3,
        Costs.RUNTIME_HELPER,
        "void __telretra_assert_fail(const char *expression, const char *file, int line)",
        RuntimeHelpers::assertFail);
    builder.bind(
        "__telretra_unreachable",
        0,
        Costs.RUNTIME_HELPER,
        "void __telretra_unreachable(void)",
        context -> context.fault(DiagnosticCode.ABORTED, "reason", "unreachable"));
    builder.bind(
        "__telretra_errno_location",
        0,
        Costs.RUNTIME_HELPER,
        "int *__telretra_errno_location(void)",
        RuntimeHelpers::errnoLocation);
    // Both fetches share vaArg, which returns the slot's raw 64 bits with no conversion between
    // integer and floating forms.
    builder.bind("__telretra_va_arg_i", 1, Costs.RUNTIME_HELPER, "long long __telretra_va_arg_i(va_list *ap)", RuntimeHelpers::vaArg);
    builder.bind("__telretra_va_arg_f", 1, Costs.RUNTIME_HELPER, "double __telretra_va_arg_f(va_list *ap)", RuntimeHelpers::vaArg);
    // Floating results are handed over as raw IEEE 754 bit patterns, as in difftime below.
    builder.bind(
        "__telretra_inf",
        0,
        Costs.RUNTIME_HELPER,
        "double __telretra_inf(void)",
        context -> context.result(Double.doubleToRawLongBits(Double.POSITIVE_INFINITY)));
    builder.bind(
        "__telretra_nan",
        0,
        Costs.RUNTIME_HELPER,
        "double __telretra_nan(void)",
        context -> context.result(Double.doubleToRawLongBits(Double.NaN)));
    builder.bind(
        "__telretra_fpclassify",
        1,
        Costs.RUNTIME_HELPER,
        "int __telretra_fpclassify(double x)",
        context -> context.result(classify(Maths.doubleArgument(context, 0))));
    builder.bind(
        "__telretra_fpclassifyf",
        1,
        Costs.RUNTIME_HELPER,
        "int __telretra_fpclassifyf(float x)",
        context -> context.result(classify(Maths.floatArgument(context, 0))));
    // A signed comparison on the raw 64-bit argument is true exactly when bit 63 is set, so -0.0
    // and a negative NaN report 1.
    builder.bind(
        "__telretra_signbit",
        1,
        Costs.RUNTIME_HELPER,
        "int __telretra_signbit(double x)",
        context -> context.result(context.argument(0) < 0 ? 1L : 0L));
    // Here the test is on the 32-bit int view of the argument, so bit 31, the float's sign bit,
    // decides.
    builder.bind(
        "__telretra_signbitf",
        1,
        Costs.RUNTIME_HELPER,
        "int __telretra_signbitf(float x)",
        context -> context.result(context.intArgument(0) < 0 ? 1L : 0L));
    // The raw cycle count is returned; at CLOCKS_PER_SEC of 1,000,000, a count of 2,500,000 means
    // 2.5 seconds.
    builder.bind("clock", 0, Costs.TIME, "clock_t clock(void)", context -> context.result(context.cycles()));
    builder.bind("time", 1, Costs.TIME, "time_t time(time_t *result)", RuntimeHelpers::time);
    // Both operands are converted to double before subtracting, so the difference cannot overflow
    // a long.
    builder.bind(
        "difftime",
        2,
        Costs.TIME,
        "double difftime(time_t end, time_t start)",
        context ->
            context.result(Double.doubleToRawLongBits((double) context.argument(0) - (double) context.argument(1))));
  }

  private static void assertFail(SyscallContext context) {
    byte[] expression = Access.readString(context, context.argument(0), -1);
    // A failed read produces neither a fault nor a result here.
    if (expression == null) {
      return;
    }
    byte[] file = Access.readString(context, context.argument(1), -1);
    if (file == null) {
      return;
    }
    context.fault(
        DiagnosticCode.ABORTED,
        "reason", "assert",
        "expression", new String(expression, StandardCharsets.UTF_8),
        "file", new String(file, StandardCharsets.UTF_8),
        "line", context.intArgument(2));
  }

  private static void errnoLocation(SyscallContext context) {
    long address = Errno.location(context);
    if (address != 0) {
      context.result(address);
    }
  }

  /** Fetches the next 64-bit slot through the {@code va_list} position word and advances it. */
  private static void vaArg(SyscallContext context) {
    long list = context.argument(0);
    Long next = Access.loadLong(context, list);
    if (next == null) {
      return;
    }
    Long end = Access.loadLong(context, list + 8);
    if (end == null) {
      return;
    }
    // The reported position is (end - next) / 8, which is never positive here; next equal to end
    // gives 0.
    if (next >= end) {
      context.fault(
          DiagnosticCode.VA_ARG_EXHAUSTED,
          "position",
          (end.longValue() - next.longValue()) / 8);
      return;
    }
    Long value = Access.loadLong(context, next);
    if (value == null) {
      return;
    }
    // The position word advances by one 8-byte slot, and the value is returned only if that store
    // succeeds.
    if (Access.storeLong(context, list, next + 8)) {
      context.result(value);
    }
  }

  /** Classifies a double by IEEE 754 category (C17 7.12.3.1). */
  static int classify(double x) {
    if (Double.isNaN(x)) {
      return FP_NAN;
    }
    if (Double.isInfinite(x)) {
      return FP_INFINITE;
    }
    // This comparison is true for both +0.0 and -0.0.
    if (x == 0.0d) {
      return FP_ZERO;
    }
    // A nonzero magnitude below the smallest normal double, such as 1e-310, is subnormal.
    return Math.abs(x) < Double.MIN_NORMAL ? FP_SUBNORMAL : FP_NORMAL;
  }

  /** Classifies a float by IEEE 754 category (C17 7.12.3.1). */
  static int classify(float x) {
    if (Float.isNaN(x)) {
      return FP_NAN;
    }
    if (Float.isInfinite(x)) {
      return FP_INFINITE;
    }
    if (x == 0.0f) {
      return FP_ZERO;
    }
    // For example, 1e-40f lies below Float.MIN_NORMAL (about 1.18e-38) and so is subnormal.
    return Math.abs(x) < Float.MIN_NORMAL ? FP_SUBNORMAL : FP_NORMAL;
  }

  /**
   * {@code time} reports the virtual machine's cycle counter as seconds; a null result pointer is
   * tolerated and only the return value is produced.
   */
  private static void time(SyscallContext context) {
    // Integer division truncates, so 2,999,999 cycles give 1 second and 3,000,000 give 3.
    long seconds = context.cycles() / CLOCKS_PER_SEC;
    long pointer = context.argument(0);
    // A zero pointer skips the store; a failed store returns without a result.
    if (pointer != 0 && !Access.storeLong(context, pointer, seconds)) {
      return;
    }
    context.result(seconds);
  }
}
