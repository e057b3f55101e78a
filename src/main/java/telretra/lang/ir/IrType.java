package telretra.lang.ir;

/** The type of an IR register: a 32- or 64-bit integer or an IEEE float of either width. */
public enum IrType {
	I32("i32"),
	I64("i64"),
	F32("f32"),
	F64("f64");

	private final String spelling;

	IrType(String spelling) {
		this.spelling = spelling;
	}

	/** The type's name in printed IR. */
	public String spelling() {
		return spelling;
	}

	/** Whether this is an integer type. */
	public boolean isInteger() {
		return this == I32 || this == I64;
	}

	/** Whether this is a floating type. */
	public boolean isFloating() {
		return this == F32 || this == F64;
	}
}
