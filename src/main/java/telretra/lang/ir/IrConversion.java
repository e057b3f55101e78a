/*
 * Each constant names a numeric conversion and pairs its printed spelling with the operand kind it
 * reads and the kind it yields. The from and to accessors give those kinds, and accepts checks a
 * candidate operand kind against the source kind. A single exception widens what one conversion
 * takes.
 */
package telretra.lang.ir;

/** A numeric conversion carrying both operand kinds. */
public enum IrConversion {
    /**
     * These four extensions both read and yield I32, so the narrower width they extend from
     * appears only in the constant name and spelling.
     */
    SEXT_I8("sext.i8", IrType.I32, IrType.I32),
    SEXT_I16("sext.i16", IrType.I32, IrType.I32),
    ZEXT_I8("zext.i8", IrType.I32, IrType.I32),
    ZEXT_I16("zext.i16", IrType.I32, IrType.I32),
    SEXT_I32("sext.i32", IrType.I32, IrType.I64),
    ZEXT_I32("zext.i32", IrType.I32, IrType.I64),
    TRUNC_I32("trunc.i32", IrType.I64, IrType.I32),
    /**
     * TO_BOOL lists I64 as its source, yet accepts also admits I32, so from() alone does not give
     * every kind it takes.
     */
    TO_BOOL("to.bool", IrType.I64, IrType.I32),
    I32_TO_F32("i32.to.f32", IrType.I32, IrType.F32),
    I32_TO_F64("i32.to.f64", IrType.I32, IrType.F64),
    U32_TO_F32("u32.to.f32", IrType.I32, IrType.F32),
    U32_TO_F64("u32.to.f64", IrType.I32, IrType.F64),
    I64_TO_F32("i64.to.f32", IrType.I64, IrType.F32),
    I64_TO_F64("i64.to.f64", IrType.I64, IrType.F64),
    U64_TO_F32("u64.to.f32", IrType.I64, IrType.F32),
    U64_TO_F64("u64.to.f64", IrType.I64, IrType.F64),
    F32_TO_I32("f32.to.i32", IrType.F32, IrType.I32),
    F32_TO_I64("f32.to.i64", IrType.F32, IrType.I64),
    F64_TO_I32("f64.to.i32", IrType.F64, IrType.I32),
    F64_TO_I64("f64.to.i64", IrType.F64, IrType.I64),
    F32_TO_U32("f32.to.u32", IrType.F32, IrType.I32),
    F32_TO_U64("f32.to.u64", IrType.F32, IrType.I64),
    F64_TO_U32("f64.to.u32", IrType.F64, IrType.I32),
    F64_TO_U64("f64.to.u64", IrType.F64, IrType.I64),
    F32_TO_F64("f32.to.f64", IrType.F32, IrType.F64),
    F64_TO_F32("f64.to.f32", IrType.F64, IrType.F32);

    private final String spelling;
    private final IrType from;
    private final IrType to;

    IrConversion(String spelling, IrType from, IrType to) {
        this.spelling = spelling;
        this.from = from;
        this.to = to;
    }

    public String spelling() {
        return spelling;
    }

    public IrType from() {
        return from;
    }

    public IrType to() {
        return to;
    }

    /** Whether the operation applies to a value of kind {@code type}; {@link #TO_BOOL} also admits {@link IrType#I32}. */
    public boolean accepts(IrType type) {
        // For example, TO_BOOL.accepts(I32) is true through the second clause, while
        // SEXT_I32.accepts(I64) is false because only its from kind, I32, matches.
        return type == from || (this == TO_BOOL && type == IrType.I32);
    }
}
