package telretra.common.debug;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import telretra.common.Numbers;
import telretra.lang.vm.debug.PointerTarget;

/**
 * The debugger's black box: everything the in-game debugger shows the player, captured at the
 * moment the VM stops. It holds plain, bounded copies only, so nothing here pins the VM or its
 * memory.
 */
public record BlackBoxData(Cause cause, String code, String detail, List<String> sources, int sourceId, int line,
		List<Frame> frames, List<Variable> globals, Counters counters, List<Line> trace, int viewIndex,
		List<Breakpoint> breakpoints, LoopSpan loop, boolean slow) {

	// Captured data is capped; lists beyond the cap lose their tail, while frames keep the newest.
	public static final int MAX_NAME = 128;
	public static final int MAX_DETAIL = 2048;
	public static final int MAX_PATH = 256;
	public static final int MAX_SOURCES = 16;
	public static final int MAX_FRAMES = 32;
	public static final int MAX_VARIABLES = 64;
	public static final int MAX_TOTAL_VARIABLES = 256;
	/** Cap on a value's captured bytes; longer values are cut and flagged truncated. */
	public static final int MAX_VALUE_BYTES = 256;
	public static final int MAX_TRACE = 256;
	public static final int MAX_ROWS = 64;

	public enum Cause {
		PAUSED,
		/** Stopped at a breakpoint. */
		BREAKPOINT,
		/** Stopped after a step. */
		STEP,
		/** Faulted; {@code detail} holds the rendered diagnostic. */
		FAULTED,
		/** Stopped by an overheat. */
		OVERHEATED,
		/** An on-demand snapshot of a running program. */
		SNAPSHOT
	}

	/**
	 * One call-stack frame.
	 *
	 * @param function the function's name.
	 * @param line     the frame's current line; 0 = unknown.
	 */
	public record Frame(String function, int sourceId, int line, List<Variable> locals) {
		/**
		 * Names are cut to MAX_NAME chars and locals to the first MAX_VARIABLES; the list becomes
		 * an immutable copy.
		 */
		public Frame {
			function = bounded(function, MAX_NAME);
			locals = bounded(locals, MAX_VARIABLES);
		}
	}

	/**
	 * One variable's value, as declared bytes, to be read as the declared {@link TypeSpelling}
	 * dictates.
	 *
	 * @param name               the declared name.
	 * @param typeSpelling       the declared type ({@link TypeSpelling}).
	 * @param uninitialised      some of the variable's bytes were never written.
	 * @param target             where a pointer value points, resolved at capture time; only set
	 *                           for non-array pointers.
	 */
	public record Variable(String name, String typeSpelling, ByteBuffer bytes, boolean truncated,
			boolean uninitialised, PointerTarget target) {
		public Variable {
			name = bounded(name, MAX_NAME);
			typeSpelling = bounded(typeSpelling, MAX_NAME);
			// Only the first 256 bytes from the current position are kept, and truncated is forced
			// true even if the caller passed false.
			if (bytes.remaining() > MAX_VALUE_BYTES) {
				truncated = true;
				bytes = bytes.slice(bytes.position(), MAX_VALUE_BYTES);
			}
			// This is a read-only view, but it may still share the caller's array; the of
			// factories clone the array first.
			bytes = bytes.asReadOnlyBuffer();
			// target must be non-null; PointerTarget.NONE stands for no target.
			target = new PointerTarget(target.kind(), bounded(target.name(), MAX_NAME),
					bounded(target.function(), MAX_NAME), target.index(), target.offset());
		}

		/** Convenience for callers holding a plain array. */
		public static Variable of(String name, String typeSpelling, byte[] bytes, boolean truncated,
				boolean uninitialised) {
			return of(name, typeSpelling, bytes, truncated, uninitialised, PointerTarget.NONE);
		}

		/** As {@link #of(String, String, byte[], boolean, boolean)}, with a pointer target. */
		public static Variable of(String name, String typeSpelling, byte[] bytes, boolean truncated,
				boolean uninitialised, PointerTarget target) {
			return new Variable(name, typeSpelling, ByteBuffer.wrap(bytes.clone()), truncated,
					uninitialised, target);
		}

		/** A copy of the bytes as an array. */
		public byte[] toArray() {
			byte[] out = new byte[bytes.remaining()];
			// A duplicate is read so the shared buffer's position never moves, and every call
			// returns the same bytes.
			bytes.duplicate().get(out);
			return out;
		}
	}

	/** The run's profiling summary. */
	public record Counters(long cycles, long memoryPeakBytes, List<Call> calls) {
		public Counters {
			calls = bounded(calls, MAX_ROWS);
		}
	}

	public record Call(String function, int count) {
		public Call {
			function = bounded(function, MAX_NAME);
		}
	}

	/** A compact view of one ring entry. */
	public record Line(int sourceId, int line, int depth, boolean restorable) {}

	public record Breakpoint(int sourceId, int line) {}

	/** The loop span and tick count an overheat reports. */
	public record LoopSpan(int sourceId, int from, int to, int ticks) {
		public static final LoopSpan NONE = new LoopSpan(0, 0, 0, 0);
	}

	/**
	 * Bounding comes before clamping: the clamps below use the sizes of the already-bounded lists.
	 */
	public BlackBoxData {
		code = bounded(code, MAX_NAME);
		detail = bounded(detail, MAX_DETAIL);
		sources = bounded(sources.stream().map(path -> bounded(path, MAX_PATH)).toList(), MAX_SOURCES);
		frames = boundedFrames(frames);
		globals = bounded(globals, MAX_VARIABLES);
		trace = bounded(trace, MAX_TRACE);
		breakpoints = bounded(breakpoints, MAX_ROWS);
		// Keep the indices within the bounded lists.
		sourceId = Numbers.clamp(sourceId, 0, Math.max(0, sources.size() - 1));
		line = Math.max(0, line);
		// -1 means no viewed entry; an empty trace always yields -1.
		viewIndex = Numbers.clamp(viewIndex, -1, trace.size() - 1);
	}

	/** Keeps the newest {@link #MAX_FRAMES} and at most {@link #MAX_TOTAL_VARIABLES} locals overall. */
	private static List<Frame> boundedFrames(List<Frame> frames) {
		// The frames list ends with the newest frame, so 40 frames keep the last 32.
		List<Frame> kept = frames.size() <= MAX_FRAMES
				? frames : frames.subList(frames.size() - MAX_FRAMES, frames.size());
		int total = 0;
		for (Frame f : kept) {
			total += f.locals.size();
		}
		var result = new ArrayList<Frame>(kept.size());
		for (Frame f : kept) {
			// Excess locals are cut from the oldest frames first, taking each frame's trailing
			// locals. With 32 frames of 10 locals (320 in all), the first six frames lose all of
			// theirs and the seventh loses 4.
			int excess = Math.min(total - MAX_TOTAL_VARIABLES, f.locals.size());
			if (excess > 0) {
				total -= excess;
				f = new Frame(f.function, f.sourceId, f.line, f.locals.subList(0, f.locals.size() - excess));
			}
			result.add(f);
		}
		return List.copyOf(result);
	}

	static String bounded(String text, int max) {
		return text.length() <= max ? text : text.substring(0, max);
	}

	/**
	 * The result is always an immutable copy holding the first max elements; List.copyOf rejects
	 * null elements.
	 */
	static <T> List<T> bounded(List<T> list, int max) {
		return List.copyOf(list.size() <= max ? list : list.subList(0, max));
	}
}
