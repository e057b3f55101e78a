package telretra.lang.libc;

/**
 * The libc CPU model: fixed per-call cycle costs for the libc functions, plus one shared
 * rate at which byte-proportional body work is charged. The values are relative costs on
 * one internal scale.
 */
public final class Costs {

  /** Body work moves or touches this many payload bytes per CPU cycle. */
  public static final int BYTES_PER_CYCLE = 16;

  /** The fixed cycles for a single-character I/O call. */
  public static final int CHARACTER_OUT = 2;

  /** The fixed cycles for a console routine whose whole cost is per-call overhead. */
  public static final int CONSOLE_MISC = 1;

  /** The fixed cycles for the string-output routines. */
  public static final int STRING_OUT = 2;

  /** The fixed cycles for the printf family, on top of the per-byte formatting work. */
  public static final int PRINTF = 8;

  /** The fixed cycles for the allocator's bookkeeping, on top of any per-byte work. */
  public static final int ALLOCATOR = 10;

  /** The fixed cycles for {@code abs}. */
  public static final int ABS = 1;

  /** The fixed cycles for {@code div}, the integer divide-and-remainder pair. */
  public static final int DIV = 2;

  /** The fixed cycles for the numeric parsers. */
  public static final int PARSE = 4;

  /** The fixed cycles for one step of the random number generator. */
  public static final int RANDOM = 2;

  /** The fixed cycles for {@code exit}. */
  public static final int EXIT = 1;

  /** The fixed cycles for the non-copying string routines. */
  public static final int STRING = 2;

  /** The fixed cycles for {@code strdup}/{@code strndup}: the copy's allocation plus the bookkeeping. */
  public static final int STRDUP = 10;

  /** The fixed cycles for {@code strerror}, one message lookup by number. */
  public static final int STRERROR = 2;

  /** The fixed cycles for the {@code ctype.h} classify-and-convert functions. */
  public static final int CTYPE = 1;

  /** The fixed cycles for the simple float operations. */
  public static final int MATH_SIMPLE = 2;

  /** The fixed cycles for the transcendental float operations. */
  public static final int MATH_TRANSCENDENTAL = 8;

  /** The fixed cycles for the {@code time.h} clock. */
  public static final int TIME = 1;

  /** The fixed cycles of glue for a program-level helper runtime function. */
  public static final int RUNTIME_HELPER = 1;

  private Costs() {}

  /**
   * CPU cycles for {@code bytes} payload bytes at the shared rate, rounded up: any non-empty
   * body costs at least one cycle, an empty one nothing.
   */
  public static long perBytes(long bytes) {
    // Rounds up to whole cycles at 16 bytes each: 1 to 16 bytes cost 1, 17 cost 2, 0 or a negative
    // count costs nothing.
    return bytes <= 0 ? 0 : (bytes - 1) / BYTES_PER_CYCLE + 1;
  }
}
