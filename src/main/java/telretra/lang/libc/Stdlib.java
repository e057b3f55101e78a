package telretra.lang.libc;

import java.util.Objects;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.vm.BuiltinSyscalls;
import telretra.lang.vm.Syscall;
import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.SyscallTable;
import telretra.lang.vm.VmMemory;

/**
 * Registers the {@code <stdlib.h>} core: the {@code malloc} family, the numeric conversions, the random number
 * generator, the low-level process exits and the integer arithmetic helpers. {@code malloc}, {@code calloc} and
 * {@code realloc} share the virtual memory allocator; the {@code strto*} calls store their end pointer through the
 * caller's cell when one is given.
 */
final class Stdlib {

    /** The largest value {@code rand} can produce. */
    static final int RAND_MAX = Integer.MAX_VALUE;

    /** The host state key holding the {@code rand} generator state. */
    static final String RAND_KEY = "libc.rand";

    /**
     * The multiplier and increment drive a 64-bit linear congruential step in rand; Java long
     * multiplication and addition wrap modulo 2^64, so the step never overflows into an exception.
     */
    private static final long RAND_MULTIPLIER = 6364136223846793005L;

    private static final long RAND_INCREMENT = 1442695040888963407L;

    private Stdlib() {
    }

    /**
     * The second argument of each bind is the count of guest arguments the handler reads, which
     * can differ from the C prototype (see div).
     */
    static void bind(SyscallTable.Builder builder) {
        builder.bind("malloc", 1, Costs.ALLOCATOR, "void *malloc(size_t size)", Stdlib::malloc);
        builder.bind("calloc", 2, Costs.ALLOCATOR, "void *calloc(size_t count, size_t size)", Stdlib::calloc);
        builder.bind("realloc", 2, Costs.ALLOCATOR,
                "void *realloc(void *ptr, size_t size)", Stdlib::realloc);
        builder.bind("free", 1, Costs.ALLOCATOR, "void free(void *ptr)", builtin("free"));
        builder.bind("atoi", 1, Costs.PARSE, "int atoi(const char *s)", c -> ato(c, 10, false, true));
        builder.bind("atol", 1, Costs.PARSE, "long atol(const char *s)", c -> ato(c, 10, false, false));
        builder.bind("atoll", 1, Costs.PARSE, "long long atoll(const char *s)",
                c -> ato(c, 10, false, false));
        builder.bind("atof", 1, Costs.PARSE, "double atof(const char *s)", Stdlib::atof);
        builder.bind("strtol", 3, Costs.PARSE, "long strtol(const char *s, char **end, int base)",
                c -> strto(c, false));
        builder.bind("strtoul", 3, Costs.PARSE,
                "unsigned long strtoul(const char *s, char **end, int base)", c -> strto(c, true));
        builder.bind("strtoll", 3, Costs.PARSE, "long long strtoll(const char *s, char **end, int base)",
                c -> strto(c, false));
        builder.bind("strtoull", 3, Costs.PARSE,
                "unsigned long long strtoull(const char *s, char **end, int base)", c -> strto(c, true));
        builder.bind("strtod", 2, Costs.PARSE, "double strtod(const char *s, char **end)",
                c -> strtod(c, false));
        builder.bind("strtof", 2, Costs.PARSE, "float strtof(const char *s, char **end)",
                c -> strtod(c, true));
        builder.bind("rand", 0, Costs.RANDOM, "int rand(void)", Stdlib::rand);
        builder.bind("srand", 1, 2, "void srand(unsigned int seed)", Stdlib::srand);
        builder.bind("exit", 1, Costs.EXIT, "void exit(int status)", c -> c.halt(c.intArgument(0)));
        builder.bind("_Exit", 1, Costs.EXIT, "void _Exit(int status)", c -> c.halt(c.intArgument(0)));
        builder.bind("abort", 0, 1, "void abort(void)",
                c -> c.fault(DiagnosticCode.ABORTED, "reason", "abort"));
        builder.bind("abs", 1, Costs.ABS, "int abs(int n)", c -> c.result(Math.abs(c.intArgument(0))));
        builder.bind("labs", 1, Costs.ABS, "long labs(long n)",
                c -> c.result(Math.abs(c.argument(0))));
        builder.bind("llabs", 1, Costs.ABS, "long long llabs(long long n)",
                c -> c.result(Math.abs(c.argument(0))));
        // The div family takes three arguments though the prototype shows two: argument 0 is the
        // address of the caller's result struct, and numerator and denominator follow.
        builder.bind("div", 3, Costs.DIV, "div_t div(int numer, int denom)", c -> div(c, "int"));
        builder.bind("ldiv", 3, Costs.DIV, "ldiv_t ldiv(long numer, long denom)", c -> div(c, "long"));
        builder.bind("lldiv", 3, Costs.DIV, "lldiv_t lldiv(long long numer, long long denom)",
                c -> div(c, "long long"));
    }

