package telretra.lang.ir;

import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

import telretra.lang.ir.IrInstruction.Binary;
import telretra.lang.ir.IrInstruction.Call;
import telretra.lang.ir.IrInstruction.Const;
import telretra.lang.ir.IrInstruction.Convert;
import telretra.lang.ir.IrInstruction.FunctionAddress;
import telretra.lang.ir.IrInstruction.GlobalAddress;
import telretra.lang.ir.IrInstruction.IndirectCall;
import telretra.lang.ir.IrInstruction.Load;
import telretra.lang.ir.IrInstruction.LocalAddress;
import telretra.lang.ir.IrInstruction.MemoryCopy;
import telretra.lang.ir.IrInstruction.MemoryFill;
import telretra.lang.ir.IrInstruction.Move;
import telretra.lang.ir.IrInstruction.Store;
import telretra.lang.ir.IrInstruction.StringAddress;
import telretra.lang.ir.IrInstruction.Syscall;
import telretra.lang.ir.IrInstruction.Unary;
import telretra.lang.ir.IrTerminator.Branch;
import telretra.lang.ir.IrTerminator.Jump;
import telretra.lang.ir.IrTerminator.Return;
import telretra.lang.ir.IrTerminator.Switch;
import telretra.lang.ir.IrTerminator.Trap;
import telretra.lang.ir.IrTerminator.Unreachable;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

/**
 * Renders an {@link IrModule} as text. Every entity carries its index,
 * and every span is rendered as {@code path:line:column} when the
 * sources are at hand, {@code path:offset} otherwise.
 */
public final class IrPrinter
{
	/// The module being rendered.
	private final IrModule module;

	/// Used to turn spans into line:column.
	private final @Nullable SourceManager sources;

	/// The builder the text accumulates in.
	private final StringBuilder out = new StringBuilder();

	/// Renders {@code module}, with spans as line:column.
	///
	/// @param module  The module to render
	/// @param sources The sources its spans point into
	/// @return The dump
	public static String print(IrModule module, SourceManager sources)
	{
		// The dump prints spans as path:line:column, resolved through the source manager.
		return new IrPrinter(module, sources).render();
	}

	/// Renders {@code module}, with spans as byte offsets.
	///
	/// @param module The module to render
	/// @return The dump
	public static String print(IrModule module)
	{
		// Without a source manager, spans print as a path and a byte offset.
		return new IrPrinter(module, null).render();
	}

	/// Binds a module to the sources its spans point into.
	///
	/// @param module  The module
	/// @param sources The span resolver, or {@code null}
	private IrPrinter(IrModule module, @Nullable SourceManager sources)
	{
		this.module = module;
		this.sources = sources;
	}

	/// Renders every section in order.
	///
	/// @return The dump
	private String render()
	{
		// The sections always come in this order: header, strings, globals with their relocations,
		// syscalls, then functions, each function after a blank line.
		out.append("module");
		if (!module.sourcePaths().isEmpty())
			out.append(" (sources: ").append(String.join(", ", module.sourcePaths())).append(')');
		out.append('\n');

		for (var string : module.strings())
		{
			out.append("string ").append(string.index()).append(" align ").append(string.alignment())
					.append(' ').append(quote(string.bytes())).append('\n');
		}
		for (var global : module.globals())
		{
			out.append("global ").append(global.index()).append(' ').append(global.name())
					.append(" : ").append(global.typeSpelling())
					.append(", ").append(global.size()).append(" bytes, align ").append(global.alignment());
			if (global.isConst())
				out.append(", const");
			if (global.isImport())
				out.append(", external import");
			else
				out.append(global.isInitialised() ? ", data " + hex(global.initialBytes()) : ", zero");
			appendSpan(global.declaration());
			out.append('\n');

			// Relocations are listed under the global they patch.
			for (var relocation : global.relocations())
			{
				// Lowercasing with Locale.ROOT keeps the output independent of the default locale,
				// where "I" could map to a dotless i. Example: "  reloc @8 -> string 3 + 0".
				out.append("  reloc @").append(relocation.offset()).append(" -> ")
						.append(relocation.kind().name().toLowerCase(Locale.ROOT)).append(' ')
						.append(relocation.index()).append(" + ").append(relocation.addend()).append('\n');
			}
		}
		for (var syscall : module.syscalls())
		{
			out.append("syscall ").append(syscall.index()).append(' ').append(syscall.name())
					.append(" \"").append(syscall.signature()).append("\" args ")
					.append(syscall.argumentCount()).append(" cost ").append(syscall.cost()).append('\n');
		}
		for (var function : module.functions())
		{
			out.append('\n');
			renderFunction(function);
		}
		return out.toString();
	}

