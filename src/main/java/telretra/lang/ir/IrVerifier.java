/*
 * Checks an IR module one function at a time: verify makes one FunctionCheck per function, each
 * appending IrProblem entries to one shared list that is returned as an unmodifiable copy. A check
 * first validates function-level data (parameter and register-name types, local layout), then
 * solves a definite-assignment dataflow over the block graph, then walks the blocks in list order,
 * checking each instruction and then the terminator. The per-block state is a type table seeded
 * from parameters and names and a set of written temporaries seeded from the dataflow result. Both
 * grow as destinations are written, so each read is judged against what comes before it.
 */
package telretra.lang.ir;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Checks the contracts of an IR module: every temporary read is written on
 * every path to it, operators name operands of the representation they
 * operate on, and references to locals, globals, strings, functions, syscalls
 * and blocks are in range.
 */
public final class IrVerifier {

    /**
     * Static entry points only; no instances are made.
     */
    private IrVerifier() {
    }

    /**
     * Problems come out grouped by function in module order, and the list is empty when nothing is
     * wrong.
     */
    public static List<IrProblem> verify(IrModule module) {
        var problems = new ArrayList<IrProblem>();
        for (var function : module.functions()) {
            new FunctionCheck(module, function, problems).run();
        }
        return List.copyOf(problems);
    }

    /**
     * Runs the full verification and discards the details; there is no early exit on the first
     * problem.
     */
    public static boolean isValid(IrModule module) {
        return verify(module).isEmpty();
    }

    /**
     * Holds the checking state for one function; block and position record where the walk is so
     * that report can tag each problem.
     */
    private static final class FunctionCheck {

        private final IrModule module;
        private final IrFunction function;
        private final List<IrProblem> problems;
        /**
         * Temporaries known to be written at the current point; replaced by a clone of the block's
         * entry set and grown as destinations are recorded.
         */
        private BitSet definedTemporaries = new BitSet();
        private final @Nullable IrType[] namedTypes;
        /**
         * A per-block copy of namedTypes refined by each destination written in the block; a
         * temporary written in another block stays null here, so type checks on it are skipped.
         */
        private @Nullable IrType[] blockTypes;
        private int block = -1;
        private int position = -1;

        FunctionCheck(IrModule module, IrFunction function, List<IrProblem> problems) {
            this.module = module;
            this.function = function;
            this.problems = problems;
            // Clamped at zero so a negative register count gives an empty table instead of a
            // NegativeArraySizeException.
            namedTypes = new IrType[Math.max(function.registerCount(), 0)];
            blockTypes = new IrType[0];
        }

        void run() {
            // Problems reported before the block walk carry block -1; with no blocks nothing
            // further is checked.
            if (function.blocks().isEmpty()) {
                report("no blocks");
                return;
            }
            // Parameters take the lowest registers in order; parameterTypes needs at least
            // parameterCount entries, and parameterCount must not exceed the table size, or this
            // throws.
            for (var i = 0; i < function.parameterCount(); i++) {
                namedTypes[i] = function.parameterTypes().get(i);
            }
            // Names may only label in-range registers below temporaryBase; a later name for a
            // register overwrites the type of an earlier name or of a parameter.
            for (var name : function.registerNames()) {
                if (name.register() >= function.registerCount()) {
                    report("register name " + name.name() + " on r" + name.register() + " out of range");
                } else if (name.register() >= function.temporaryBase()) {
                    report("register name " + name.name() + " on temporary r" + name.register());
                } else {
                    namedTypes[name.register()] = name.type();
                }
            }
            // Each overlapping pair is reported once, from the local with the higher index. Ranges
            // [offset, end) overlap when each starts before the other ends: 0..8 and 4..12
            // overlap, 0..8 and 8..16 do not.
            for (var local : function.locals()) {
                if (local.end() > function.frameBytes()) {
                    report("local " + local.name() + " ends beyond the frame");
                }
                for (var other : function.locals()) {
                    if (other.index() < local.index()
                            && local.offset() < other.end() && other.offset() < local.end()) {
                        report("locals " + other.name() + " and " + local.name() + " overlap");
                    }
                }
            }
            // "Defined" is a question about paths, so it is a dataflow problem:
            // a temporary is readable at a block exactly when every predecessor
            // has defined it by the time control reaches its end. Ordering the
            // blocks by their numbers proves nothing - a later block's write can
            // reach an earlier block around a loop.
            var definedAtEntry = definitelyAssigned();
            // A block whose index does not match its position is reported but still checked.
            for (var i = 0; i < function.blocks().size(); i++) {
                var current = function.blocks().get(i);
                block = i;
                if (current.index() != i) {
                    report("block numbered " + current.index() + " at position " + i);
                }
                // Types restart from parameters and names in every block, because a type recorded
                // in one block is not carried into another.
                blockTypes = namedTypes.clone();
                // Cloned so that writes checked in this block do not change the dataflow result
                // held for any block.
                definedTemporaries = (BitSet) definedAtEntry.get(i).clone();
                for (position = 0; position < current.instructions().size(); position++) {
                    check(current.instructions().get(position));
                }
                // Position -1 marks problems found on the terminator.
                position = -1;
                check(current.terminator());
            }
        }

