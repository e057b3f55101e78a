package telretra.lang.vm;

import telretra.lang.bytecode.BytecodeAssembler;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FunctionAssembler;
import telretra.lang.bytecode.Label;
import telretra.lang.bytecode.Opcode;

/**
 * Bytecode programs for benchmarking the VM, each with its expected result and a closed-form
 * count of the cycles it is charged.
 *
 * <p>
 * Sizes are parameters so that every program can be built and checked at any scale.
 */
public final class BenchmarkPrograms {

    /** The global that {@link #sum} stores its result into. */
    public static final String SUM_RESULT_GLOBAL = "result";

    private BenchmarkPrograms() {
    }

    /** The closed-form result of {@link #sum}: the sum of {@code 0..n-1}. */
    public static long expectedSum(long n) {
        // Example: n = 4 gives 4 * 3 / 2 = 6, which is 0 + 1 + 2 + 3. For n = 0 the result is 0,
        // as the loop never runs.
        return n * (n - 1) / 2;
    }

    /** Iterative Fibonacci, as an independent check on {@link #fib}. */
    public static int expectedFib(int n) {
        // After k steps previous holds fib(k), so n = 0 gives 0 and n = 1 gives 1, the same base
        // cases as the bytecode. Example: n = 5 gives 5.
        int previous = 0;
        int current = 1;
        for (int index = 0; index < n; index++) {
            int next = previous + current;
            previous = current;
            current = next;
        }
        return previous;
    }

    /**
     * The result of {@link #bubbleSort}: after sorting, the first element is 1 and the last is
     * {@code n}.
     */
    public static int expectedBubbleSort(int n) {
        // The array is filled with n down to 1, so the sorted ends are 1 and n; this holds for n
        // of at least 1.
        return 1 + n;
    }

    /** The result of {@link #mixed}: the sum of every pixel {@code 3x + y} over the image. */
    public static long expectedMixed(long side) {
        // Over x and y in 0..side-1, the 3x terms add to 3 * side * side * (side - 1) / 2 and the
        // y terms to side * side * (side - 1) / 2. Example: side = 2 has pixels 0, 1, 3 and 4,
        // summing to 8.
        return 2 * side * side * (side - 1);
    }

    // ------------------------------------------------------------------------
    // Cost formulas: the cycles each program is charged, counted from its instructions.

    /** Cycles charged to run {@link #mixed(int)}. */
    public static long mixedCycles(long side) {
        // Every instruction counts one cycle and each call two; the 26 per pixel include helper's
        // four instructions. Each outer pass adds 8: its test and branch, clearing y, the failing
        // inner test (2), and the increment and jump (3).
        return 3                                      // entry
                + side * (8 + 26 * side)              // outer loop, with the inner loop and call
                + 2                                   // outer exit test
                + 1;                                  // return
    }

    /** Cycles charged to run {@link #sum(int)}. */
    public static long sumCycles(long n) {
        // Each pass reloads the bound, tests, branches, adds, loads 1, increments and jumps: 7
        // cycles. The exit reloads, tests and branches; publish is the address, the store and the
        // return. Example: n = 3 gives 2 + 21 + 3 + 3 = 29.
        long initialise = 2;
        long loop = 7 * n;
        long exit = 3;
        long publish = 3;
        return initialise + loop + exit + publish;
    }

    /** Cycles charged to run {@link #fib} at the given size. */
    public static long fibCycles(int n) {
        return 4 + fibCallCycles(n); // load, call, return in main
    }

    /**
     * A call with n of 2 or more costs 13: the test (3), two loads, two subtractions, two calls at
     * 2 cycles each, the add and the return. Example: fibCallCycles(2) = 13 + 4 + 4 = 21.
     */
    private static long fibCallCycles(int n) {
        if (n < 2) {
            return 4; // load, compare, branch, return
        }
        return 13 + fibCallCycles(n - 1) + fibCallCycles(n - 2);
    }

    /** Cycles charged to run {@link #bubbleSort(int)}. */
    public static long bubbleSortCycles(long n) {
        long fill = 2; // initialise the trip count and the counter

        long fillLoop = 11 * n + 2; // each element, then the failing test

        long sortInit = 1;

        long outer = 0;
        // The array starts reversed, so every comparison swaps. Pass i runs n - 1 - i inner steps
        // of 34 cycles (19 to test and compare, 12 to swap, 3 to advance). It adds 13 of its own:
        // its test (4), clearing j, the failing inner test (5) and the increment (3).
        for (long i = 0; i < n - 1; i++) {
            outer += 13 + 34 * (n - 1 - i);
        }

        long outerExit = 4; // the final failing test

        // Loading 0, two address computations of 4, two loads, the n - 1 arithmetic, the add and
        // the return.
        long reduction = 15;

        return fill + fillLoop + sortInit + outer + outerExit + reduction;
    }

    // ------------------------------------------------------------------------
    // Programs.