	/**
	 * Renders one function: its interface, locals and registers, then
	 * its blocks.
	 *
	 * @param function The function
	 */
	private void renderFunction(IrFunction function)
	{
		out.append("function ").append(function.index()).append(' ').append(function.name())
				.append(" : ").append(function.signature())
				.append(", params ").append(function.parameterCount())
				.append(", temps from ").append(function.temporaryBase())
				.append(", registers ").append(function.registerCount())
				.append(", frame ").append(function.frameBytes()).append(" bytes");
		// Exactly one function, the one whose index equals the module's entry index, gets the
		// entry marker.
		if (function.index() == module.entryFunction())
			out.append(", entry");
		appendSpan(function.span());
		out.append('\n');

		for (var local : function.locals())
		{
			out.append("  local ").append(local.index()).append(' ').append(local.name())
					.append(" : ").append(local.typeSpelling()).append(" @").append(local.offset())
					.append(" size ").append(local.size()).append(" align ").append(local.alignment());
			appendSpan(local.declaration());
			out.append('\n');
		}
		// The type is given twice: as the source spelling and as the
		// value type the register holds.
		for (var name : function.registerNames())
		{
			out.append("  r").append(name.register()).append(" = ").append(name.name())
					.append(" : ").append(name.typeSpelling()).append(" (").append(name.type().spelling())
					.append(")\n");
		}

		// A span is only printed when it differs from the one on the
		// line before.
		var shown = Span.NONE;
		for (var block : function.blocks())
		{
			out.append("  b").append(block.index()).append(":\n");
			for (var instruction : block.instructions())
				shown = line(instructionText(instruction), instruction.span(), shown);
			shown = line(terminatorText(block.terminator()), block.terminator().span(), shown);
		}
	}

	/**
	 * Emits one instruction line, and its span when the span differs
	 * from the line above.
	 *
	 * @param text     The instruction
	 * @param span     Where it came from
	 * @param previous The span of the line before
	 * @return The span to compare the next line against
	 */
	private Span line(String text, Span span, Span previous)
	{
		out.append("    ").append(text);
		// A line without a span prints no comment but still becomes the comparison point. The next
		// spanned line therefore shows its span again, even if it matches an earlier one.
		if (!span.equals(previous) && !span.isNone())
		{
			// The four-space indent counts towards the column. A 10-character instruction gets 30
			// spaces, so "; " starts at column 44.
			pad(4 + text.length(), 44);
			out.append("; ").append(locate(span));
		}
		out.append('\n');
		return span;
	}

	/// Pads the open line out to a fixed column.
	///
	/// @param from Where the line stands now
	/// @param to   The column the span starts at
	private void pad(int from, int to)
	{
		// At least one space is kept, so text running past column 44 is still separated from its
		// span.
		int width = Math.max(1, to - from);
		for (int i = 0; i < width; i++)
			out.append(' ');
	}

