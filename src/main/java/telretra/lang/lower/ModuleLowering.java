package telretra.lang.lower;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.ast.TypeofSpecifier;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.ir.IrFunction;
import telretra.lang.ir.IrFunctionBuilder;
import telretra.lang.ir.IrGlobal;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrLinkage;
import telretra.lang.ir.IrModule;
import telretra.lang.ir.IrRelocation;
import telretra.lang.ir.IrString;
import telretra.lang.ir.IrTerminator;
import telretra.lang.ir.IrType;
import telretra.lang.lex.EncodingPrefix;
import telretra.lang.lex.StringLiteral;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.Linkage;
import telretra.lang.sema.SemanticModel;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.TypePrinter;

/**
 *
 * The driver behind {@link Lowering#lower}: allocates every index the module
 * tables will hold — globals, strings, syscalls, functions, trampolines — and only
 * then lowers the functions, so cross references always resolve to predetermined
 * slots. Every function defined in the translation unit is lowered, in order,
 * used or not.
 *
 * @see Lowering
 */
public final class ModuleLowering {

	/** The name of the generated entry function. */
	static final String ENTRY_NAME = "__telretra_start";

	/** The name prefix of an external's trampoline. */
	public static final String TRAMPOLINE_PREFIX = "__telretra_trampoline.";

	/** The name of the trap intrinsic. */
	static final String TRAP_INTRINSIC = "__telretra_trap";

	/** The name of the unreachable intrinsic. */
	static final String UNREACHABLE_INTRINSIC = "__telretra_unreachable";

	/** The largest static object the image keeps byte for byte (16 MiB). */
	static final long MAX_STATIC_OBJECT_BYTES = 1L << 24;

	final SemanticModel model;
	final Representation representation;
	final LoweringOptions options;
	final DiagnosticSink sink;

	/**
	 * Identity maps: two distinct symbols get separate slots even when their names are equal.
	 */
	private final IdentityHashMap<VariableSymbol, Integer> globalIndices = new IdentityHashMap<>();
	private final IdentityHashMap<FunctionSymbol, Integer> functionIndices = new IdentityHashMap<>();
	private final IdentityHashMap<FunctionSymbol, Integer> syscallIndices = new IdentityHashMap<>();
	private final List<telretra.lang.ir.IrSyscall> syscalls = new ArrayList<>();
	private final List<IrString> strings = new ArrayList<>();
	private final List<IrGlobal> globals = new ArrayList<>();
	private final List<@Nullable IrFunction> functions = new ArrayList<>();
	/**
	 * Keyed by name, so there is at most one trampoline per name and the index order does not
	 * depend on traversal order.
	 */
	private final TreeMap<String, FunctionSymbol> trampolines = new TreeMap<>();
	private final java.util.Map<String, Integer> trampolineIndices = new java.util.HashMap<>();
	/**
	 * Defined functions take 0..n-1, the entry takes n, and trampolines follow. With 3 model
	 * functions the entry is 3.
	 */
	private final int entryIndex;

	ModuleLowering(SemanticModel model, LoweringOptions options, DiagnosticSink sink) {
		this.model = model;
		this.representation = new Representation(model.layout());
		this.options = options;
		this.sink = sink;
		// Function indices follow model.functions() order. Each of those functions must have a
		// definition in the unit, or the final check throws.
		for (FunctionSymbol function : model.functions()) {
			functionIndices.put(function, functionIndices.size());
		}
		this.entryIndex = functionIndices.size();
	}

