package telretra.lang.bytecode;

/**
 * The rules a program is checked against; one value per kind of verification problem.
 */
public enum VerificationRule {
    /**
     * An opcode word that Opcode.decode does not recognise.
     */
    UNKNOWN_OPCODE,
    /**
     * An instruction, or a switch table with its default, that runs past the end of its function.
     */
    TRUNCATED_INSTRUCTION,
    /** A function's last instruction can fall through the end of its code. */
    MISSING_TERMINATOR,
    /**
     * A register operand outside 0 to registerCount - 1.
     */
    REGISTER_OUT_OF_RANGE,
    /** A jump target that is not the start of an instruction of the function. */
    INVALID_JUMP_TARGET,
    /**
     * The function, constant, global and syscall indices must be in range for their tables.
     */
    FUNCTION_OUT_OF_RANGE,
    CONSTANT_OUT_OF_RANGE,
    GLOBAL_OUT_OF_RANGE,
    SYSCALL_OUT_OF_RANGE,
    /** A syscall argument window running past the register file. */
    SYSCALL_WINDOW,
    /** A call argument or parameter window running past the caller's registers. */
    CALL_WINDOW,
    /**
     * A negative switch table size or COUNT operand.
     */
    NEGATIVE_COUNT,
    /** A frame not rounded up to 8 bytes. */
    FRAME_ALIGNMENT,
    /** A frame region not nested in the function's frame. */
    REGION_OUTSIDE_FRAME,
    /** Two frame regions overlapping in bytes. */
    REGIONS_OVERLAP,
    /** A link-time syscall resolution failure. */
    UNRESOLVED_SYSCALL,
    /** A host syscall whose declared signature does not match the import. */
    SYSCALL_SIGNATURE_MISMATCH,
    /** Static placement of globals and constants is too large. */
    STATIC_DATA_TOO_LARGE
}
