package telretra.lang.bytecode;

/** The kind and fixed width of an instruction operand. */
public enum OperandKind {
    /**
     * The spelling is the short operand label. Every kind except IMM64 takes one 32-bit word.
     */
    REGISTER("r", 1),
    IMM32("imm32", 1),
    /**
     * The only two-word operand, so each one adds two words to fixedLength().
     */
    IMM64("imm64", 2),
    OFFSET("off", 1),
    PC("pc", 1),
    FUNCTION("fn", 1),
    CONSTANT("k", 1),
    GLOBAL("g", 1),
    SYSCALL("sys", 1),
    COUNT("n", 1);

    private final String spelling;
    private final int words;

    OperandKind(String spelling, int words) {
        this.spelling = spelling;
        this.words = words;
    }

    public String spelling() { return spelling; }

    /** Fixed number of 32-bit words consumed by this operand. */
    public int words() { return words; }
}