	IrModule lower(TranslationUnit unit) {
		// 1. Find the address-taken externals before anything is lowered: a
		// trampoline is an ordinary module function, so its index must be known
		// before the code that mentions it is lowered.
		collectAddressTaken(unit);
		// Keys iterate in name order, so a trampoline's index is entryIndex + 1 + its rank. With
		// the entry at 3, "abs" gets 4 and "puts" gets 5. The loop at step 4 must append in this
		// same order with nothing added before it.
		for (String name : trampolines.keySet()) {
			trampolineIndices.put(name, entryIndex + 1 + trampolineIndices.size());
		}

		// 2. Tables: the string pool first, then the globals region.
		lowerStrings();
		lowerGlobals(unit);

		// 3. Functions, defined bodies only, in declaration order; the table is
		// pre-sized so that function indices are stable wherever they are lowered.
		for (int i = 0; i <= entryIndex; i++) {
			functions.add(null);
		}
		for (ExternalDeclaration declaration : unit.declarations()) {
			if (declaration instanceof FunctionDefinition definition) {
				Symbol symbol = model.symbolOf(definition).orElse(null);
				if (symbol instanceof FunctionSymbol function) {
					Integer index = functionIndices.get(function);
					if (index == null) {
						throw new IllegalStateException("Defined function not in the model: " + function);
					}
					// Linkage follows the model's.
					functions.set(index, new FunctionLowering(this, definition, function, index)
							.lower().withLinkage(linkageOf(function.linkage())));
				}
			}
		}

		// 4. The entry function, then the trampolines (which only call
		// syscalls and therefore need nothing of the bodies above).
		functions.set(entryIndex, entryFunction());
		// functions.size() equals the index reserved in step 1 only because the table was
		// pre-sized to entryIndex + 1 and nothing else appends first.
		for (FunctionSymbol external : trampolines.values()) {
			functions.add(trampoline(external, functions.size()));
		}

		List<IrFunction> built = new ArrayList<>(functions.size());
		for (IrFunction function : functions) {
			if (function == null) {
				// A null slot means a function of the model had no definition in the unit, or its
				// definition resolved to another symbol.
				throw new IllegalStateException("A function of the model was not lowered");
			}
			built.add(function);
		}
		return new IrModule(globals, strings, syscalls, built, entryIndex, options.sourcePaths());
	}

	// Tables.

	private void lowerStrings() {
		for (StringLiteral literal : model.stringConstants()) {
			// Each code unit is written little-endian over unit bytes. For example, 3 code units
			// of width 2 fill 6 bytes.
			int unit = StaticData.unitSize(literal.prefix());
			int[] values = literal.codeUnits();
			byte[] bytes = new byte[values.length * unit];
			for (int i = 0; i < values.length; i++) {
				StaticData.putLittleEndian(bytes, i * unit, values[i], unit);
			}
			// A string's index is its position in model.stringConstants().
			strings.add(new IrString(strings.size(), bytes, unit));
		}
	}

	static int stringAlignment(EncodingPrefix prefix) {
		return StaticData.unitSize(prefix);
	}

	private void lowerGlobals(TranslationUnit unit) {
		IdentityHashMap<VariableSymbol, String> staticOwner = staticLocalOwners(unit);
		java.util.Set<String> usedNames = new java.util.HashSet<>();
		java.util.List<VariableSymbol> order = model.globals();
		for (VariableSymbol global : order) {
			// A global's index is also its position in the globals list. Each iteration below
			// therefore adds exactly one IrGlobal, even when it skips the storage.
			globalIndices.put(global, globalIndices.size());
			if (global.linkage() == Linkage.EXTERNAL) {
				// External names are reserved before any mangling, so no internal name can take
				// one of them.
				usedNames.add(global.name());
			}
		}
		StaticData data = new StaticData(this);
		for (VariableSymbol global : order) {
			CType type = global.type();
			IrLinkage irLinkage = linkageOf(global.linkage());
			// External-linkage globals keep their plain name. Others are qualified by their owner;
			// for example, a static local "x" in "f" becomes "f.x".
			String irName = irLinkage == IrLinkage.EXTERNAL ? global.name()
					: mangle(global, staticOwner.get(global), usedNames);
			if (!global.isDefinition() && irLinkage == IrLinkage.EXTERNAL) {
				// A declaration of an object defined elsewhere: no storage.
				globals.add(new IrGlobal(globals.size(), irName, type.spelling(), 0, 1, new byte[0],
						java.util.List.of(), type.qualifiers().isConst(), global.span(), irLinkage, true));
				continue;
			}
			long size = representation.sizeOf(type);
			// The oversize object is still added with no storage, so the indices of the globals
			// after it stay aligned.
			if (size > MAX_STATIC_OBJECT_BYTES) {
				sink.report(DiagnosticCode.PROGRAM_TOO_LARGE, global.span(), "limit",
						"static object size (" + MAX_STATIC_OBJECT_BYTES + " bytes)");
				globals.add(new IrGlobal(globals.size(), irName, type.spelling(), 0, 1,
						new byte[0], java.util.List.of(), type.qualifiers().isConst(), global.span(), irLinkage,
						false));
				continue;
			}
			// capped at 16
			int alignment = Math.min(representation.alignmentOf(type), 16);
			byte[] bytes = new byte[0];
			java.util.List<IrRelocation> relocations = java.util.List.of();
			var init = model.initializationOf(global);
			// A zero-size object keeps no bytes.
			if (init.isPresent() && size > 0) {
				StaticData.Image image = data.encode(init.get());
				bytes = image.bytes;
				relocations = image.relocations;
			}
			globals.add(new IrGlobal(globals.size(), irName, type.spelling(), size, alignment, bytes,
					relocations, type.qualifiers().isConst(), global.span(), irLinkage, false));
		}
	}

