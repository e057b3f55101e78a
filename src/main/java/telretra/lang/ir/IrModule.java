/*
 * Bundles a program's globals, strings, syscalls, functions and source paths as immutable copies,
 * and names the entry point by index.
 */
package telretra.lang.ir;

import java.util.List;

public record IrModule(List<IrGlobal> globals, List<IrString> strings, List<IrSyscall> syscalls, List<IrFunction> functions,
					   int entryFunction, List<String> sourcePaths) {

	public IrModule {
		globals = List.copyOf(globals);
		strings = List.copyOf(strings);
		syscalls = List.copyOf(syscalls);
		functions = List.copyOf(functions);
		sourcePaths = List.copyOf(sourcePaths);
		// This runs after the copy, so the bound uses the copied list; with 3 functions only 0 to
		// 2 pass.
		if (entryFunction < 0 || entryFunction >= functions.size())
			throw new IllegalArgumentException("Entry function " + entryFunction + " does not exist");
	}

	public IrFunction function(int index) {
		// A bad index throws from List.get.
		return functions.get(index);
	}
}
