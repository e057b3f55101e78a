package telretra.common.debug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.content.exec.VmExecutionUnit;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FrameRegion;
import telretra.lang.bytecode.FunctionInfo;
import telretra.lang.bytecode.GlobalInfo;
import telretra.lang.bytecode.RegisterDebugInfo;
import telretra.lang.diag.Diagnostic;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;
import telretra.lang.vm.FrameView;
import telretra.lang.vm.ShadowState;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmMemory;
import telretra.lang.vm.debug.DebugSession;
import telretra.lang.vm.debug.PointerTarget;
import telretra.lang.vm.debug.PointerTargets;
import telretra.lang.vm.debug.TraceRing;

/** Builds a {@link BlackBoxData} from a stopped unit. */
public final class BlackBoxes {

	private BlackBoxes() {}

	/** Snapshots the unit's stopped state. */
	public static BlackBoxData build(VmExecutionUnit unit, BlackBoxData.Cause cause) {
		DebugSession session = unit.debugger();
		VirtualMachine view = session.view();
		TraceRing ring = session.ring();
		BytecodeProgram program = view.program();
		@Nullable SourceManager sources = unit.sources();
		List<FrameView> frames = view.frames();
		PointerTargets targets = PointerTargets.of(view);
		Diagnostic fault = unit.vm().fault();
		VmExecutionUnit.@Nullable Overheat overheat = unit.overheat();
		// The overheat's diagnostic stands in as the fault only when the VM has none and the cause
		// is OVERHEATED.
		if (fault == null && cause == BlackBoxData.Cause.OVERHEATED && overheat != null) {
			fault = overheat.diagnostic();
		}

		List<String> paths = new ArrayList<>();
		// Without a source manager, paths stay empty, so sourceId clamps to 0 and every line is 0.
		if (sources != null) {
			for (SourceFile file : sources.files()) {
				paths.add(file.path());
			}
		}

		var outFrames = new ArrayList<BlackBoxData.Frame>(frames.size());
		// Index i selects both the frame and view.registers(i); the last frame is the top one.
		for (int i = 0; i < frames.size(); i++) {
			FrameView frame = frames.get(i);
			outFrames.add(new BlackBoxData.Frame(frame.name(),
					frame.span().isNone() ? 0 : frame.span().sourceId(), lineOf(sources, frame.span()),
					locals(view, targets, program.function(frame.function()), frame, view.registers(i))));
		}

		// The top frame's position is where execution stopped.
		Span here = frames.isEmpty() ? Span.NONE : frames.get(frames.size() - 1).span();
		List<BlackBoxData.Variable> globals = new ArrayList<>();
		List<GlobalInfo> globalInfos = program.globals();
		for (int i = 0; i < globalInfos.size(); i++) {
			GlobalInfo global = globalInfos.get(i);
			globals.add(variable(view.memory(), targets, global.name(), global.typeSpelling(),
					view.memory().globalAddress(i), global.size()));
		}

		// Counts are indexed by function number, and zero counts are left out. The sort is stable,
		// so ties keep function order, and the MAX_ROWS cap keeps the most-called functions.
		int[] called = ring.callCounts();
		List<BlackBoxData.Call> calls = new ArrayList<>();
		for (int f = 0; f < called.length; f++) {
			if (called[f] > 0) {
				calls.add(new BlackBoxData.Call(program.function(f).name(), called[f]));
			}
		}
		calls.sort(Comparator.comparingInt(BlackBoxData.Call::count).reversed());

		// The trace window covers the newest MAX_TRACE entries, moved back if needed so that the
		// viewed entry stays inside it.
		int viewIndex = session.viewIndex();
		// With a ring of 1000 and viewIndex 100, start is min(744, 100) = 100, the window is
		// 100..355, and the stored view index is 0.
		int start = Math.max(0, ring.size() - BlackBoxData.MAX_TRACE);
		if (viewIndex >= 0) {
			start = Math.min(start, viewIndex);
		}
		var trace = new ArrayList<BlackBoxData.Line>();
		for (int i = start; i < Math.min(ring.size(), start + BlackBoxData.MAX_TRACE); i++) {
			TraceRing.LineEntry e = ring.at(i);
			trace.add(new BlackBoxData.Line(e.sourceId(), e.line(), e.depth(), e.restorable()));
		}

		var breakpoints = new ArrayList<BlackBoxData.Breakpoint>();
		BitSet enabled = session.breakpoints();
		for (int pc = enabled.nextSetBit(0); pc >= 0; pc = enabled.nextSetBit(pc + 1)) {
			// A packed value holds the source id above LINE_BITS and the line below them. A
			// negative value means the pc has no line, and that breakpoint is dropped.
			int packed = ring.lineOf(pc);
			if (packed >= 0) {
				breakpoints.add(new BlackBoxData.Breakpoint(packed >>> TraceRing.LINE_BITS, packed & TraceRing.LINE_MASK));
			}
		}

		return new BlackBoxData(cause, fault == null ? "" : fault.code().id(),
				fault == null ? "" : unit.renderer().render(fault), paths, here.isNone() ? 0 : here.sourceId(),
				lineOf(sources, here), outFrames, globals,
				new BlackBoxData.Counters(unit.vm().cycles(), unit.peakMemoryBytes(), calls), trace,
				viewIndex < 0 ? -1 : viewIndex - start, breakpoints,
				overheat == null ? BlackBoxData.LoopSpan.NONE : new BlackBoxData.LoopSpan(
						overheat.sourceId(), overheat.from(), overheat.to(), overheat.ticks()),
				unit.slow());
	}