	private static IrLinkage linkageOf(Linkage linkage) {
		// Identical names by construction.
		return IrLinkage.valueOf(linkage.name());
	}

	/**
	 * Maps each static-storage object declared inside a function body (static
	 * locals and compound literals) to the name of that function, which
	 * qualifies its global name.
	 */
	private IdentityHashMap<VariableSymbol, String> staticLocalOwners(TranslationUnit unit) {
		IdentityHashMap<VariableSymbol, String> owners = new IdentityHashMap<>();
		for (ExternalDeclaration declaration : unit.declarations()) {
			if (declaration instanceof FunctionDefinition definition) {
				Symbol function = model.symbolOf(definition).orElse(null);
				String owner = function == null ? "" : function.name();
				collectStatics(definition.body(), owner, owners);
			}
		}
		return owners;
	}

	private void collectStatics(AstNode node, String function, IdentityHashMap<VariableSymbol, String> owners) {
		// Both static locals and compound literals are recorded, at any nesting depth in the body.
		if (node instanceof InitDeclarator || node instanceof telretra.lang.ast.CompoundLiteral) {
			Symbol declared = model.symbolOf(node).orElse(null);
			if (declared instanceof VariableSymbol variable && variable.hasStaticStorage()) {
				owners.put(variable, function);
			}
		}
		for (AstNode child : node.children()) {
			collectStatics(child, function, owners);
		}
	}

	/**
	 * A unique name for a global: qualified by its owning function when it has
	 * one, suffixed with <code>.2</code>, <code>.3</code>, … on clashes.
	 */
	private static String mangle(VariableSymbol symbol, @Nullable String function, java.util.Set<String> used) {
		// Unnamed objects such as compound literals use the base "literal".
		String base = symbol.name().isEmpty() ? "literal" : symbol.name();
		if (function != null) {
			base = function + "." + base;
		}
		String name = base;
		// used.add returns false when the name is taken, and reserves it otherwise. If "f.x" is
		// taken, the next tries are "f.x.2", then "f.x.3".
		for (int k = 2; !used.add(name); k++) {
			name = base + "." + k;
		}
		return name;
	}

	// Table resolution for the functions lowering.

	int globalIndex(VariableSymbol symbol) {
		Integer index = globalIndices.get(symbol);
		if (index == null) {
			throw new IllegalStateException("Not a global of the model: " + symbol);
		}
		return index;
	}

	boolean isDefined(FunctionSymbol function) {
		return functionIndices.containsKey(function);
	}

	int functionIndex(FunctionSymbol function) {
		Integer index = functionIndices.get(function);
		if (index == null) {
			throw new IllegalStateException("Not a defined function: " + function);
		}
		return index;
	}