    /** {@code long s=0; for (i=0; i<n; i=i+1) s += i; result = s;} */
    public static BytecodeProgram sum(int n) {
        final BytecodeAssembler asm = new BytecodeAssembler();
        final int result = asm.global(SUM_RESULT_GLOBAL, 8, 8, "long");
        // No parameters and five registers: i, s, a scratch, the test flag and the address.
        final FunctionAssembler main = asm.function("main", 0, 5);

        final Label loop = main.label();
        final Label end = main.label();

        main.constI32(0, 0);
        main.constI64(1, 0);
        main.bind(loop);
        // Register 2 is overwritten with the constant 1 below, so the bound is reloaded on every
        // pass.
        main.constI32(2, n);
        main.emit(Opcode.LT_S_I32, 3, 0, 2);
        main.jumpIfNot(3, end);
        main.emit(Opcode.ADD_I64, 1, 1, 0);
        main.constI32(2, 1);
        main.emit(Opcode.ADD_I32, 0, 0, 2);
        main.jump(loop);
        main.bind(end);
        // The total is both stored in the result global and returned.
        main.emit(Opcode.ADDR_GLOBAL, 4, result);
        main.emit(Opcode.STORE_I64, 4, 1, 0);
        main.ret(1);
        return asm.assemble();
    }

    /** Fibonacci by explicit recursion. */
    public static BytecodeProgram fib(int n) {
        final BytecodeAssembler asm = new BytecodeAssembler();
        final FunctionAssembler main = asm.function("main", 0, 2);
        // One parameter in register 0. Registers 4 and 6 hold the two recursive results, so the
        // first survives the second call.
        final FunctionAssembler fib = asm.function("fib", 1, 8);

        main.constI32(0, n);
        // The argument goes in register 0 and the result comes back in register 1.
        main.call(fib.index(), 0, 1);
        main.ret(1);

        final Label recurse = fib.label();

        fib.constI32(1, 2);
        fib.emit(Opcode.LT_S_I32, 2, 0, 1);
        fib.jumpIfNot(2, recurse);
        // For n < 2 the argument is the result: fib(0) = 0 and fib(1) = 1.
        fib.ret(0);
        fib.bind(recurse);
        fib.constI32(1, 1);
        fib.emit(Opcode.SUB_I32, 3, 0, 1);
        fib.call(fib.index(), 3, 4);
        fib.constI32(1, 2);
        fib.emit(Opcode.SUB_I32, 5, 0, 1);
        fib.call(fib.index(), 5, 6);
        fib.emit(Opcode.ADD_I32, 7, 4, 6);
        fib.ret(7);
        return asm.assemble();
    }

    /** Bubble sort of a reversed array, followed by a result from its first and last elements. */
    public static BytecodeProgram bubbleSort(int n) {
        final BytecodeAssembler asm = new BytecodeAssembler();
        // Four bytes per int element, so n elements take n * 4 bytes.
        final int array = asm.global("a", n * 4, 4, "int[" + n + "]");
        // Registers: 0 n, 1 i, 2 j, 3 a[j], 4 a[j+1], 6 loop bound, 7 index temp, 8 test flag, 10
        // element address; 5 is element's scratch.
        final FunctionAssembler main = asm.function("main", 0, 11);

        final Label init = main.label();
        final Label sortStart = main.label();
        final Label outer = main.label();
        final Label inner = main.label();
        final Label noSwap = main.label();
        final Label outerNext = main.label();
        final Label done = main.label();

        // Fill a[i] = n - i.
        main.constI32(0, n);
        main.constI32(1, 0);
        main.bind(init);
        main.emit(Opcode.LT_S_I32, 8, 1, 0);
        main.jumpIfNot(8, sortStart);
        element(main, array, 1, 10);
        main.emit(Opcode.SUB_I32, 7, 0, 1);
        main.emit(Opcode.STORE_I32, 10, 7, 0);
        // element overwrites register 5, so the constant 1 is reloaded before each use.
        main.constI32(5, 1);
        main.emit(Opcode.ADD_I32, 1, 1, 5);
        main.jump(init);

        main.bind(sortStart);
        main.constI32(1, 0);
        main.bind(outer);
        main.constI32(5, 1);
        main.emit(Opcode.SUB_I32, 6, 0, 5);
        main.emit(Opcode.LT_S_I32, 8, 1, 6);
        main.jumpIfNot(8, done);

        main.constI32(2, 0);
        main.bind(inner);
        main.constI32(5, 1);
        main.emit(Opcode.SUB_I32, 6, 0, 5);
        // The inner bound is n - 1 - i, because after pass i the last i elements are already in
        // place.
        main.emit(Opcode.SUB_I32, 6, 6, 1);
        main.emit(Opcode.LT_S_I32, 8, 2, 6);
        main.jumpIfNot(8, outerNext);

        element(main, array, 2, 10);
        main.emit(Opcode.LOAD_I32, 3, 10, 0); // a[j]
        main.constI32(5, 1);
        main.emit(Opcode.ADD_I32, 7, 2, 5);
        element(main, array, 7, 10);
        main.emit(Opcode.LOAD_I32, 4, 10, 0); // a[j+1]
        main.emit(Opcode.LT_S_I32, 8, 4, 3); // a[j+1] < a[j]
        main.jumpIfNot(8, noSwap);
        // Register 10 now holds the address of a[j+1], so the address of a[j] is computed again.
        element(main, array, 2, 10);
        main.emit(Opcode.STORE_I32, 10, 4, 0); // a[j] = a[j+1]
        main.constI32(5, 1);
        main.emit(Opcode.ADD_I32, 7, 2, 5);
        element(main, array, 7, 10);
        main.emit(Opcode.STORE_I32, 10, 3, 0); // a[j+1] = old a[j]
        main.bind(noSwap);
        main.constI32(5, 1);
        main.emit(Opcode.ADD_I32, 2, 2, 5);
        main.jump(inner);

        main.bind(outerNext);
        main.constI32(5, 1);
        main.emit(Opcode.ADD_I32, 1, 1, 5);
        main.jump(outer);

        main.bind(done);
        // Result is a[0] + a[n-1].
        main.constI32(6, 0);
        element(main, array, 6, 10);
        main.emit(Opcode.LOAD_I32, 6, 10, 0); // a[0]
        main.constI32(5, 1);
        main.emit(Opcode.SUB_I32, 7, 0, 5);
        element(main, array, 7, 10);
        main.emit(Opcode.LOAD_I32, 7, 10, 0); // a[n-1]
        main.emit(Opcode.ADD_I32, 6, 6, 7);
        main.ret(6);
        return asm.assemble();
    }

