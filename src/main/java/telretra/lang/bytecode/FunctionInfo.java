package telretra.lang.bytecode;

import java.util.List;

import telretra.lang.source.Span;

/** Describes a compiled function and its local metadata. */
public record FunctionInfo(String name, int entryPc, int codeLength,
    int registerCount, int parameterCount, int frameBytes,
    List<FrameRegion> frameRegions, SpanTable spanTable,
    List<RegisterDebugInfo> registerDebug, Span span) {
  /** Copies frame regions and register metadata. */
  public FunctionInfo {
    // The copies keep later changes to the assembler's lists from reaching this record.
    // List.copyOf also rejects null elements.
    frameRegions = List.copyOf(frameRegions);
    registerDebug = List.copyOf(registerDebug);
    // The long sum keeps the check from overflowing, so endPc() cannot overflow either.
    if (entryPc < 0 || codeLength < 0
        || (long) entryPc + codeLength > Integer.MAX_VALUE)
      throw new IllegalArgumentException("Function " + name
          + ": invalid code range " + entryPc + " +" + codeLength);
    if (registerCount < 0 || registerCount > BytecodeProgram.MAX_REGISTERS)
      throw new IllegalArgumentException("Function " + name
          + ": register count " + registerCount + " outside 0..4096");
    // Parameters occupy registers, so there can never be more parameters than registers.
    if (parameterCount < 0 || parameterCount > registerCount)
      throw new IllegalArgumentException("Function " + name + ": "
          + parameterCount + " parameters for " + registerCount + " registers");
    if (frameBytes < 0 || frameBytes > BytecodeProgram.MAX_FRAME_BYTES)
      throw new IllegalArgumentException("Function " + name + ": frame of "
          + frameBytes + " bytes outside 0..1 MiB");
  }

  /** Returns the exclusive end PC. */
  public int endPc() {
    return entryPc + codeLength;
  }

  /** Returns the source span active at a PC inside this function. */
  public Span spanAt(final int pc) {
    return spanTable.spanAt(pc);
  }
}