        /**
         * The set of temporaries written on every path to each block. Entry is
         * bottom; every other block starts at top and is narrowed by
         * intersection until it stabilises.
         */
        private List<BitSet> definitelyAssigned() {
            var count = function.blocks().size();
            var defined = new ArrayList<BitSet>(count);
            var written = new ArrayList<BitSet>(count);
            var predecessors = new ArrayList<List<Integer>>(count);
            for (var i = 0; i < count; i++) {
                var all = new BitSet();
                // Top is the whole temporary range [temporaryBase, registerCount); the max keeps
                // that range empty, rather than throwing, when registerCount is below
                // temporaryBase.
                all.set(function.temporaryBase(), Math.max(function.temporaryBase(), function.registerCount()));
                // Block 0 is the entry and starts with nothing defined; every other block gets its
                // own top set, which intersection can only shrink.
                defined.add(i == 0 ? new BitSet() : all);
                var writes = new BitSet();
                for (var instruction : function.blocks().get(i).instructions()) {
                    // Only temporaries are tracked; writes to parameters or named registers are
                    // not part of the gen set.
                    if (instruction.destination() >= function.temporaryBase()) {
                        writes.set(instruction.destination());
                    }
                }
                written.add(writes);
                predecessors.add(new ArrayList<>());
            }
            // Out-of-range successors are left out here and reported by check(IrTerminator). A
            // Branch with the same block on both edges lists that predecessor twice, which leaves
            // the intersection unchanged.
            for (var i = 0; i < count; i++) {
                var current = function.blocks().get(i);
                for (var successor : current.terminator().successors()) {
                    if (successor >= 0 && successor < count) {
                        predecessors.get(successor).add(i);
                    }
                }
            }
            var changed = true;
            while (changed) {
                changed = false;
                // Block 0 is never recomputed, so a back edge into the entry cannot change its
                // empty set; a block with no predecessors keeps top and so reports no undefined
                // reads.
                for (var i = 1; i < count; i++) {
                    if (predecessors.get(i).isEmpty()) {
                        continue;
                    }
                    BitSet entry = null;
                    // Entry is the intersection over predecessors of in ∪ written. Example: r5 is
                    // written in block 1 but not block 2, and both jump to block 3; r5 is in
                    // out(1) only, so it is absent at block 3's entry.
                    for (var predecessor : predecessors.get(i)) {
                        var out = (BitSet) defined.get(predecessor).clone();
                        out.or(written.get(predecessor));
                        if (entry == null) {
                            entry = out;
                        } else {
                            entry.and(out);
                        }
                    }
                    // Each set starts at top and only shrinks, so the loop ends after a full pass
                    // with no change.
                    if (entry != null && !entry.equals(defined.get(i))) {
                        defined.set(i, entry);
                        changed = true;
                    }
                }
            }
            return defined;
        }