    /**
     * Fills a {@code side*side} image by calling a pixel function {@code 3x + y} for every pixel,
     * reads each pixel back and returns the sum of all of them.
     */
    public static BytecodeProgram mixed(int side) {
        final BytecodeAssembler asm = new BytecodeAssembler();
        // side * side ints of four bytes each, indexed row by row as x * side + y.
        final int array = asm.global("a", side * side * 4, 4, "int[" + (side * side) + "]");
        // Registers: 0 side, 1 x, 2 y, 3 pixel index, 4 sum, 8 element address, 12 array base, 9
        // and 10 helper's arguments, 11 its result; 5 is scratch.
        final FunctionAssembler main = asm.function("main", 0, 13);
        final FunctionAssembler helper = asm.function("helper", 2, 4);

        final Label outer = main.label();
        final Label inner = main.label();
        final Label outerNext = main.label();
        final Label done = main.label();

        // ---- Render: a[x*side + y] = px(x, y) -----------------------------------
        main.constI32(0, side);
        main.constI32(4, 0); // accumulator, returned as the result
        main.constI32(1, 0);
        main.bind(outer);
        main.emit(Opcode.LT_S_I32, 7, 1, 0);
        main.jumpIfNot(7, done);
        main.constI32(2, 0);
        main.bind(inner);
        main.emit(Opcode.LT_S_I32, 7, 2, 0);
        main.jumpIfNot(7, outerNext);
        main.emit(Opcode.MUL_I32, 3, 1, 0);
        main.emit(Opcode.ADD_I32, 3, 3, 2);
        elementInto(main, array, 3, 8, 12);
        // Copy the loop indices into the call's argument registers.
        main.emit(Opcode.MOVE, 9, 1);
        main.emit(Opcode.MOVE, 10, 2);
        // The two arguments are read from registers 9 and 10, and the pixel value lands in 11.
        main.call(helper.index(), 9, 11);
        main.emit(Opcode.STORE_I32, 8, 11, 0);

        // ---- Read the pixel back and add it to the sum ---------------------------
        elementInto(main, array, 3, 8, 12);
        main.emit(Opcode.LOAD_I32, 6, 8, 0);
        main.emit(Opcode.ADD_I32, 4, 4, 6);
        main.constI32(5, 1);
        main.emit(Opcode.ADD_I32, 2, 2, 5);
        main.jump(inner);

        main.bind(outerNext);
        main.constI32(5, 1);
        main.emit(Opcode.ADD_I32, 1, 1, 5);
        main.jump(outer);

        main.bind(done);
        main.ret(4);

        // ---- The pixel function: 3 * x + y ---------------------------------------
        helper.constI32(2, 3);
        helper.emit(Opcode.MUL_I32, 3, 0, 2);
        helper.emit(Opcode.ADD_I32, 3, 3, 1);
        helper.ret(3);
        return asm.assemble();
    }

    /** Leaves the address of {@code array[index]} in {@code address}; uses register 5 as scratch. */
    private static void element(FunctionAssembler function, int array, int index, int address) {

        // Example: index 3 gives base + 12. Register 5 is overwritten, so callers must reload any
        // constant they keep there.
        function.emit(Opcode.ADDR_GLOBAL, address, array);
        function.constI32(5, 4);
        function.emit(Opcode.MUL_I64, 5, index, 5);
        function.emit(Opcode.ADD_I64, address, address, 5);
    }

    /** Like {@link #element}, but keeps the array's base address in {@code base}. */
    private static void elementInto(FunctionAssembler function, int array, int index, int address, int base) {
        // Unlike element, the base survives in its own register; register 5 is still overwritten.
        function.emit(Opcode.ADDR_GLOBAL, base, array);
        function.constI32(5, 4);
        function.emit(Opcode.MUL_I64, 5, index, 5);
        function.emit(Opcode.ADD_I64, address, base, 5);
    }
}