	/**
	 *
	 * The module index a <code>ConstFn</code> of an address-taken function
	 * resolves to: its own index when defined, the external's trampoline when
	 * there is one, otherwise the entry index after reporting the construct as
	 * unsupported.
	 */
	int functionAddressIndex(FunctionSymbol function, Span at) {
		Integer defined = functionIndices.get(function);
		if (defined != null) {
			return defined;
		}
		if (!hasTrampoline(function)) {
			// No trampoline to point at: the entry index stands in.
			sink.report(DiagnosticCode.UNSUPPORTED_CONSTRUCT, at, "construct",
					telretra.lang.diag.Phrase.EXTERNAL_FUNCTION_ADDRESS, "name", function.name());
			// The module then refers to the entry function at this use, and the diagnostic is
			// already reported.
			return entryIndex;
		}
		Integer trampoline = trampolineIndices.get(function.name());
		if (trampoline == null) {
			// Reached only if a use is lowered as an address but was not collected in step 1.
			throw new IllegalStateException("Address of an uncollected external: " + function);
		}
		return trampoline;
	}

	/** The module index of the entry function. */
	int entryIndex() {
		return entryIndex;
	}

	/**
	 *
	 * The syscall of an external function, created on first use and then shared
	 * by every call to it.
	 */
	int syscallIndex(FunctionSymbol function) {
		Integer existing = syscallIndices.get(function);
		if (existing != null) {
			return existing;
		}
		FunctionType type = function.type();
		// Example: struct s f(int, ...) has an arity of 1 + 1 for the out-address + 2 for the
		// vararg pair, which gives 4.
		int arity = type.parameters().size();
		if (type.returnType().isRecord()) {
			arity++; // the hidden memory out-address
		}
		if (type.isVariadic()) {
			arity += 2; // <i32 argc, i64 varargs>
		}
		// Syscall indices follow the order of first use during lowering, not declaration order.
		int index = syscalls.size();
		telretra.lang.ir.IrSyscall syscall = new telretra.lang.ir.IrSyscall(index, function.name(),
				TypePrinter.spellDeclaration(type, function.name()), arity,
				options.costOf(function.name()), function.span());
		syscalls.add(syscall);
		syscallIndices.put(function, index);
		return index;
	}

	/**
	 *
	 * Whether an external gets a trampoline: every non-variadic one, and a
	 * variadic one only when it is defined externally.
	 */
	private boolean hasTrampoline(FunctionSymbol function) {
		// A non-variadic external always qualifies; a variadic one only when it is listed in
		// definedExternals.
		return !function.type().isVariadic() || options.isDefinedExternally(function.name());
	}

	// Trampolines.

	/**
	 *
	 * Collects the external functions used as values anywhere in the program —
	 * every identifier that names an undefined function, in any position but a
	 * direct callee or an unevaluated operand. A generic selection is looked
	 * through to its chosen branch: the unchosen ones must never mint addresses,
	 * exactly as they must never be lowered.
	 */
	private void collectAddressTaken(AstNode node) {
		Objects.requireNonNull(node);
		switch (node) {
		case GenericSelection generic -> collectAddressTaken(model.genericChoiceOf(generic));
		case CallExpression call -> {
			// A direct call of any function symbol skips the callee, but its arguments are still
			// walked.
			if (directCallee(call.callee()) instanceof FunctionSymbol) {
				// Called directly in every reachable spelling: not an address.
			} else {
				collectAddressTaken(call.callee());
			}
			for (Expression argument : call.arguments()) {
				collectAddressTaken(argument);
			}
		}
		case SizeofExpression sizeof -> {
			// Unevaluated: never mints an address.
		}
		case TypeofSpecifier typeOf -> {
			// Unevaluated: a typeof operand never evaluates.
		}
		case IdentifierExpression identifier -> {
			if (model.symbolOf(identifier).orElse(null) instanceof FunctionSymbol external
					&& !isDefined(external) && hasTrampoline(external)) {
				// Defined functions never get a trampoline; for a repeated name the first symbol
				// found is kept.
				trampolines.putIfAbsent(external.name(), external);
			}
		}
		// Every other node is walked in full, including function bodies and global initializers.
		default -> {
			for (AstNode child : node.children()) {
				collectAddressTaken(child);
			}
		}
		}
	}

