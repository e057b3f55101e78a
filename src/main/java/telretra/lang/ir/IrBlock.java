package telretra.lang.ir;

import java.util.List;

/** A basic block: an index, straight-line instructions and exactly one terminator. */
public record IrBlock(int index, List<IrInstruction> instructions, IrTerminator terminator) {
    public IrBlock {
        // The copy keeps later changes to the caller's list out of the block. It also rejects null
        // elements.
        instructions = List.copyOf(instructions);
    }
}