    /**
     * Looks up a syscall from the builtin table by name.
     *
     * @param name the syscall name
     * @return the builtin syscall
     */
    private static Syscall builtin(String name) {
        // requireNonNull throws NullPointerException when the builtin table has no such name, so a
        // missing entry fails while binding (or, in realloc, on the call) rather than later.
        return Objects.requireNonNull(BuiltinSyscalls.table().find(name)).syscall();
    }

    /**
     * Signals memory exhaustion: writes {@code errno} as {@code ENOMEM} and returns the null pointer.
     *
     * @param context the syscall context to write through
     */
    private static void outOfMemory(SyscallContext context) {
        // errno is written before the null result so the guest sees both once the call returns.
        Errno.set(context, Errno.ENOMEM);
        context.result(0L);
    }

    /**
     * Allocates a block of the requested size, returning its guest address or the null pointer on exhaustion.
     *
     * @param context the syscall context to write through
     */
    private static void malloc(SyscallContext context) {
        long size = context.argument(0);
        // The allocator takes an int size, so anything above Integer.MAX_VALUE is reported as
        // exhaustion; a size_t with its top bit set reads as negative here and is rejected the
        // same way.
        if (size < 0L || size > Integer.MAX_VALUE) {
            outOfMemory(context);
            return;
        }
        long address = context.memory().allocate((int) size, context.span());
        if (address == 0L) {
            outOfMemory(context);
            return;
        }
        context.result(address);
    }

    /**
     * Allocates a zero-initialised block of {@code count * size} bytes, failing on multiplication overflow too.
     *
     * @param context the syscall context to write through
     */
    private static void calloc(SyscallContext context) {
        long count = context.argument(0);
        long size = context.argument(1);
        // A nonzero high word means the full product needs more than 64 bits; the sign test
        // catches products between 2^63 and 2^64. For example, count 2^32 and size 2^32 give high
        // word 1, and count 2^31 with size 2 gives 2^32, above Integer.MAX_VALUE.
        if (count < 0L || size < 0L || Math.multiplyHigh(count, size) != 0L
                || count * size < 0L || count * size > Integer.MAX_VALUE) {
            outOfMemory(context);
            return;
        }
        VmMemory memory = context.memory();
        long address = memory.allocate((int) (count * size), context.span());
        if (address == 0L) {
            outOfMemory(context);
            return;
        }
        // The zero fill is charged per byte on top of the allocator cost, so calloc costs more
        // than malloc of the same size.
        memory.fill((int) address, (int) (count * size), (byte) 0);
        context.charge(Costs.perBytes(count * size));
        context.result(address);
    }

