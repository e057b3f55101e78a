package telretra.lang.vm.debug;

/**
 * What a pointer value (or a function address) refers to: a classification plus a
 * little detail, produced on demand by {@link PointerTargets}. Never stored on
 * the machine — it is derived from a live address, so it can be recomputed for
 * any reverse-scrub frame.
 */
public record PointerTarget(Kind kind, String name, String function, int index, int offset) {

  public enum Kind {
    NONE,
    GLOBAL,
    LOCAL,
    HEAP,
    FREED,
    LIBRARY,
    LITERAL,
    FUNCTION,
    /** A non-zero address that points at no known object. */
    INVALID
  }

  /**
   * What resolve returns for address 0, before any other classification is tried.
   */
  public static final PointerTarget NONE = new PointerTarget(Kind.NONE, "", "", 0, 0);
}
