package telretra.lang.lower;

import telretra.lang.ast.TranslationUnit;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.ir.IrModule;
import telretra.lang.sema.SemanticModel;
import telretra.lang.types.DataLayout;

/**
 *
 * The final frontend pass: from the parsed tree and its resolved model to the
 * {@link IrModule} intermediate representation.
 *
 * <p>Translation is eager and complete: every function defined in the
 * translation unit is lowered, used or not. <code>_Generic</code> selections
 * are looked through to their chosen branch.</p>
 *
 * <p>Failures are reported to the sink.</p>
 *
 * <p>A trampoline — the indirect-call entry for an external function whose
 * address is taken — takes the parameters flattened one slot each (a slot for a
 * record's address, one for a record result's address, and an
 * <code>&lt;i32, i64&gt;</code> pair for a variadic function's extra arguments)
 * and forwards them verbatim to the external's syscall.</p>
 *
 * @see LoweringOptions
 */
public final class Lowering {

	/**
	 * Holds no state; only the static entry point is used.
	 */
	private Lowering() {
	}

	/**
	 *
	 * Lowers a parsed tree to its intermediate representation.
	 *
	 * @param unit    The parsed tree.
	 * @param model   Its resolved model, built against the same data model.
	 * @param layout  The data model the module is bound to (must be the one the
	 *                model was built under).
	 * @param options The code-shaping settings.
	 * @param sink    Receives the lowering diagnostics.
	 * @return The module.
	 * @throws IllegalArgumentException If <code>model</code> was not built under
	 *                                  <code>layout</code>.
	 */
	public static IrModule lower(TranslationUnit unit, SemanticModel model, DataLayout layout,
			LoweringOptions options, DiagnosticSink sink) {
		// Compared by identity, not by equals: the lowering builds its representation from
		// model.layout(), so an equal but distinct layout instance is rejected here.
		if (model.layout() != layout) {
			throw new IllegalArgumentException("The model was analysed with another data layout");
		}
		// A fresh driver per call, because its index tables are filled once for a single unit.
		return new ModuleLowering(model, options, sink).lower(unit);
	}
}
