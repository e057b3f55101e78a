package telretra.lang.vm;

import telretra.lang.source.Span;

/**
 * A frame as seen from outside the executor.
 */
public record FrameView(
        /** The function's index in the bytecode program. */
        int function,
        /** The function's name in the bytecode program. */
        String name,

        /** The instruction the frame is paused at. */
        int pc,

        /** Where that instruction came from. */
        Span span,

        /** The frame's address on the call stack. */
        long framePointer,
        /** The first register's index in the register bank. */
        int registerBase) {
}