	/**
	 * The text of an instruction.
	 *
	 * @param instruction The instruction
	 * @return Its text
	 */
	private static String instructionText(IrInstruction instruction)
	{
		return switch (instruction)
		{
			case Const constant -> reg(constant.destination()) + " = const." + constant.type().spelling() + " "
					+ switch (constant.type())
					{
						// The constant's bits are reinterpreted, not converted. I32 and F32 use
						// the low 32 bits, so bits 0x3f800000 as F32 print "1.0".
						case I32 -> Integer.toString((int) constant.bits());
						case I64 -> Long.toString(constant.bits());
						case F32 -> Float.toString(Float.intBitsToFloat((int) constant.bits()));
						case F64 -> Double.toString(Double.longBitsToDouble(constant.bits()));
					};
			case Move move -> reg(move.destination()) + " = move." + move.type().spelling() + " " + reg(move.source());
			case Binary binary -> reg(binary.destination()) + " = " + binary.op().spelling() + "."
					+ binary.type().spelling() + " " + reg(binary.left()) + ", " + reg(binary.right());
			case Unary unary -> reg(unary.destination()) + " = " + unary.op().spelling() + "."
					+ unary.type().spelling() + " " + reg(unary.operand());
			case Convert convert -> reg(convert.destination()) + " = " + convert.conversion().spelling()
					+ " " + reg(convert.operand());
			case Load load -> reg(load.destination()) + " = load." + load.type().spelling()
					+ (load.type().size() < 4 ? (load.signExtend() ? ".s" : ".u") : "") + " ["
					+ reg(load.address()) + offset(load.offset()) + "]";
			case Store store -> "store." + store.type().spelling() + " ["
					+ reg(store.address()) + offset(store.offset()) + "], " + reg(store.value());
			case LocalAddress address -> reg(address.destination()) + " = addr.local " + address.local();
			case GlobalAddress address -> reg(address.destination()) + " = addr.global " + address.global();
			case StringAddress address -> reg(address.destination()) + " = addr.string " + address.string();
			case FunctionAddress address -> reg(address.destination()) + " = addr.function " + address.function();
			case MemoryCopy copy -> "memcpy " + reg(copy.target()) + ", " + reg(copy.source())
					+ ", " + copy.bytes();
			case MemoryFill fill -> "memset " + reg(fill.target()) + ", " + reg(fill.value())
					+ ", " + fill.bytes();
			// A call whose result is discarded prints no "rN = " prefix.
			case Call call -> result(call.destination(), call.resultType()) + "call " + call.function()
					+ "(" + registers(call.arguments()) + ")";
			case IndirectCall call -> result(call.destination(), call.resultType())
					+ "call.indirect " + reg(call.callee()) + "(" + registers(call.arguments()) + ")";
			case Syscall syscall -> result(syscall.destination(), syscall.resultType())
					+ "syscall " + syscall.syscall() + "(" + registers(syscall.arguments()) + ")";
		};
	}

	/**
	 * The text of a terminator.
	 *
	 * @param terminator The terminator
	 * @return Its text
	 */
	private static String terminatorText(IrTerminator terminator)
	{
		return switch (terminator)
		{
			case Jump jump -> "jump b" + jump.target();
			case Branch branch -> "branch " + reg(branch.condition()) + ", b"
					+ branch.ifTrue() + ", b" + branch.ifFalse();
			case Switch switchtab ->
			{
				var text = new StringBuilder("switch ").append(reg(switchtab.value())).append(" [");
				// Case values and targets are paired by position, so targets must be at least as
				// long as caseValues.
				for (int index = 0; index < switchtab.caseValues().size(); index++)
				{
					if (index > 0)
						text.append(", ");
					text.append(switchtab.caseValues().get(index)).append(" -> b")
							.append(switchtab.targets().get(index));
				}
				yield text.append("], default b").append(switchtab.defaultTarget()).toString();
			}
			// A value of -1 marks a return without a value.
			case Return value -> value.value() == -1
					? "return" : "return " + reg(value.value());
			case Trap trap -> "trap " + trap.reason();
			case Unreachable unreachable -> "unreachable";
		};
	}

