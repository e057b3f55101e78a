/*
 * Checks a loaded program against the VerificationRule set, collecting every problem instead of
 * stopping at the first. For each function, verifyFrame checks frame alignment and regions first.
 * walk then decodes instruction boundaries into a BitSet of absolute start pcs, and verifyOperands
 * checks each start's operands through checkOperand, plus switch targets and call and syscall
 * argument windows. When walk returns null the function's operand checks are skipped, because
 * instruction lengths are no longer known. instructionStarts reuses walk only for its start sets,
 * rebasing them to offsets within each function.
 */
package telretra.lang.bytecode;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Load-time bytecode verification. Verification establishes:
 *
 * <ul>
 *   <li>every instruction decodes and does not cross the function boundary;</li>
 *   <li>the last instruction of every function is a terminator (no fall-off);</li>
 *   <li>all register operands, jump targets, and call / syscall argument windows
 *       are within the function's declared register file and code;</li>
 *   <li>function, constant, global, and syscall indices are in range;</li>
 *   <li>frames are 8-byte aligned and frame regions are nested in the frame and disjoint.</li>
 * </ul>
 *
 * <p>One forward pass per function suffices: jump targets must be instruction
 * starts, which is checked against the recorded start set.
 */
public final class Verifier {

    /**
     * Only static methods; the class has no instances.
     */
    private Verifier() {
    }

    /** Returns every problem found; an empty list means the program passed verification. */
    public static List<VerificationProblem> verify(BytecodeProgram program) {
        // Problems accumulate in function index order; verify adds no program-level findings, so
        // every problem it returns carries a function index of 0 or more.
        var problems = new ArrayList<VerificationProblem>();
        for (int i = 0; i < program.functions().size(); i++) {
            verifyFunction(program, i, problems);
        }
        return List.copyOf(problems);
    }

    /** @return true when the program passes every verification rule */
    public static boolean isValid(BytecodeProgram program) {
        // Runs the full verification and builds the whole list; there is no early exit on the
        // first problem.
        return verify(program).isEmpty();
    }

    /**
     * Maps each function to the set of its valid instruction starts (positions
     * relative to the function entry). Undecodable code yields an empty set for
     * that function.
     */
    public static List<BitSet> instructionStarts(BytecodeProgram program) {
        var result = new ArrayList<BitSet>(program.functions().size());
        // walk requires a problem sink, but only the start sets matter here.
        var problems = new ArrayList<VerificationProblem>(); // discarded; the walk only needs the starts
        for (int f = 0; f < program.functions().size(); f++) {
            FunctionInfo function = program.function(f);
            var absolute = walk(program.code(), function, f, problems);
            // Relative offsets are absolute pc minus entryPc: a function at 100 with starts 100,
            // 102 and 105 yields 0, 2 and 5.
            var relative = new BitSet(function.codeLength());
            // A null walk result, from an empty function or undecodable code, leaves that
            // function's set empty.
            if (absolute != null) {
                for (int start = absolute.nextSetBit(0); start >= 0; start = absolute.nextSetBit(start + 1)) {
                    relative.set(start - function.entryPc());
                }
            }
            result.add(relative);
        }
        return List.copyOf(result);
    }

    private static void verifyFunction(BytecodeProgram program, int index,
            List<VerificationProblem> problems) {
        FunctionInfo function = program.function(index);
        // Frame checks come before the walk, so frame problems are still reported when decoding
        // fails.
        verifyFrame(function, index, problems);

        var starts = walk(program.code(), function, index, problems);
        if (starts == null) {
            return; // boundary walk failed; operand checks would read garbage
        }

        int[] code = program.code();
        for (int pc = starts.nextSetBit(0); pc >= 0; pc = starts.nextSetBit(pc + 1)) {
            // walk has already decoded every recorded start successfully, so a null here breaks
            // that invariant rather than being a program fault.
            Opcode opcode = Opcode.decode(code[pc]);
            if (opcode == null) {
                throw new AssertionError("walk() accepted an unknown opcode at " + pc);
            }
            // walk confirmed each instruction's full length fits before endPc, so the fixed-offset
            // reads in verifyOperands stay within the function.
            verifyOperands(program, function, index, opcode, pc, starts, problems);
        }
    }

