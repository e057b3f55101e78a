/*
 * Describes every instruction with its fixed operand layout, and derives from that layout the
 * encoded size, the numeric word and the per-instruction properties that code reading or writing
 * bytecode can query. Each constant's operand kinds are summed once at construction into a word
 * count: one word for the opcode plus each operand's width. Only SWITCH_I32 needs the code array
 * to size its trailing table. An instruction's word is its ordinal, and decode inverts it by
 * indexing a cached values array, so reordering or inserting constants changes the encoding of
 * every later opcode.
 */
package telretra.lang.bytecode;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;

/** The semantic Telretra opcode set. */
public enum Opcode {

    NOP,
    /**
     * Operands are listed in encoding order; for register-first opcodes like this one,
     * destinationOperand reports operand 0 as the register written.
     */
    MOVE(OperandKind.REGISTER, OperandKind.REGISTER),

    /**
     * The float constants share the immediate kinds of the same width, so CONST_F64 encodes as 1 +
     * 1 + 2 = 4 words, exactly like CONST_I64.
     */
    CONST_I32(OperandKind.REGISTER, OperandKind.IMM32),
    CONST_I64(OperandKind.REGISTER, OperandKind.IMM64),
    CONST_F32(OperandKind.REGISTER, OperandKind.IMM32),
    CONST_F64(OperandKind.REGISTER, OperandKind.IMM64),