	/**
	 * The result part of an instruction, empty when it discards it.
	 *
	 * @param destination The destination register, or {@link IrInstruction#NONE}
	 * @param resultType  Its type
	 * @return {@code "r3 = i32 "}, or the empty string
	 */
	private static String result(int destination, @Nullable IrType resultType)
	{
		if (destination == IrInstruction.NONE)
			return "";
		// A kept result with no known type prints "?" in place of the type.
		return reg(destination) + " = " + (resultType == null ? "?" : resultType.spelling()) + " ";
	}

	/**
	 * A register, as the dump spells one.
	 *
	 * @param register The register
	 * @return {@code "r3"}
	 */
	private static String reg(int register)
	{
		return "r" + register;
	}

	/**
	 * An addressing offset, empty at zero and signed otherwise.
	 *
	 * @param offset The offset
	 * @return {@code ""}, {@code "+8"} or {@code "-4"}
	 */
	private static String offset(int offset)
	{
		// Negative offsets already carry their minus sign, so only positive ones get a "+": 8
		// gives "+8", -4 gives "-4".
		return offset == 0 ? "" : (offset > 0 ? "+" : "") + offset;
	}

	/**
	 * A register list.
	 *
	 * @param registers The registers
	 * @return {@code "r1, r2"}
	 */
	private static String registers(List<Integer> registers)
	{
		var text = new StringBuilder();
		for (int register : registers)
		{
			// Every register but the first gets a separator, so an empty list yields the empty
			// string.
			if (!text.isEmpty())
				text.append(", ");
			text.append(reg(register));
		}
		return text.toString();
	}

	/**
	 * Initialiser bytes, as a single line of hex.
	 *
	 * @param bytes The bytes
	 * @return {@code "2a000000"}
	 */
	private static String hex(byte[] bytes)
	{
		var text = new StringBuilder();
		for (byte b : bytes)
			text.append(String.format("%02x", b & 0xff));
		return text.toString();
	}

	/**
	 * A byte string, as a quoted literal.
	 *
	 * @param bytes The bytes
	 * @return {@code "hi\n"}
	 */
	private static String quote(byte[] bytes)
	{
		var text = new StringBuilder("\"");
		for (byte b : bytes)
		{
			// The mask makes bytes 0x80 to 0xff compare as 128 to 255 rather than as negatives.
			int value = b & 0xff;
			switch (value)
			{
				case '"' -> text.append("\\\"");
				case '\\' -> text.append("\\\\");
				case '\n' -> text.append("\\n");
				case '\t' -> text.append("\\t");
				case '\r' -> text.append("\\r");
				case 0 -> text.append("\\0");
				default -> // Control bytes and non-ASCII are always
						// escaped as hex.
					{
						// DEL (127) and every non-ASCII byte are escaped as well as the control
						// range.
						if (value < 32 || value >= 127)
							text.append(String.format("\\x%02x", value));
						else
							text.append((char) value);
					}
			}
		}
		return text.append('"').toString();
	}

	/**
	 * Appends a comment carrying {@code span}, when it has one.
	 *
	 * @param span The span
	 */
	private void appendSpan(Span span)
	{
		// Header lines put the span one space after the text, not at the padded column instruction
		// lines use.
		if (!span.isNone())
			out.append(" ; ").append(locate(span));
	}

	/**
	 * Where {@code span} starts.
	 *
	 * @param span The span
	 * @return {@code src/main/examples/fib.telretra:11:17} or {@code
	 *         source0:84}
	 */
	private String locate(Span span)
	{
		// With sources, the start offset is mapped to a line and column through the file's line
		// map.
		if (sources != null)
		{
			var file = sources.fileOf(span);
			var position = file.lineMap().positionOf(span.start());
			return file.path() + ":" + position.line() + ":" + position.column();
		}

		var paths = module.sourcePaths();
		// A source id outside the module's path list falls back to "source" plus the id. The
		// position is then a raw start offset, for example "source0:84".
		var path = span.sourceId() >= 0 && span.sourceId() < paths.size()
				? paths.get(span.sourceId()) : "source" + span.sourceId();
		return path + ":" + span.start();
	}
}