        private void check(IrInstruction instruction) {
            // Uses are checked before the destination is recorded, so an instruction that reads
            // its own destination is judged by the state before it.
            for (var use : instruction.uses()) {
                checkUse(use);
            }
            switch (instruction) {
                case IrInstruction.Const constant -> {
                    // An i32 constant must be stored sign-extended.
                    if (constant.type() == IrType.I32 && constant.bits() != (int) constant.bits()) {
                        report("i32 constant " + constant.bits() + " is not sign-extended");
                    }
                    // f32 raw bits must be stored sign-extended as well: -0.0f, whose bits have
                    // the top bit set, must appear as -2147483648 rather than 2147483648.
                    if (constant.type() == IrType.F32 && constant.bits() != (int) constant.bits()) {
                        report("f32 constant bits " + constant.bits() + " exceed 32 bits");
                    }
                }
                // The source must hold the move's own type.
                case IrInstruction.Move move -> expect(move.source(), move.type());
                case IrInstruction.Binary binary -> {
                    if (!binary.op().supports(binary.type())) {
                        report(binary.op() + " does not support " + binary.type());
                    }
                    expect(binary.left(), binary.type());
                    expect(binary.right(), binary.type());
                }
                case IrInstruction.Unary unary -> {
                    if (!unary.op().supports(unary.type())) {
                        report(unary.op() + " does not support " + unary.type());
                    }
                    expect(unary.operand(), unary.type());
                }
                // Only the operand is checked against the conversion here; the result type comes
                // from destinationType below.
                case IrInstruction.Convert convert -> {
                    var actual = typeOf(convert.operand());
                    if (actual != null && !convert.conversion().accepts(actual)) {
                        report(convert.conversion() + " applied to " + actual);
                    }
                }
                // Addresses are always i64.
                case IrInstruction.Load load -> expect(load.address(), IrType.I64);
                case IrInstruction.Store store -> {
                    expect(store.address(), IrType.I64);
                    // The value is compared with store.type().registerType(), not with the store
                    // type itself.
                    expect(store.value(), store.type().registerType());
                }
                // Index references are only bounds-checked against the function's or module's
                // tables.
                case IrInstruction.LocalAddress local -> {
                    if (local.local() < 0 || local.local() >= function.locals().size()) {
                        report("no local " + local.local());
                    }
                }
                case IrInstruction.GlobalAddress global -> {
                    if (global.global() < 0 || global.global() >= module.globals().size()) {
                        report("no global " + global.global());
                    }
                }
                case IrInstruction.StringAddress string -> {
                    if (string.string() < 0 || string.string() >= module.strings().size()) {
                        report("no string " + string.string());
                    }
                }
                case IrInstruction.FunctionAddress address -> {
                    if (address.function() < 0 || address.function() >= module.functions().size()) {
                        report("no function " + address.function());
                    }
                }
                case IrInstruction.MemoryCopy copy -> {
                    expect(copy.target(), IrType.I64);
                    expect(copy.source(), IrType.I64);
                    if (copy.bytes() < 0) {
                        report("negative copy size " + copy.bytes());
                    }
                }
                case IrInstruction.MemoryFill fill -> {
                    expect(fill.target(), IrType.I64);
                    // The fill byte is taken from an i32 register.
                    expect(fill.value(), IrType.I32);
                    if (fill.bytes() < 0) {
                        report("negative fill size " + fill.bytes());
                    }
                }
                // Argument types are compared only when the count matches; the result check below
                // runs even when the callee index is out of range.
                case IrInstruction.Call call -> {
                    if (call.function() < 0 || call.function() >= module.functions().size()) {
                        report("no function " + call.function());
                    } else {
                        var callee = module.function(call.function());
                        if (callee.parameterCount() != call.arguments().size()) {
                            report("call of " + callee.name() + " passes " + call.arguments().size()
                                    + " arguments for " + callee.parameterCount() + " parameters");
                        } else {
                            for (var i = 0; i < call.arguments().size(); i++) {
                                expect(call.arguments().get(i), callee.parameterTypes().get(i));
                            }
                        }
                    }
                    // checkResult only asks that a written result has a type; the type itself is
                    // recorded through destinationType below.
                    checkResult(call.destination(), call.resultType());
                }
                case IrInstruction.IndirectCall call -> {
                    // Only the callee address is typed here, as i64 like other addresses.
                    expect(call.callee(), IrType.I64);
                    checkResult(call.destination(), call.resultType());
                }
                case IrInstruction.Syscall syscall -> {
                    if (syscall.syscall() < 0 || syscall.syscall() >= module.syscalls().size()) {
                        report("no syscall " + syscall.syscall());
                    } else if (module.syscalls().get(syscall.syscall()).argumentCount() != syscall.arguments().size()) {
                        report("syscall " + module.syscalls().get(syscall.syscall()).name()
                                + " called with " + syscall.arguments().size() + " arguments");
                    }
                    checkResult(syscall.destination(), syscall.resultType());
                }
            }
            // Out-of-range and untyped destinations are reported and change neither the type table
            // nor the defined set, so later reads of that register can also be reported.
            var destination = instruction.destination();
            if (destination != IrInstruction.NONE) {
                if (destination < 0 || destination >= function.registerCount()) {
                    report("destination r" + destination + " out of range");
                } else {
                    var type = instruction.destinationType();
                    if (type == null) {
                        report("destination without a type");
                    } else {
                        // Any write updates the block's type for that register, including
                        // parameters and named registers, so later reads are checked against the
                        // type last written.
                        blockTypes[destination] = type;
                        if (destination >= function.temporaryBase()) {
                            definedTemporaries.set(destination);
                        }
                    }
                }
            }
        }

