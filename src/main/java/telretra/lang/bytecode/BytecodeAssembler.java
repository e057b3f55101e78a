package telretra.lang.bytecode;

import java.util.ArrayList;
import java.util.List;

/**
 * Assembles a {@link BytecodeProgram} function by function: the functions' code is laid back to
 * back into one stream in the order they were opened, together with the constant, global, syscall
 * and source tables.
 */
public final class BytecodeAssembler {

	private final List<FunctionAssembler> functions = new ArrayList<>();
	private final List<ConstantEntry> constants = new ArrayList<>();
	private final List<GlobalInfo> globals = new ArrayList<>();
	private final List<SyscallImport> syscalls = new ArrayList<>();
	private final List<String> sourcePaths = new ArrayList<>();
	/**
	 * Defaults to 0, so without a call to entry() the first opened function is the entry.
	 */
	private int entryFunction;

	/** Opens a function at the next function index. */
	public FunctionAssembler function(final String name, final int parameterCount,
			final int registerCount) {
		// A function's index is its opening order, which is also its place in the code stream.
		final var index = functions.size();
		final var function = new FunctionAssembler(index, name, parameterCount, registerCount);
		functions.add(function);
		return function;
	}

	/**
	 * No deduplication: adding an equal entry twice yields two indices.
	 */
	public int constant(final ConstantEntry entry) {
		constants.add(entry);
		return constants.size() - 1;
	}

	public int string(final String text) {
		return constant(ConstantEntry.ofString(text));
	}

	public int global(final GlobalInfo global) {
		globals.add(global);
		return globals.size() - 1;
	}

	public int global(final String name, final int size, final int alignment, final String typeSpelling) {
		return global(GlobalInfo.zeroed(name, size, alignment, typeSpelling));
	}

	public int importSyscall(final String name, final String signature, final int argumentCount,
			final int cost) {
		syscalls.add(new SyscallImport(name, signature, argumentCount, cost));
		return syscalls.size() - 1;
	}

	/** Registers the source a span's source id refers to (id = registration order). */
	public int source(final String path) {
		sourcePaths.add(path);
		return sourcePaths.size() - 1;
	}

	public BytecodeAssembler entry(final FunctionAssembler function) {
		this.entryFunction = function.index();
		return this;
	}

	public BytecodeProgram assemble() {
		// With no functions there could be no entry function; this fails early with a clearer
		// message.
		if (functions.isEmpty()) {
			throw new IllegalStateException("A program needs at least one function");
		}
		// The first pass sums the lengths so the stream is allocated once. Lengths 5 and 3 give 8
		// words, with function 1 starting at 5.
		var words = 0;
		for (final var function : functions) {
			words += function.codeLength();
		}
		final var code = new int[words];
		final var infos = new ArrayList<FunctionInfo>(functions.size());
		var at = 0;
		for (final var function : functions) {
			infos.add(function.layOut(code, at));
			at += function.codeLength();
		}
		return new BytecodeProgram(infos, code, constants, globals, syscalls, entryFunction,
				sourcePaths);
	}
}
