/*
 * Maps each memory access width to its byte size, the register type a load produces and its text
 * spelling.
 */
package telretra.lang.ir;

public enum IrMemoryType {
	I8(1, IrType.I32, "i8"),
	I16(2, IrType.I32, "i16"),
	I32(4, IrType.I32, "i32"),
	I64(8, IrType.I64, "i64"),
	F32(4, IrType.F32, "f32"),
	F64(8, IrType.F64, "f64");

	private final int size;
	private final IrType registerType;
	private final String spelling;

	IrMemoryType(int size, IrType registerType, String spelling) {
		this.size = size;
		this.registerType = registerType;
		this.spelling = spelling;
	}

	public int size() {
		return size;
	}

	/**
	 * Narrow integer widths share the I32 register type, so the width itself lives only in size.
	 */
	public IrType registerType() {
		return registerType;
	}

	public String spelling() {
		return spelling;
	}
}
