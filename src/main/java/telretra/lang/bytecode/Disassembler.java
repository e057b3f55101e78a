package telretra.lang.bytecode;

import java.util.function.IntFunction;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

/**
 * Renders a {@link BytecodeProgram} as text, one function after the other: the header with the
 * register layout, the {@link FrameRegion frame regions}, then one line per instruction with
 * symbolic operands and — whenever the span changes — the source position its
 * {@linkplain FunctionInfo#spanAt span} resolves to. Words that decode to no opcode print as
 * {@code ??? word N}, and an instruction running past its function's end prints as truncated.
 *
 * <p>With a {@link SourceManager} positions print as path:line:column; without one, as
 * path:offset through the program's source paths.
 */
public final class Disassembler {

	/**
	 * Column widths; a longer mnemonic or operand list pushes the later columns right by one
	 * space.
	 */
	private static final int MNEMONIC_WIDTH = 14;
	private static final int OPERAND_WIDTH = 26;

	private final BytecodeProgram program;
	private final @Nullable SourceManager sources;
	private final StringBuilder out = new StringBuilder();

	private Disassembler(final BytecodeProgram program, final @Nullable SourceManager sources) {
		this.program = program;
		this.sources = sources;
	}

	/** Resolves instruction spans to path:line:column through the source manager. */
	public static String disassemble(final BytecodeProgram program, final SourceManager sources) {
		return new Disassembler(program, sources).render();
	}

	/** Positions print as path:offset via the program's source paths. */
	public static String disassemble(final BytecodeProgram program) {
		return new Disassembler(program, null).render();
	}

	private String render() {
		final var functions = program.functions();
		for (var index = 0; index < functions.size(); index++) {
			if (index > 0) {
				out.append('\n');
			}
			renderFunction(functions.get(index));
		}
		return out.toString();
	}

	private void renderFunction(final FunctionInfo function) {
		out.append("function ").append(function.name())
				.append(" (registers ").append(function.registerCount())
				.append(", params ").append(function.parameterCount())
				.append(", frame ").append(function.frameBytes()).append(" bytes)");
		if (!function.span().isNone()) {
			out.append("  ; ").append(locate(function.span()));
		}
		out.append('\n');
		for (final var region : function.frameRegions()) {
			out.append("  ; region [").append(region.offset()).append(',').append(region.end())
					.append(") ").append(region.name()).append(" : ").append(region.typeSpelling())
					.append('\n');
		}
		final var code = program.code();
		var at = function.entryPc();
		final var end = function.endPc();
		// Starting from NONE means the first instruction that has a span prints its location.
		var previousSpan = Span.NONE;
		while (at < end) {
			final var opcode = Opcode.decode(code[at]);
			final var span = function.spanAt(at);
			// A location prints only when the span changes. A NONE span also resets the previous
			// span, so the same span after a gap prints again.
			final var comment = span.equals(previousSpan) || span.isNone()
					? "" : locate(span);
			previousSpan = span;
			// A word that decodes to no opcode advances by one word, so decoding resynchronises on
			// the next word.
			if (opcode == null) {
				line(at, "???", "word " + code[at], comment);
				at += 1;
				continue;
			}
			// A variable-length opcode's length is only known once its header lies within the
			// function body; otherwise it counts as truncated.
			final int length;
			if (opcode.isVariableLength()) {
				// The header must lie within the body before the length is read: for SWITCH_I32
				// the case count sits at pc + 2.
				length = at + 2 < end ? opcode.length(code, at) : -1;
			} else {
				length = opcode.fixedLength();
			}
			// Widened to long so that a huge length cannot overflow past the end check.
			if (length < 0 || (long) at + length > end) {
				line(at, opcode.mnemonic(), "<truncated>", comment);
				// After a truncated instruction the rest of the function is not decoded.
				break;
			}
			line(at, opcode.mnemonic(), operands(opcode, at), comment);
			at += length;
		}
	}

	private void line(final int pc, final String mnemonic, final String operands,
			final String comment) {
		out.append("  ").append(String.format("%04d", pc)).append("  ");
		if (comment.isEmpty()) {
			// Without a location no padding is added, so an instruction with no operands carries
			// no trailing spaces.
			out.append(operands.isEmpty() ? mnemonic : pad(mnemonic, MNEMONIC_WIDTH) + operands);
		} else {
			out.append(pad(mnemonic, MNEMONIC_WIDTH)).append(pad(operands, OPERAND_WIDTH))
					.append("; ").append(comment);
		}
		out.append('\n');
	}

	private String operands(final Opcode opcode, final int pc) {
		final var code = program.code();
		final var text = new StringBuilder();
		var at = pc + 1;
		for (final var kind : opcode.operands()) {
			if (!text.isEmpty()) {
				text.append(", ");
			}
			text.append(operand(kind, code, at));
			at += kind.words();
		}
		// After its fixed operands, SWITCH_I32 holds count pairs of value and target pc, then one
		// trailing pc. Count 2 prints "…, 1 -> @0010, 5 -> @0014, @0020".
		if (opcode == Opcode.SWITCH_I32) {
			final var count = code[pc + 2];
			for (var i = 0; i < count; i++) {
				text.append(", ").append(code[at]).append(" -> @")
						.append(String.format("%04d", code[at + 1]));
				at += 2;
			}
			text.append(", @").append(String.format("%04d", code[at]));
		}
		return text.toString();
	}

	private String operand(final OperandKind kind, final int[] code, final int at) {
		final var raw = code[at];
		return switch (kind) {
			case REGISTER -> "r" + raw;
			case IMM32, OFFSET, COUNT -> Integer.toString(raw);
			// The low word comes first and is masked so its sign does not spread: low -1 and high
			// 0 give 4294967295.
			case IMM64 -> Long.toString(
					(raw & 0xFFFF_FFFFL) | ((long) code[at + 1] << 32));
			case PC -> "@" + String.format("%04d", raw);
			case FUNCTION -> "fn:" + name(raw, program.functions().size(),
					i -> program.function(i).name());
			case CONSTANT -> "k:" + raw;
			case GLOBAL -> "g:" + name(raw, program.globals().size(),
					i -> program.globals().get(i).name());
			case SYSCALL -> "sys:" + name(raw, program.syscalls().size(),
					i -> program.syscalls().get(i).name());
		};
	}

	private static String name(final int index, final int count, final IntFunction<String> name) {
		// An index outside the table prints as "?" plus the index instead of throwing.
		return index >= 0 && index < count ? name.apply(index) : "?" + index;
	}

	private String locate(final Span span) {
		if (sources != null) {
			final var file = sources.fileOf(span);
			final var position = file.lineMap().positionOf(span.start());
			return file.path() + ":" + position.line() + ":" + position.column();
		}
		final var paths = program.sourcePaths();
		// A source id outside the program's paths prints as "source" plus the id.
		final var path = span.sourceId() >= 0 && span.sourceId() < paths.size()
				? paths.get(span.sourceId()) : "source" + span.sourceId();
		return path + ":" + span.start();
	}

	private static String pad(final String text, final int width) {
		// Text at or over the width still gets one space, so adjacent columns never touch.
		if (text.length() >= width) {
			return text + ' ';
		}
		final var padded = new StringBuilder(text);
		while (padded.length() < width) {
			padded.append(' ');
		}
		return padded.toString();
	}
}
