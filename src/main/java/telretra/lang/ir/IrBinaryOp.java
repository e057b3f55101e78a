package telretra.lang.ir;

/** A binary arithmetic, bitwise, shift or comparison operator. */
public enum IrBinaryOp {
    /**
     * The three flags are: applies to integers, applies to floating point, is a comparison. DIV,
     * LT and LE are the only float-only operators.
     */
    ADD("add", true, true, false),
    SUB("sub", true, true, false),
    MUL("mul", true, true, false),
    DIV("div", false, true, false), // floating point only
    DIV_S("div.s", true, false, false),
    DIV_U("div.u", true, false, false),
    REM_S("rem.s", true, false, false),
    REM_U("rem.u", true, false, false),
    AND("and", true, false, false),
    OR("or", true, false, false),
    XOR("xor", true, false, false),
    SHL("shl", true, false, false),
    SHR_S("shr.s", true, false, false),
    SHR_U("shr.u", true, false, false),
    EQ("eq", true, true, true),
    NE("ne", true, true, true),
    LT("lt", false, true, true),
    LE("le", false, true, true),
    LT_S("lt.s", true, false, true),
    LT_U("lt.u", true, false, true),
    LE_S("le.s", true, false, true),
    LE_U("le.u", true, false, true),
    /** Wrapping integer addition over 64-bit operands. */
    ADD_U("add.u", true, false, false),
    /** Wrapping integer subtraction over 64-bit operands. */
    SUB_U("sub.u", true, false, false),
    /** Wrapping integer multiplication over 64-bit operands. */
    MUL_U("mul.u", true, false, false);

    private final String spelling;
    private final boolean integer;
    private final boolean floating;
    private final boolean comparison;

    IrBinaryOp(String spelling, boolean integer, boolean floating, boolean comparison) {
        this.spelling = spelling;
        this.integer = integer;
        this.floating = floating;
        this.comparison = comparison;
    }

    public String spelling() {
        return spelling;
    }

    /** Whether the operator can apply to operands of {@code type}. */
    public boolean supports(IrType type) {
        // Checked before the flags, because the wrapping operators set the integer flag and the
        // flags alone would admit any integer type.
        if (isWrapping()) {
            // Wrapping operations apply only to 64-bit integers
            return type == IrType.I64;
        }
        return type.isInteger() ? integer : floating;
    }

    /** Whether the operator is one of the wrapping integer operations. */
    public boolean isWrapping() {
        return this == ADD_U || this == SUB_U || this == MUL_U;
    }

    public boolean isComparison() {
        return comparison;
    }

    /** The type the operation yields: comparisons yield {@link IrType#I32}; all else yield the operand type. */
    public IrType resultType(IrType type) {
        // For example, LT_S over I64 yields I32, while ADD over F64 yields F64.
        return comparison ? IrType.I32 : type;
    }
}