    /**
     * Decodes one function into instruction starts; reports boundary problems and
     * returns {@code null} when they make further verification of the function
     * unsafe to run.
     */
    private static @Nullable BitSet walk(int[] code, FunctionInfo function, int index,
            List<VerificationProblem> problems) {
        // endPc is exclusive; the loop below decodes until pc reaches it.
        int end = function.endPc();
        // A function without code has no last instruction, so it is reported as missing its
        // terminator and not decoded.
        if (function.codeLength() == 0) {
            problems.add(new VerificationProblem(index, function.entryPc(),
                    VerificationRule.MISSING_TERMINATOR, "empty function"));
            return null;
        }

        var starts = new BitSet(function.codeLength());
        int pc = function.entryPc();
        Opcode last = Opcode.NOP;
        while (pc < end) {
            Opcode opcode = Opcode.decode(code[pc]);
            if (opcode == null) {
                problems.add(new VerificationProblem(index, pc,
                        VerificationRule.UNKNOWN_OPCODE, "opcode word " + code[pc]));
                return null;
            }

            int length;
            // The count word sits at pc + 2, so that word must lie before end before it is read.
            if (opcode.isVariableLength()) {
                if (pc + 2 >= end) {
                    problems.add(truncated(index, pc, opcode));
                    return null;
                }
                int count = code[pc + 2];
                if (count < 0) {
                    problems.add(new VerificationProblem(index, pc,
                            VerificationRule.NEGATIVE_COUNT, "switch table size " + count));
                    return null;
                }
                // Computed in long so a huge count such as 2^30 cannot overflow int and slip past
                // the bound check; with count 3 the instruction is fixedLength + 7 words.
                long wordLength = (long) opcode.fixedLength() + 2L * count + 1L;
                if (pc + wordLength > end) {
                    problems.add(truncated(index, pc, opcode));
                    return null;
                }
                length = (int) wordLength;
            } else {
                length = opcode.fixedLength();
                if (pc + length > end) {
                    problems.add(truncated(index, pc, opcode));
                    return null;
                }
            }
            // Starts are recorded relative to entryPc here and rebased to absolute pcs after the
            // loop.
            starts.set(pc - function.entryPc());
            last = opcode;
            pc += length;
        }

        // Only the final decoded instruction must be a terminator. The problem is placed at end,
        // one past the last word, and decoding still counts as successful, so operand checks go
        // ahead.
        if (!last.isTerminator()) {
            problems.add(new VerificationProblem(index, end, VerificationRule.MISSING_TERMINATOR,
                    "last instruction " + last + " can fall through the end of the function"));
        }

        // Rebase the starts into absolute pcs for jump-target validation.
        var absolute = new BitSet();
        // checkOperand tests jump targets with starts.get(target) on absolute pcs, so the set is
        // rebased before it is returned.
        for (int start = starts.nextSetBit(0); start >= 0; start = starts.nextSetBit(start + 1)) {
            absolute.set(start + function.entryPc());
        }
        return absolute;
    }

    private static VerificationProblem truncated(int index, int pc, Opcode opcode) {
        return new VerificationProblem(index, pc, VerificationRule.TRUNCATED_INSTRUCTION,
                opcode + " runs past the function");
    }