    /**
     * Resizes a block, preserving its leading bytes; when the allocator answers {@code -1} the block is freed
     * instead.
     *
     * @param context the syscall context to write through
     */
    private static void realloc(SyscallContext context) {
        long pointer = context.argument(0);
        long size = context.argument(1);
        if (size < 0L || size > Integer.MAX_VALUE) {
            outOfMemory(context);
            return;
        }
        VmMemory memory = context.memory();
        long address = memory.reallocate(pointer, (int) size, context.span());
        // free is invoked with this same context, so it sees pointer as its argument 0 and sets
        // whatever result free sets.
        if (address == -1L) {
            builtin("free").invoke(context);
            return;
        }
        if (address == 0L) {
            outOfMemory(context);
            return;
        }
        context.result(address);
    }

    /**
     * Implements {@code atoi}/{@code atol}/{@code atoll}: parses a leading integer in base 10, narrowing for {@code atoi}.
     *
     * @param context the syscall context to write through
     * @param base the numeric base, 10
     * @param unsigned whether the result is unsigned
     * @param narrow whether the result is cast to {@code int} (for {@code atoi})
     */
    private static void ato(SyscallContext context, int base, boolean unsigned, boolean narrow) {
        // A null text means the read already reported its failure; the handler leaves without a
        // result.
        byte[] text = Access.readString(context, context.argument(0), -1L);
        if (text == null) {
            return;
        }
        NumberParsing.IntegerResult result = NumberParsing.parseInteger(text, base, unsigned);
        context.charge(Costs.perBytes(result.consumed()));
        // The int cast keeps only the low 32 bits of the parsed long, and the ato calls never
        // touch errno.
        context.result(narrow ? (int) result.value() : result.value());
    }

    /**
     * Implements {@code atof}, returning the IEEE 754 bits of the parsed value.
     *
     * @param context the syscall context to write through
     */
    private static void atof(SyscallContext context) {
        byte[] text = Access.readString(context, context.argument(0), -1L);
        if (text == null) {
            return;
        }
        NumberParsing.FloatingResult result = NumberParsing.parseDouble(text);
        context.charge(Costs.perBytes(result.consumed()));
        // Raw bits keep the exact pattern, NaN payloads included.
        context.result(Double.doubleToRawLongBits(result.value()));
    }

    /**
     * Implements the integer {@code strto*} family: parses a base-prefixed integer, stores the end pointer into the
     * caller's cell, and sets {@code errno} to {@code ERANGE}/{@code EINVAL} on overflow or a bad base.
     *
     * @param context the syscall context to write through
     * @param unsigned whether the result is unsigned
     */
    private static void strto(SyscallContext context, boolean unsigned) {
        long start = context.argument(0);
        long endPointer = context.argument(1);
        int base = context.intArgument(2);
        byte[] text = Access.readString(context, start, -1L);
        if (text == null) {
            return;
        }
        NumberParsing.IntegerResult result = NumberParsing.parseInteger(text, base, unsigned);
        context.charge(Costs.perBytes(result.consumed()));
        // An invalid base takes precedence, so ERANGE is set only for a valid base that
        // overflowed.
        if (result.invalidBase()) {
            Errno.set(context, Errno.EINVAL);
        } else if (result.overflow()) {
            Errno.set(context, Errno.ERANGE);
        }
        // The end pointer is start plus the bytes consumed; when the store fails, no result is
        // set.
        if (endPointer != 0L && !Access.storeLong(context, endPointer, start + result.consumed())) {
            return;
        }
        context.result(result.value());
    }

    /**
     * Implements {@code strtod}/{@code strtof}: parses a floating-point value, stores the end pointer, and sets
     * {@code errno} to {@code ERANGE} on a range error.
     *
     * @param context the syscall context to write through
     * @param single whether to parse as {@code float} ({@code strtof}) rather than {@code double}
     */
    private static void strtod(SyscallContext context, boolean single) {
        long start = context.argument(0);
        long endPointer = context.argument(1);
        byte[] text = Access.readString(context, start, -1L);
        if (text == null) {
            return;
        }
        NumberParsing.FloatingResult result = single ? NumberParsing.parseFloat(text) : NumberParsing.parseDouble(text);
        context.charge(Costs.perBytes(result.consumed()));
        if (result.outOfRange()) {
            Errno.set(context, Errno.ERANGE);
        }
        if (endPointer != 0L && !Access.storeLong(context, endPointer, start + result.consumed())) {
            return;
        }
        // strtof narrows to float first, so the result carries 32-bit float bits rather than
        // double bits.
        context.result(single
                ? Float.floatToRawIntBits((float) result.value())
                : Double.doubleToRawLongBits(result.value()));
    }