        private void checkResult(int destination, @Nullable IrType resultType) {
            if (destination != IrInstruction.NONE && resultType == null) {
                report("call result without a type");
            }
        }

        private void check(IrTerminator terminator) {
            for (var use : terminator.uses()) {
                checkUse(use);
            }
            // Each out-of-range successor is reported here.
            for (var successor : terminator.successors()) {
                if (successor < 0 || successor >= function.blocks().size()) {
                    report("jump to missing block " + successor);
                }
            }
            switch (terminator) {
                case IrTerminator.Branch branch -> {
                    // A condition of unknown type is accepted; only a known non-integer type is
                    // reported.
                    var type = typeOf(branch.condition());
                    if (type != null && !type.isInteger()) {
                        report("branch on " + type + " condition");
                    }
                }
                case IrTerminator.Switch table -> {
                    // Each repeat is reported, so case values [1, 1, 1] yield two problems.
                    expect(table.value(), IrType.I32);
                    var seen = new HashSet<Integer>();
                    for (var value : table.caseValues()) {
                        if (!seen.add(value)) {
                            report("duplicate case value " + value);
                        }
                    }
                }
                case IrTerminator.Trap trap -> {
                    if (trap.reason() < 0) {
                        report("negative trap reason " + trap.reason());
                    }
                }
                // Jump, Return and Unreachable need only the shared use and successor checks;
                // Return's -1 is absent from its uses, so it raises no range problem.
                case IrTerminator.Jump ignored -> {
                }
                case IrTerminator.Return ret -> {
                }
                case IrTerminator.Unreachable ignored -> {
                }
            }
        }

        /**
         * Out-of-range registers stop here before the bit set is queried; registers below
         * temporaryBase are always treated as defined.
         */
        private void checkUse(int register) {
            if (register < 0 || register >= function.registerCount()) {
                report("use of r" + register + " out of range");
                return;
            }
            if (register >= function.temporaryBase() && !definedTemporaries.get(register)) {
                report("temporary r" + register + " read before it is written on every path");
            }
        }

        /**
         * Null for out-of-range registers and for registers whose type is unknown in the current
         * block.
         */
        private @Nullable IrType typeOf(int register) {
            return register >= 0 && register < blockTypes.length ? blockTypes[register] : null;
        }

        /**
         * Unknown types pass silently; only a known type that differs is reported, so reads of
         * temporaries written in other blocks get no type check.
         */
        private void expect(int register, IrType expected) {
            var actual = typeOf(register);
            if (actual != null && actual != expected) {
                report("r" + register + " holds " + actual + " where " + expected + " is expected");
            }
        }

        /**
         * Tags each problem with the function index and the current block and position.
         */
        private void report(String message) {
            problems.add(new IrProblem(function.index(), block, position, message));
        }
    }

}