    /**
     * Operand words begin right after the opcode word, and each kind advances position by its own
     * word count.
     */
    private static void verifyOperands(BytecodeProgram program, FunctionInfo function, int index,
            Opcode opcode, int pc, BitSet starts, List<VerificationProblem> problems) {
        int[] code = program.code();
        int registers = function.registerCount();

        int position = pc + 1;
        for (OperandKind kind : opcode.operands()) {
            int word = code[position];
            checkOperand(program, function, index, opcode, pc, kind, word, starts, problems);
            position += kind.words();
        }

        switch (opcode) {
            case SWITCH_I32 -> {
                // walk already rejected a negative count. Targets are read at pc + 4 + 2i and the
                // default at pc + 3 + 2·count: with count 2, targets sit at pc + 4 and pc + 6 and
                // the default at pc + 7, while the words at pc + 3 and pc + 5 are not checked.
                int targetCount = code[pc + 2];
                for (int i = 0; i < targetCount; i++) {
                    int target = code[pc + 4 + 2 * i];
                    checkOperand(program, function, index, opcode, pc, OperandKind.PC, target, starts, problems);
                }
                int defaultTarget = code[pc + 3 + 2 * targetCount];
                checkOperand(program, function, index, opcode, pc, OperandKind.PC, defaultTarget, starts, problems);
            }
            case CALL, CALL_INDIRECT -> {
                // The argument base register is the word at pc + 2 for both call forms.
                int rargs = code[pc + 2];
                int paramCount = -1;
                // Statically known callee → exact parameter check (CALL's callee is an
                // immediate; an indirect callee is only known at run time).
                if (opcode == Opcode.CALL && rargs >= 0) {
                    int callee = code[pc + 1];
                    if (callee >= 0 && callee < program.functions().size()) {
                        paramCount = program.function(callee).parameterCount();
                    }
                }
                // A base at or past the register count is flagged even when the callee is unknown.
                if (rargs >= registers && rargs >= 0) {
                    problems.add(new VerificationProblem(index, pc, VerificationRule.CALL_WINDOW,
                            "argument base r" + rargs + " outside " + registers + " registers"));
                } else if (paramCount >= 0 && (long) rargs + paramCount > registers) {
                    problems.add(new VerificationProblem(index, pc, VerificationRule.CALL_WINDOW,
                            paramCount + " parameters from r" + rargs + " exceed "
                            + registers + " registers"));
                }
            }
            case SYSCALL -> {
                int syscall = code[pc + 1];
                int rargs = code[pc + 2];
                // Only a resolvable index with a non-negative base has a knowable window;
                // the indices themselves are already flagged above.
                if (syscall >= 0 && syscall < program.syscalls().size() && rargs >= 0) {
                    int argumentCount = program.syscalls().get(syscall).argumentCount();
                    // Same window rule as calls: 4 arguments from r5 with 8 registers need r5..r8
                    // and are flagged.
                    if ((long) rargs + argumentCount > registers) {
                        problems.add(new VerificationProblem(index, pc, VerificationRule.SYSCALL_WINDOW,
                                argumentCount + " arguments from r" + rargs + " exceed "
                                + registers + " registers"));
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * One range rule per operand kind; each failure adds a problem and checking continues with the
     * next operand.
     */
    private static void checkOperand(BytecodeProgram program, FunctionInfo function, int index,
            Opcode opcode, int pc, OperandKind kind, int word, BitSet starts,
            List<VerificationProblem> problems) {
        switch (kind) {
            case REGISTER -> {
                if (word < 0 || word >= function.registerCount()) {
                    problems.add(new VerificationProblem(index, pc, VerificationRule.REGISTER_OUT_OF_RANGE,
                            opcode + " uses r" + word + " of " + function.registerCount()));
                }
            }
            case PC -> {
                // The target must be an absolute pc inside this function and a recorded
                // instruction start, so jumps into another function or into the middle of an
                // instruction are both rejected.
                if (word < function.entryPc() || word >= function.endPc() || !starts.get(word)) {
                    problems.add(new VerificationProblem(index, pc, VerificationRule.INVALID_JUMP_TARGET,
                            opcode + " targets " + word + ", not an instruction of this function"));
                }
            }
            case FUNCTION -> {
                if (word < 0 || word >= program.functions().size()) {
                    problems.add(new VerificationProblem(index, pc, VerificationRule.FUNCTION_OUT_OF_RANGE,
                            opcode + " references function " + word));
                }
            }
            case CONSTANT -> {
                if (word < 0 || word >= program.constants().size()) {
                    problems.add(new VerificationProblem(index, pc, VerificationRule.CONSTANT_OUT_OF_RANGE,
                            opcode + " references constant " + word));
                }
            }
            case GLOBAL -> {
                if (word < 0 || word >= program.globals().size()) {
                    problems.add(new VerificationProblem(index, pc, VerificationRule.GLOBAL_OUT_OF_RANGE,
                            opcode + " references global " + word));
                }
            }
            case SYSCALL -> {
                if (word < 0 || word >= program.syscalls().size()) {
                    problems.add(new VerificationProblem(index, pc, VerificationRule.SYSCALL_OUT_OF_RANGE,
                            opcode + " references syscall " + word));
                }
            }
            case COUNT -> {
                // Counts have no upper bound here; only negative values are reported.
                if (word < 0) {
                    problems.add(new VerificationProblem(index, pc, VerificationRule.NEGATIVE_COUNT,
                            opcode + " count " + word));
                }
            }
            // Other operand kinds have no shape to check.
            default -> {
            }
        }
    }

    private static void verifyFrame(FunctionInfo function, int index,
            List<VerificationProblem> problems) {
        // A 20-byte frame is reported and a 24-byte one passes.
        if (function.frameBytes() % 8 != 0) {
            problems.add(new VerificationProblem(index, -1, VerificationRule.FRAME_ALIGNMENT,
                    "frame of " + function.frameBytes() + " bytes is not 8-byte aligned"));
        }
        // Sorting works on a copy, so the function's own region list is left in its stored order.
        var regions = new ArrayList<>(function.frameRegions());
        for (FrameRegion region : regions) {
            if (region.end() > function.frameBytes()) {
                problems.add(new VerificationProblem(index, -1, VerificationRule.REGION_OUTSIDE_FRAME,
                        "region " + region.name() + " [" + region.offset() + ", " + region.end()
                        + ") exceeds the frame of " + function.frameBytes() + " bytes"));
            }
        }
        // After sorting by offset, a region starting before its predecessor's end overlaps it:
        // [0,8) then [4,12) is flagged, while the touching regions [0,8) and [8,16) are not.
        regions.sort(Comparator.comparingInt(FrameRegion::offset));
        for (int i = 1; i < regions.size(); i++) {
            FrameRegion previous = regions.get(i - 1);
            FrameRegion current = regions.get(i);
            if (current.offset() < previous.end()) {
                problems.add(new VerificationProblem(index, -1, VerificationRule.REGIONS_OVERLAP,
                        "regions " + previous.name() + " and " + current.name() + " overlap"));
            }
        }
    }
}