	/**
	 * The line is 0 when the span is NONE or there are no sources.
	 */
	private static int lineOf(@Nullable SourceManager sources, Span span) {
		return span.isNone() || sources == null ? 0
				: sources.fileOf(span).lineMap().lineOf(span.start());
	}

	/**
	 * The live locals of {@code frame}: register-homed ones read out of its register file,
	 * frame-region ones out of its frame memory, filtered to their scope at the current position.
	 */
	private static List<BlackBoxData.Variable> locals(VirtualMachine view, PointerTargets targets,
			FunctionInfo function, FrameView frame, long[] registers) {
		record Entry(Span declaration, BlackBoxData.Variable variable) {}
		var entries = new ArrayList<Entry>();
		Span at = frame.span();
		for (RegisterDebugInfo info : function.registerDebug()) {
			// Register numbers past the end of the register file are skipped.
			if (info.register() < registers.length && inScope(info.scope(), at)) {
				// Register values are 8 bytes: never truncated and reported as initialised.
				long raw = registers[info.register()];
				// The value is written little-endian, the order TypeSpelling reads it back in.
				byte[] block = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(raw).array();
				entries.add(new Entry(info.declaration(), BlackBoxData.Variable.of(
						info.name(), info.typeSpelling(), block, false, false,
						isPointer(info.typeSpelling()) ? targets.resolve(raw) : PointerTarget.NONE)));
			}
		}
		for (FrameRegion region : function.frameRegions()) {
			// Regions without a declaration are skipped.
			if (!region.declaration().isNone() && inScope(region.scope(), at)) {
				entries.add(new Entry(region.declaration(), variable(view.memory(), targets,
						region.name(), region.typeSpelling(),
						(int) (frame.framePointer() + region.offset()), region.size())));
			}
		}
		// Source order, so a stack of variables reads top to bottom like the code did.
		entries.sort(Comparator
				.comparingInt((Entry e) -> e.declaration().isNone() ? -1 : e.declaration().sourceId())
				.thenComparingInt(e -> e.declaration().isNone() ? -1 : e.declaration().start()));
		return entries.stream().map(Entry::variable).toList();
	}

	/** Scope membership that degrades open rather than hiding data when a span is NONE. */
	static boolean inScope(Span scope, Span at) {
		// A NONE scope or position counts as in scope. Otherwise the position must be in the same
		// source and inside the scope.
		return scope.isNone() || at.isNone() || scope.sourceId() == at.sourceId() && scope.contains(at.start());
	}

	private static BlackBoxData.Variable variable(VmMemory memory, PointerTargets targets,
			String name, String typeSpelling, int address, int size) {
		// Any uninitialised byte marks the whole value uninitialised.
		boolean uninitialised = false;
		// The scan stops at the first uninitialised byte.
		for (int i = 0; i < size; i++) {
			if (memory.shadowAt(address + i) == ShadowState.UNINITIALISED) {
				uninitialised = true;
				break;
			}
		}
		// A 300-byte value copies 256 bytes and is flagged truncated.
		int take = Math.min(size, BlackBoxData.MAX_VALUE_BYTES);
		// Only an initialised 8-byte pointer gets a resolved target.
		return BlackBoxData.Variable.of(name, typeSpelling, memory.copyOut(address, take), take < size,
				uninitialised,
				!uninitialised && size == 8 && isPointer(typeSpelling)
						? targets.resolve(memory.getLong(address)) : PointerTarget.NONE);
	}

	/** A declared type eligible for a pointer target (arrays excluded). */
	private static boolean isPointer(String typeSpelling) {
		TypeSpelling parsed = TypeSpelling.parse(typeSpelling);
		// Arrays of pointers are excluded because their dims are non-empty.
		return parsed.isPointer() && parsed.dims().isEmpty();
	}
}