    /**
     * Implements {@code rand} with a deterministic generator whose state lives in host state, so two programs at the
     * same seed produce the same sequence.
     *
     * @param context the syscall context to write through
     */
    private static void rand(SyscallContext context) {
        byte[] state = context.hostState(RAND_KEY);
        // State that is absent or not exactly 8 bytes falls back to the run's options seed, so
        // rand without srand is still repeatable for a given seed.
        long value = state.length == Long.BYTES ? Errno.decode(state) : seedState(context.options().seed());
        value = value * RAND_MULTIPLIER + RAND_INCREMENT;
        context.hostState(RAND_KEY, Errno.encode(value));
        // Only the high bits of the state are used. Shifting by 33 leaves 31 bits, so results lie
        // in 0..RAND_MAX.
        context.result((int) (value >>> 33) & Integer.MAX_VALUE);
    }

    /**
     * Implements {@code srand}, reseeding the {@code rand} generator from the supplied seed.
     *
     * @param context the syscall context to write through
     */
    private static void srand(SyscallContext context) {
        // The seed is masked to its unsigned 32-bit value, so srand(-1) and srand(4294967295) seed
        // alike. It goes through the same seedState as the default path, so srand(s) matches a
        // fresh run whose options seed is s.
        context.hostState(RAND_KEY, Errno.encode(seedState(context.intArgument(0) & 0xFFFFFFFFL)));
    }

    /**
     * Mixes a seed into an initial non-trivial generator state (the SplitMix64 finaliser), so a zero or sparse seed
     * still diverges.
     *
     * @param seed the seed
     * @return the mixed state
     */
    static long seedState(long seed) {
        long z = seed + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * Implements {@code div}/{@code ldiv}/{@code lldiv}: computes quotient and remainder and stores them in the
     * caller's result struct; dividing by zero faults with an arithmetic diagnostic.
     *
     * @param context the syscall context to write through
     * @param type the element type name for the {@code div_t} fields, {@code int}, {@code long} or {@code long long}
     */
    private static void div(SyscallContext context, String type) {
        boolean narrow = type.equals("int");
        long target = context.argument(0);
        // The int variant reads its operands with intArgument, so the upper bits of those slots
        // are ignored.
        long numerator = narrow ? context.intArgument(1) : context.argument(1);
        long denominator = narrow ? context.intArgument(2) : context.argument(2);
        if (denominator == 0L) {
            context.fault(DiagnosticCode.DIVISION_BY_ZERO, "type", type, "left",
                    narrow ? (Object) Integer.valueOf((int) numerator) : Long.valueOf(numerator), "operator", "/",
                    "right", 0);
            return;
        }
        // Dividing in int arithmetic for div keeps Integer.MIN_VALUE / -1 at Integer.MIN_VALUE
        // instead of widening to 2^31. Java / and % truncate toward zero, so 7 / -2 gives quotient
        // -3 and remainder 1.
        long quotient = narrow ? (int) numerator / (int) denominator : numerator / denominator;
        long remainder = narrow ? (int) numerator % (int) denominator : numerator % denominator;
        if (narrow) {
            // The quotient sits at offset 0 and the remainder at 4 (int) or 8 (long); the
            // remainder is stored only when the quotient store succeeded.
            if (Access.storeInt(context, target, (int) quotient)) {
                Access.storeInt(context, target + 4L, (int) remainder);
            }
        } else if (Access.storeLong(context, target, quotient)) {
            Access.storeLong(context, target + 8L, remainder);
        }
    }
}
