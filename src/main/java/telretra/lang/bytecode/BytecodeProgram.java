/*
 * Holds a linked program: the constructor copies each input list and clones the code array, then
 * rejects a function count above MAX_FUNCTIONS, an entry index outside the function list, and any
 * function whose end pc passes the code length. Lookups scan the function list in order:
 * findFunction returns the first function with a matching name, and functionAt returns the index
 * of the first function whose half-open range holds the pc. Equality and hashing cover all seven
 * fields, with the code compared by content.
 */
package telretra.lang.bytecode;

import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A linked bytecode program: one flat code stream, per-function directories, and the merged data
 * tables. Function {@code i} occupies code words {@code [functions[i].entryPc(),
 * functions[i].endPc())}.
 */
public final class BytecodeProgram {

	/** Revision of the program format. */
	public static final int FORMAT_VERSION = 2;
	/** Upper bound on the number of functions. */
	public static final int MAX_FUNCTIONS = 0xFFFF;
	public static final int MAX_REGISTERS = 0x1000;
	/**
	 * FrameRegion rejects any region whose offset plus size exceeds this cap of 1 << 20, that is
	 * 1048576 bytes.
	 */
	public static final int MAX_FRAME_BYTES = 1 << 20;

	private final List<FunctionInfo> functions;
	private final int[] code;
	private final List<ConstantEntry> constants;
	private final List<GlobalInfo> globals;
	private final List<SyscallImport> syscalls;
	private final int entryFunction;
	private final List<String> sourcePaths;

	public BytecodeProgram(final List<FunctionInfo> functions, final int[] code,
			final List<ConstantEntry> constants, final List<GlobalInfo> globals,
			final List<SyscallImport> syscalls, final int entryFunction,
			final List<String> sourcePaths) {
		// The copies detach the program from the caller's lists and array, so later changes to
		// them do not show through here.
		this.functions = List.copyOf(functions);
		this.code = code.clone();
		this.constants = List.copyOf(constants);
		this.globals = List.copyOf(globals);
		this.syscalls = List.copyOf(syscalls);
		this.entryFunction = entryFunction;
		this.sourcePaths = List.copyOf(sourcePaths);
		if (this.functions.size() > MAX_FUNCTIONS) {
			throw new IllegalArgumentException("Too many functions: " + this.functions.size() + " > "
					+ MAX_FUNCTIONS);
		}
		// An empty function list always fails here, since no index lies in [0, 0).
		if (entryFunction < 0 || entryFunction >= this.functions.size()) {
			throw new IllegalArgumentException("Entry function " + entryFunction
					+ " does not exist");
		}
		// A function ending at word 12 over 10 words of code is rejected, while one ending exactly
		// at 10 passes.
		for (final var function : this.functions) {
			if (function.endPc() > code.length) {
				throw new IllegalArgumentException("Function " + function.name() + " code range "
						+ function.entryPc() + ".." + function.endPc() + " exceeds the code ("
						+ code.length + " words)");
			}
		}
	}

	public List<FunctionInfo> functions() {
		return functions;
	}

	public FunctionInfo function(final int index) {
		return functions.get(index);
	}

	/** Looks up a function by name, or null when there is none. */
	public @Nullable FunctionInfo findFunction(final String name) {
		for (final var function : functions) {
			if (function.name().equals(name)) {
				return function;
			}
		}
		return null;
	}

	public int[] code() {
		return code;
	}

	public int codeSize() {
		return code.length;
	}

	public List<ConstantEntry> constants() {
		return constants;
	}

	public List<GlobalInfo> globals() {
		return globals;
	}

	public List<SyscallImport> syscalls() {
		return syscalls;
	}

	public int entryFunction() {
		return entryFunction;
	}

	public List<String> sourcePaths() {
		return sourcePaths;
	}

	/** The function containing the pc, or -1 when the pc lies in no function's body. */
	public int functionAt(final int pc) {
		// Ranges are half-open, so a pc equal to one function's endPc belongs to whichever
		// function starts there.
		for (var i = 0; i < functions.size(); i++) {
			final var function = functions.get(i);
			if (pc >= function.entryPc() && pc < function.endPc()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean equals(final @Nullable Object other) {
		// The code arrays are compared with Arrays.equals because an array's own equals compares
		// identity.
		return other instanceof BytecodeProgram program && functions.equals(program.functions)
				&& Arrays.equals(code, program.code) && constants.equals(program.constants)
				&& globals.equals(program.globals) && syscalls.equals(program.syscalls)
				&& entryFunction == program.entryFunction && sourcePaths.equals(program.sourcePaths);
	}

	@Override
	public int hashCode() {
		var result = functions.hashCode();
		// Arrays.hashCode matches the content comparison in equals, so equal programs hash alike.
		result = 31 * result + Arrays.hashCode(code);
		result = 31 * result + constants.hashCode();
		result = 31 * result + globals.hashCode();
		result = 31 * result + syscalls.hashCode();
		result = 31 * result + entryFunction;
		return 31 * result + sourcePaths.hashCode();
	}

	@Override
	public String toString() {
		return "BytecodeProgram[" + functions.size() + " functions, " + code.length + " words]";
	}
}
