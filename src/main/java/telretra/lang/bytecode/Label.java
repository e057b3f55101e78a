package telretra.lang.bytecode;

import java.util.ArrayList;
import java.util.List;

/** Identifies a local PC target that may be referenced before it is bound. */
public final class Label {
  /**
   * Also used as the placeholder operand word until bind patches it.
   */
  private static final int UNBOUND = -1;
  private final FunctionAssembler owner;
  private int position = UNBOUND;
  /**
   * Indices into the owner's code list that still hold the UNBOUND placeholder.
   */
  private final List<Integer> pendingOperands = new ArrayList<Integer>();

  Label(final FunctionAssembler owner) {
    this.owner = owner;
  }

  /** Returns whether the label has a local PC. */
  public boolean isBound() {
    return position != UNBOUND;
  }

  /** Returns the owning function assembler. */
  FunctionAssembler owner() {
    return owner;
  }

  /** Returns the bound local PC, or -1 if unbound. */
  int position() {
    return position;
  }

  /** Binds the label and patches earlier local PC references. */
  void bind(final int localPc, final List<Integer> code) {
    // Rebinding is rejected, so pending operands are never patched twice.
    if (isBound())
      throw new IllegalStateException("Label already bound at " + position);
    position = localPc;
    // Patched values stay local. Relocation to a global PC happens only in layOut.
    for (final int operandIndex : pendingOperands)
      code.set(operandIndex, localPc);
  }

  /** Returns a local PC now or registers a pending operand position. */
  int reference(final int operandIndex) {
    // Backward references resolve right away and are not tracked.
    if (isBound())
      return position;
    pendingOperands.add(operandIndex);
    return UNBOUND;
  }
}
