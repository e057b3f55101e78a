/*
 * Numbers every instruction of the VM's instruction set as a compile-time int constant, from NOP
 * at 0 up to MUL_U64 at 125, with no gaps and no value used twice. The constants are grouped by
 * kind: moves and constants, arithmetic, bitwise and shift operations, comparisons, width and type
 * conversions, loads, stores and addresses, control flow, calls and syscalls. The last three
 * integer opcodes are placed after UNREACHABLE.
 */
package telretra.lang.vm;

/**
 * Opcode numbers of the instruction set.
 */
final class Ops {
    /**
     * The private constructor keeps the class a holder of constants only, so it cannot be
     * instantiated.
     */
    private Ops() {}

    /**
     * Each field is a static final int set from a literal, so it is a compile-time constant that
     * Java inlines into every class reading it. Changing a value takes effect in those classes
     * only once they are recompiled.
     */
    static final int NOP = 0;

    static final int MOVE = 1;

    static final int CONST_I32 = 2;

    static final int CONST_I64 = 3;

    static final int CONST_F32 = 4;

    static final int CONST_F64 = 5;

    /**
     * The ADD, SUB, MUL, DIV and REM codes for both widths form the block 6 to 19. ADD_U64,
     * SUB_U64 and MUL_U64 lie outside this block.
     */
    static final int ADD_I32 = 6;

    static final int SUB_I32 = 7;

    static final int MUL_I32 = 8;

    static final int DIV_S_I32 = 9;

    static final int REM_S_I32 = 10;

    static final int DIV_U_I32 = 11;

    static final int REM_U_I32 = 12;

    static final int ADD_I64 = 13;

    static final int SUB_I64 = 14;

    static final int MUL_I64 = 15;

    static final int DIV_S_I64 = 16;

    static final int REM_S_I64 = 17;

    static final int DIV_U_I64 = 18;

    static final int REM_U_I64 = 19;

    static final int AND_I32 = 20;

    static final int OR_I32 = 21;

    static final int XOR_I32 = 22;

    static final int AND_I64 = 23;

    static final int OR_I64 = 24;

    static final int XOR_I64 = 25;

    static final int SHL_I32 = 26;

    static final int SHR_S_I32 = 27;

    static final int SHR_U_I32 = 28;

    static final int SHL_I64 = 29;

    static final int SHR_S_I64 = 30;

    static final int SHR_U_I64 = 31;

    static final int NEG_I32 = 32;

    static final int NEG_I64 = 33;

    static final int NOT_I32 = 34;

    static final int NOT_I64 = 35;

    /**
     * The integer comparisons occupy 36 to 47 and the float comparisons 58 to 65. There are EQ,
     * NE, LT and LE forms but no GT or GE codes.
     */
    static final int EQ_I32 = 36;

    static final int NE_I32 = 37;

    static final int LT_S_I32 = 38;

    static final int LT_U_I32 = 39;

    static final int LE_S_I32 = 40;

    static final int LE_U_I32 = 41;

    static final int EQ_I64 = 42;

    static final int NE_I64 = 43;

    static final int LT_S_I64 = 44;

    static final int LT_U_I64 = 45;

    static final int LE_S_I64 = 46;

    static final int LE_U_I64 = 47;

    static final int ADD_F32 = 48;

    static final int SUB_F32 = 49;

    static final int MUL_F32 = 50;

    static final int DIV_F32 = 51;

    static final int NEG_F32 = 52;

    static final int ADD_F64 = 53;

    static final int SUB_F64 = 54;

    static final int MUL_F64 = 55;

    static final int DIV_F64 = 56;

    static final int NEG_F64 = 57;

    static final int EQ_F32 = 58;

    static final int NE_F32 = 59;

    static final int LT_F32 = 60;

    static final int LE_F32 = 61;

    static final int EQ_F64 = 62;

    static final int NE_F64 = 63;

    static final int LT_F64 = 64;

    static final int LE_F64 = 65;

    /**
     * Width and type conversions take the block 66 to 91.
     */
    static final int SEXT_I8 = 66;

    static final int SEXT_I16 = 67;

    static final int ZEXT_I8 = 68;

    static final int ZEXT_I16 = 69;

    static final int SEXT_I32 = 70;

    static final int ZEXT_I32 = 71;

    static final int TRUNC_I32 = 72;

    static final int TO_BOOL = 73;

    static final int I32_TO_F32 = 74;

    static final int I32_TO_F64 = 75;

    static final int U32_TO_F32 = 76;

    static final int U32_TO_F64 = 77;

    static final int I64_TO_F32 = 78;

    static final int I64_TO_F64 = 79;

    static final int U64_TO_F32 = 80;

    static final int U64_TO_F64 = 81;

    static final int F32_TO_I32 = 82;

    static final int F32_TO_I64 = 83;

    static final int F64_TO_I32 = 84;

    static final int F64_TO_I64 = 85;

    static final int F32_TO_U32 = 86;

    static final int F32_TO_U64 = 87;

    static final int F64_TO_U32 = 88;

    static final int F64_TO_U64 = 89;

    static final int F32_TO_F64 = 90;

    static final int F64_TO_F32 = 91;

    /**
     * Loads take 92 to 99 and stores 100 to 105. Each load has a store of the same width, except
     * that the two 8-bit and two 16-bit loads share one store each.
     */
    static final int LOAD_I8_S = 92;

    static final int LOAD_I8_U = 93;

    static final int LOAD_I16_S = 94;

    static final int LOAD_I16_U = 95;

    static final int LOAD_I32 = 96;

    static final int LOAD_I64 = 97;

    static final int LOAD_F32 = 98;

    static final int LOAD_F64 = 99;

    static final int STORE_I8 = 100;

    static final int STORE_I16 = 101;

    static final int STORE_I32 = 102;

    static final int STORE_I64 = 103;

    static final int STORE_F32 = 104;

    static final int STORE_F64 = 105;

    static final int ADDR_LOCAL = 106;

    static final int ADDR_GLOBAL = 107;

    static final int ADDR_CONST = 108;

    static final int ADDR_FUNCTION = 109;

    static final int MEMCPY = 110;

    static final int MEMSET = 111;

    /**
     * Control flow, calls, returns, syscalls and traps take the block 112 to 122.
     */
    static final int JUMP = 112;

    static final int JUMP_IF = 113;

    static final int JUMP_IFNOT = 114;

    static final int SWITCH_I32 = 115;

    static final int CALL = 116;

    static final int CALL_INDIRECT = 117;

    static final int RET = 118;

    static final int RET_VOID = 119;

    static final int SYSCALL = 120;

    static final int TRAP = 121;

    static final int UNREACHABLE = 122;

    /**
     * These follow UNREACHABLE at 122 rather than the 6 to 19 arithmetic block, so code that tests
     * an opcode by numeric range over that block does not see them.
     */
    static final int ADD_U64 = 123;

    static final int SUB_U64 = 124;

    /**
     * MUL_U64 is the highest code, 125. A new opcode takes 126 to keep the numbering dense.
     */
    static final int MUL_U64 = 125;
}