    /**
     * Each three-register form encodes as 1 + 3 = 4 words.
     */
    ADD_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    SUB_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    MUL_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    DIV_S_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    REM_S_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    DIV_U_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    REM_U_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    ADD_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    SUB_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    MUL_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    DIV_S_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    REM_S_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    DIV_U_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    REM_U_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),

    AND_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    OR_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    XOR_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    AND_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    OR_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    XOR_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    SHL_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    SHR_S_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    SHR_U_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    SHL_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    SHR_S_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    SHR_U_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    /**
     * Unary forms take two registers and encode as 3 words.
     */
    NEG_I32(OperandKind.REGISTER, OperandKind.REGISTER),
    NEG_I64(OperandKind.REGISTER, OperandKind.REGISTER),
    NOT_I32(OperandKind.REGISTER, OperandKind.REGISTER),
    NOT_I64(OperandKind.REGISTER, OperandKind.REGISTER),

    EQ_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER), NE_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    LT_S_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER), LT_U_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    LE_S_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER), LE_U_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    EQ_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER), NE_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    LT_S_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER), LT_U_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    LE_S_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER), LE_U_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),

    ADD_F32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    SUB_F32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    MUL_F32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    DIV_F32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    NEG_F32(OperandKind.REGISTER, OperandKind.REGISTER),
    ADD_F64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    SUB_F64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    MUL_F64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    DIV_F64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    NEG_F64(OperandKind.REGISTER, OperandKind.REGISTER),

    EQ_F32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER), NE_F32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    LT_F32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER), LE_F32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    EQ_F64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER), NE_F64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),
    LT_F64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER), LE_F64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER),

    SEXT_I8(OperandKind.REGISTER, OperandKind.REGISTER), SEXT_I16(OperandKind.REGISTER, OperandKind.REGISTER), ZEXT_I8(OperandKind.REGISTER, OperandKind.REGISTER), ZEXT_I16(OperandKind.REGISTER, OperandKind.REGISTER),
    SEXT_I32(OperandKind.REGISTER, OperandKind.REGISTER), ZEXT_I32(OperandKind.REGISTER, OperandKind.REGISTER), TRUNC_I32(OperandKind.REGISTER, OperandKind.REGISTER), TO_BOOL(OperandKind.REGISTER, OperandKind.REGISTER),

    I32_TO_F32(OperandKind.REGISTER, OperandKind.REGISTER), I32_TO_F64(OperandKind.REGISTER, OperandKind.REGISTER), U32_TO_F32(OperandKind.REGISTER, OperandKind.REGISTER), U32_TO_F64(OperandKind.REGISTER, OperandKind.REGISTER),
    I64_TO_F32(OperandKind.REGISTER, OperandKind.REGISTER), I64_TO_F64(OperandKind.REGISTER, OperandKind.REGISTER), U64_TO_F32(OperandKind.REGISTER, OperandKind.REGISTER), U64_TO_F64(OperandKind.REGISTER, OperandKind.REGISTER),
    F32_TO_I32(OperandKind.REGISTER, OperandKind.REGISTER), F32_TO_I64(OperandKind.REGISTER, OperandKind.REGISTER), F64_TO_I32(OperandKind.REGISTER, OperandKind.REGISTER), F64_TO_I64(OperandKind.REGISTER, OperandKind.REGISTER),
    F32_TO_U32(OperandKind.REGISTER, OperandKind.REGISTER), F32_TO_U64(OperandKind.REGISTER, OperandKind.REGISTER), F64_TO_U32(OperandKind.REGISTER, OperandKind.REGISTER), F64_TO_U64(OperandKind.REGISTER, OperandKind.REGISTER),
    F32_TO_F64(OperandKind.REGISTER, OperandKind.REGISTER), F64_TO_F32(OperandKind.REGISTER, OperandKind.REGISTER),

    /**
     * Loads and stores share a register, register, offset layout of 4 words, but
     * destinationOperand gives 0 for loads and -1 for stores, so a store's first register is not
     * treated as written.
     */
    LOAD_I8_S(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.OFFSET), LOAD_I8_U(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.OFFSET),
    LOAD_I16_S(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.OFFSET), LOAD_I16_U(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.OFFSET),
    LOAD_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.OFFSET), LOAD_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.OFFSET),
    LOAD_F32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.OFFSET), LOAD_F64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.OFFSET),
    STORE_I8(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.OFFSET), STORE_I16(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.OFFSET),
    STORE_I32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.OFFSET), STORE_I64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.OFFSET),
    STORE_F32(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.OFFSET), STORE_F64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.OFFSET),

    /**
     * The ADDR_ forms take a register plus one index or offset operand (3 words); MEMCPY and
     * MEMSET end with a COUNT and report no destination.
     */
    ADDR_LOCAL(OperandKind.REGISTER, OperandKind.OFFSET), ADDR_GLOBAL(OperandKind.REGISTER, OperandKind.GLOBAL), ADDR_CONST(OperandKind.REGISTER, OperandKind.CONSTANT), ADDR_FUNCTION(OperandKind.REGISTER,
            OperandKind.FUNCTION), MEMCPY(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.COUNT), MEMSET(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.COUNT),

    /**
     * SWITCH_I32's fixed part is 3 words (opcode, register, count) with its table after it. CALL
     * starts with a FUNCTION operand, so destinationOperand gives -1 for it, while SYSCALL is
     * special-cased to operand 2.
     */
    JUMP(OperandKind.PC), JUMP_IF(OperandKind.REGISTER, OperandKind.PC), JUMP_IFNOT(OperandKind.REGISTER, OperandKind.PC), SWITCH_I32(OperandKind.REGISTER, OperandKind.COUNT), CALL(OperandKind.FUNCTION, OperandKind.REGISTER, OperandKind.REGISTER), CALL_INDIRECT(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER), RET(OperandKind.REGISTER), RET_VOID, SYSCALL(OperandKind.SYSCALL, OperandKind.REGISTER, OperandKind.REGISTER), TRAP(OperandKind.IMM32), UNREACHABLE,
    /**
     * Being last, these take the highest ordinals, after UNREACHABLE.
     */
    ADD_U64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER), SUB_U64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER), MUL_U64(OperandKind.REGISTER, OperandKind.REGISTER, OperandKind.REGISTER);

    /**
     * values() returns a fresh array on every call, so one copy is cached for decode and count.
     */
    private static final Opcode[] VALUES = values();

    private final List<OperandKind> operands;
    private final int length;

    /**
     * Example: CONST_I64 sums 1 + 1 (REGISTER) + 2 (IMM64) = 4 words; NOP, with no operands, is 1
     * word.
     */
    Opcode(OperandKind... operands) {
        // List.of copies the varargs array into an unmodifiable list, so operands() can hand it
        // out directly.
        this.operands = List.of(operands);
        int words = 1; // opcode unit
        for (OperandKind operand : operands) {
            words += operand.words();
        }
        length = words;
    }

    /** Fixed operand descriptors for this instruction. */
    public List<OperandKind> operands() {
        return operands;
    }

    /** Fixed encoded instruction length in 32-bit words; excludes the variable tail of {@link #SWITCH_I32}. */
    public int fixedLength() {
        // The count includes the opcode word, e.g. LOAD_I32 is 1 + 1 + 1 + 1 = 4.
        return length;
    }

    /**
     * Only SWITCH_I32 is variable; its full size must come from length(code, pc).
     */
    public boolean isVariableLength() {
        return this == SWITCH_I32;
    }

    /**
     * Both call forms cost 2 cycles; every other opcode costs 1.
     */
    public int cycles() {
        return this == CALL || this == CALL_INDIRECT ? 2 : 1;
    }

    /**
     * Because the word is the ordinal, decode(op.word()) returns op for every constant.
     */
    public int word() {
        return ordinal();
    }

    /**
     * The mnemonic is the constant's name, e.g. "ADD_I32".
     */
    public String mnemonic() {
        return name();
    }

    /**
     * JUMP_IF, JUMP_IFNOT and SWITCH_I32 are not in this list, so they report false.
     */
    public boolean isTerminator() {
        return switch (this) {
            case JUMP, RET, RET_VOID, TRAP, UNREACHABLE -> true;
            default -> false;
        };
    }

    /**
     * Returns the index of the operand that names the written register, or -1 when no operand
     * does.
     */
    public int destinationOperand() {
        // SYSCALL's first operand is a SYSCALL kind, so the register check below would give -1; it
        // is tested first to report operand 2.
        if (this == SYSCALL) {
            return 2;
        }
        // Opcodes with no operands or a non-register first operand, such as NOP, JUMP, CALL, TRAP
        // and RET_VOID, have no destination.
        if (operands.isEmpty() || RuntimeCompat.getFirst(operands) != OperandKind.REGISTER) {
            return -1;
        }
        // Among register-first opcodes, these only read their first register; all others,
        // including loads, constants, casts and ADDR_ forms, write operand 0.
        return switch (this) {
            case STORE_I8, STORE_I16, STORE_I32, STORE_I64, STORE_F32, STORE_F64, MEMCPY, MEMSET, JUMP_IF, JUMP_IFNOT, SWITCH_I32, CALL_INDIRECT, RET -> -1;
            default -> 0;
        };
    }

    /** Returns the encoded length of the instruction at {@code pc}, or -1 if its switch count is invalid. */
    public int length(int[] code, int pc) {
        // For fixed-length opcodes code and pc are not read.
        if (this != SWITCH_I32) {
            return length;
        }
        // The count sits after the opcode at pc and the register at pc + 1; pc + 2 must lie inside
        // code or the array access throws.
        int count = code[pc + 2];
        // The sum is done in long so a huge count cannot overflow int; each count unit adds two
        // words, plus one more word. Example: count 2 gives 3 + 4 + 1 = 8 words.
        long words = (long) length + 2L * count + 1L;
        // A negative count, or a total above Integer.MAX_VALUE, is reported as -1 rather than a
        // length.
        return count >= 0 && words <= Integer.MAX_VALUE ? (int) words : -1;
    }

    public static @Nullable Opcode decode(int word) {
        // Any word outside 0 to count() - 1, negatives included, yields null instead of throwing.
        return word >= 0 && word < VALUES.length ? VALUES[word] : null;
    }

    /**
     * Equals the number of constants, so valid words run from 0 to count() - 1.
     */
    public static int count() {
        return VALUES.length;
    }
}
