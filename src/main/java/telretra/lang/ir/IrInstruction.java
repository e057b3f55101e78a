/*
 * Defines the closed set of IR instructions, each an immutable record that names its operands by
 * int index and carries a Span for its source position. Every kind reports the index it writes
 * through destination(), that value's type through destinationType(), and the indices it reads
 * through uses(). Passes can therefore follow definitions and uses without switching on the
 * concrete record. Kinds that write nothing, such as Store, MemoryCopy and MemoryFill, return NONE
 * and a null type, and the three call kinds do the same when built with NONE as destination.
 */
package telretra.lang.ir;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

public sealed interface IrInstruction
		permits IrInstruction.Const, IrInstruction.Move, IrInstruction.Binary, IrInstruction.Unary, IrInstruction.Convert, IrInstruction.Load,
		IrInstruction.Store, IrInstruction.LocalAddress, IrInstruction.GlobalAddress, IrInstruction.StringAddress, IrInstruction.FunctionAddress, IrInstruction.MemoryCopy, IrInstruction.MemoryFill,
		IrInstruction.Call, IrInstruction.IndirectCall, IrInstruction.Syscall {

	/**
	 * Sentinel destination for instructions that produce no value; -1 can never be a valid list
	 * index.
	 */
	int NONE = -1;

	Span span();
	int destination();
	@Nullable IrType destinationType();
	/**
	 * Only indices that name computed values appear here; constant fields like offsets, byte
	 * counts and table indices are left out.
	 */
	List<Integer> uses();

	/**
	 * The payload is kept as raw bits in a long whatever the type, so one field serves integer and
	 * floating constants.
	 */
	record Const(int destination, IrType type, long bits, Span span) implements IrInstruction {
		@Override public IrType destinationType() {
			return type;
		}

		@Override public List<Integer> uses() {
			return List.of();
		}

		/**
		 * The int is sign-extended into the long, so a value of -1 is stored with all 64 bits set.
		 */
		public static Const i32(int destination, int value, Span span) {
			return new Const(destination, IrType.I32, value, span);
		}

		public static Const i64(int destination, long value, Span span) {
			return new Const(destination, IrType.I64, value, span);
		}

		public static Const f32(int destination, float value, Span span) {
			// The raw 32-bit pattern keeps NaN payloads, but it is widened as a signed int. -0.0f
			// gives 0x80000000, stored as 0xFFFFFFFF80000000.
			return new Const(destination, IrType.F32, Float.floatToRawIntBits(value), span);
		}

		public static Const f64(int destination, double value, Span span) {
			return new Const(destination, IrType.F64, Double.doubleToRawLongBits(value), span);
		}
	}

	record Move(int destination, IrType type, int source, Span span) implements IrInstruction {
		@Override public IrType destinationType() {
			return type;
		}

		@Override public List<Integer> uses() {
			return List.of(source);
		}
	}

	record Binary(int destination, IrBinaryOp op, IrType type, int left, int right, Span span) implements IrInstruction {
		@Override public IrType destinationType() {
			// The result type is derived from the operator and may differ from the operand type
			// held in type.
			return op.resultType(type);
		}

		@Override public List<Integer> uses() {
			return List.of(left, right);
		}
	}

	record Unary(int destination, IrUnaryOp op, IrType type, int operand, Span span) implements IrInstruction {
		@Override public IrType destinationType() {
			return type;
		}

		@Override public List<Integer> uses() {
			return List.of(operand);
		}
	}

	record Convert(int destination, IrConversion conversion, int operand, Span span) implements IrInstruction {
		@Override public IrType destinationType() {
			return conversion.to();
		}

		@Override public List<Integer> uses() {
			return List.of(operand);
		}
	}

	record Load(int destination, IrMemoryType type, boolean signExtend, int address, int offset, Span span) implements IrInstruction {
		@Override public IrType destinationType() {
			// The register type depends on the memory width, so I8 and I16 loads yield an I32
			// value, while F32 yields F32.
			return type.registerType();
		}

		@Override public List<Integer> uses() {
			return List.of(address);
		}
	}

	record Store(IrMemoryType type, int address, int value, int offset, Span span) implements IrInstruction {
		@Override public int destination() {
			return NONE;
		}

		@Override public @Nullable IrType destinationType() {
			return null;
		}

		@Override public List<Integer> uses() {
			// The address is listed before the value, matching the record's field order.
			return List.of(address, value);
		}
	}

	record LocalAddress(int destination, int local, Span span) implements IrInstruction {
		@Override public IrType destinationType() {
			// Address-producing kinds always yield I64 and read no values, because their operand
			// is an index, not a value.
			return IrType.I64;
		}

		@Override public List<Integer> uses() {
			return List.of();
		}
	}

	record GlobalAddress(int destination, int global, Span span) implements IrInstruction {
		@Override public IrType destinationType() {
			return IrType.I64;
		}

		@Override public List<Integer> uses() {
			return List.of();
		}
	}

	record StringAddress(int destination, int string, Span span) implements IrInstruction {
		@Override public IrType destinationType() {
			return IrType.I64;
		}

		@Override public List<Integer> uses() {
			return List.of();
		}
	}

	record FunctionAddress(int destination, int function, Span span) implements IrInstruction {
		@Override public IrType destinationType() {
			return IrType.I64;
		}

		@Override public List<Integer> uses() {
			return List.of();
		}
	}

	record MemoryCopy(int target, int source, int bytes, Span span) implements IrInstruction {
		@Override public int destination() {
			return NONE;
		}

		@Override public @Nullable IrType destinationType() {
			return null;
		}

		@Override public List<Integer> uses() {
			// The byte count is not a value index, so only target and source are reported.
			return List.of(target, source);
		}
	}

	record MemoryFill(int target, int value, int bytes, Span span) implements IrInstruction {
		@Override public int destination() {
			return NONE;
		}

		@Override public @Nullable IrType destinationType() {
			return null;
		}

		@Override public List<Integer> uses() {
			return List.of(target, value);
		}
	}

	record Call(int destination, @Nullable IrType resultType, int function, List<Integer> arguments, Span span) implements IrInstruction {
		public Call {
			// The copy is immutable, so later changes to the caller's list do not reach the
			// instruction, and a null element is rejected here.
			arguments = List.copyOf(arguments);
		}

		@Override public @Nullable IrType destinationType() {
			// A call whose result is discarded has destination NONE and reports null even if a
			// resultType was given.
			return destination == NONE ? null : resultType;
		}

		@Override public List<Integer> uses() {
			return arguments;
		}
	}

	record IndirectCall(int destination, @Nullable IrType resultType, int callee, List<Integer> arguments, Span span) implements IrInstruction {
		public IndirectCall {
			arguments = List.copyOf(arguments);
		}

		@Override public @Nullable IrType destinationType() {
			return destination == NONE ? null : resultType;
		}

		@Override public List<Integer> uses() {
			// The callee comes first, then the arguments in order; for example, callee 7 with
			// arguments 3 and 4 yields 7, 3, 4.
			List<Integer> all = new ArrayList<>(arguments.size() + 1);
			all.add(callee);
			all.addAll(arguments);
			return List.copyOf(all);
		}
	}

	record Syscall(int destination, @Nullable IrType resultType, int syscall, List<Integer> arguments, Span span) implements IrInstruction {
		public Syscall {
			arguments = List.copyOf(arguments);
		}

		@Override public @Nullable IrType destinationType() {
			return destination == NONE ? null : resultType;
		}

		@Override public List<Integer> uses() {
			// The syscall number is an index, not a value, so only the arguments are reported.
			return arguments;
		}
	}
}