	/**
	 *
	 * The symbol an expression names when called, looking through parentheses
	 * and generic selections — spelling-independent, so that every way of
	 * writing a direct call keeps it a direct call.
	 *
	 * @return The callee's symbol, or <code>null</code> when it is anything but
	 *         a symbol reference.
	 */
	private @Nullable Symbol directCallee(Expression callee) {
		Expression current = callee;
		// Peels any mix of nesting, so (_Generic(x, int: (f)))(1) still counts as a direct call of
		// f.
		for (;;) {
			if (current instanceof ParenthesizedExpression parenthesized) {
				current = parenthesized.expression();
			} else if (current instanceof GenericSelection generic) {
				current = model.genericChoiceOf(generic);
			} else {
				break;
			}
		}
		return current instanceof IdentifierExpression identifier
				? model.symbolOf(identifier).orElse(null) : null;
	}

	/**
	 *
	 * The trampoline of one address-taken external: a function of the same
	 * type whose body forwards its parameters to the external's syscall.
	 */
	private IrFunction trampoline(FunctionSymbol external, int index) {
		String name = TRAMPOLINE_PREFIX + external.name();
		FunctionType type = external.type();
		telretra.lang.types.CType returned = type.returnType().unqualified();
		java.util.List<IrType> params = new java.util.ArrayList<>();
		// The parameter order is the out-address first, then the parameters, then the vararg pair.
		// This matches the arity counted in syscallIndex.
		if (returned.isRecord()) {
			params.add(IrType.I64);
		}
		for (FunctionType.Parameter parameter : type.parameters()) {
			telretra.lang.types.CType pt = parameter.type();
			// A record argument travels as its address.
			params.add(pt.isRecord() ? IrType.I64 : representation.registerType(pt));
		}
		if (type.isVariadic()) {
			params.add(IrType.I32); // argc
			params.add(IrType.I64); // the vararg block address
		}
		IrFunctionBuilder builder = new IrFunctionBuilder(index, name,
				TypePrinter.spellDeclaration(type, name), params, Span.NONE);

		java.util.List<Integer> arguments = new ArrayList<>();
		// Parameters occupy registers 0 to n-1 and are forwarded unchanged, in order.
		for (int local = 0; local < params.size(); local++) {
			arguments.add(local);
		}
		int next = params.size();
		int destination = IrInstruction.NONE;
		IrType valueType = null;
		// A void or record result has no destination, so the trampoline returns NONE.
		if (!returned.isVoid() && !returned.isRecord()) {
			destination = next++;
			valueType = representation.registerType(returned);
		}
		builder.emit(new IrInstruction.Syscall(destination, valueType, syscallIndex(external),
				arguments, Span.NONE));
		builder.terminate(new IrTerminator.Return(destination, Span.NONE));
		// next is the total register count: the parameters plus the result register, if there is
		// one.
		return builder.build(params.size(), next);
	}

	// Entry function.

	/**
	 *
	 * The generated entry: calls main — passing a zero argc and a null argv when
	 * main declares parameters — and returns its result. Without a defined main
	 * it reports the fact and ends unreachable.
	 */
	private IrFunction entryFunction() {
		IrFunctionBuilder builder = new IrFunctionBuilder(entryIndex, ENTRY_NAME,
				"int " + ENTRY_NAME + "(void)", java.util.List.of(), Span.NONE);
		FunctionSymbol main = model.mainFunction().orElse(null);
		int next = 0;
		// A main that is declared but not defined is reported as missing too.
		if (main == null || !isDefined(main)) {
			sink.report(DiagnosticCode.NO_MAIN_FUNCTION, Span.NONE);
			builder.terminate(new IrTerminator.Unreachable(Span.NONE));
		} else {
			Span at = main.span();
			java.util.List<Integer> arguments = new ArrayList<>();
			// Any parameter list gets argc = 0 in register 0 and a null argv in register 1.
			if (!main.type().parameters().isEmpty()) {
				builder.emit(telretra.lang.ir.IrInstruction.Const.i32(0, 0, at)); // argc
				builder.emit(telretra.lang.ir.IrInstruction.Const.i64(1, 0, at)); // argv
				arguments.add(0);
				arguments.add(1);
				next = 2;
			}
			int destination = next++;
			builder.emit(new IrInstruction.Call(destination, IrType.I32, functionIndex(main),
					arguments, at));
			builder.terminate(new IrTerminator.Return(destination, at));
		}
		// Uses 1 register without parameters, or 3 with them, or 0 when main is missing.
		return builder.build(0, next);
	}
}
