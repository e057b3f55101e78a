package telretra.lang.vm;

/**
 * Sizing and policy for one {@link VirtualMachine}.
 *
 * @param memoryBytes      total linear memory, between {@link #MIN_MEMORY_BYTES} and
 *                         {@link #MAX_MEMORY_BYTES}
 * @param stackBytes       the stack segment, a multiple of 16
 * @param pedagogicalMode  whether fault reports carry teaching text
 * @param consoleLimitBytes cumulative bytes the console sink may accept
 * @param maxCallDepth     frame limit
 * @param quarantineBlocks heap blocks kept waiting out reuse
 * @param registerFileBytes the register file, a multiple of 8 of at least
 *                         {@link #MIN_REGISTER_FILE_BYTES}
 * @param seed             initial random state
 */
public record VmOptions(
    int memoryBytes,
    int stackBytes,
    boolean pedagogicalMode,
    int consoleLimitBytes,
    int maxCallDepth,
    int quarantineBlocks,
    int registerFileBytes,
    long seed) {

  /** Everything below a 20 KiB memory is rejected rather than clamped. */
  public static final int MIN_MEMORY_BYTES = 20 * 1024;
  /** The smallest free RAM {@link #forTier} accepts. */
  public static final long MIN_TIER_BYTES = 16 * 1024L;
  /**
   * forTier also caps its memory here, so a tier above 16 MiB gets no more than 16 MiB.
   */
  public static final int MAX_MEMORY_BYTES = 16 * 1024 * 1024;
  public static final int DEFAULT_MEMORY_BYTES = 1024 * 1024;
  public static final int DEFAULT_STACK_BYTES = 256 * 1024;
  public static final int DEFAULT_CONSOLE_LIMIT_BYTES = 64 * 1024;
  public static final int DEFAULT_MAX_CALL_DEPTH = 4096;
  public static final int DEFAULT_QUARANTINE_BLOCKS = 256;
  public static final int MIN_REGISTER_FILE_BYTES = 32 * 1024;
  public static final int DEFAULT_REGISTER_FILE_BYTES = 8 * 1024 * 1024;

  /**
   * Every construction, the withers included, passes through these checks, so no instance ever
   * holds an out-of-range value.
   */
  public VmOptions {
    if (memoryBytes < MIN_MEMORY_BYTES || memoryBytes > MAX_MEMORY_BYTES) {
      throw new IllegalArgumentException(
          "Memory size " + memoryBytes + " outside " + MIN_MEMORY_BYTES + ".." + MAX_MEMORY_BYTES);
    }
    // The stack must leave four 4096-byte pages for the other segments, and the 4L makes the
    // subtraction long. At the 20 KiB minimum memory the stack can only be exactly 4096 bytes.
    if (stackBytes < 4096
        || stackBytes > memoryBytes - 4096 * 4L) {
      throw new IllegalArgumentException(
          "Stack size " + stackBytes + " must leave room for the other segments");
    }
    // Stack sizes must have their low four bits clear; 4100 is rejected and 4112 passes.
    if ((stackBytes & 15) != 0) {
      throw new IllegalArgumentException("Stack size must be a multiple of 16: " + stackBytes);
    }
    if (consoleLimitBytes < 0) {
      throw new IllegalArgumentException("Negative console limit " + consoleLimitBytes);
    }
    if (maxCallDepth < 1) {
      throw new IllegalArgumentException("Call depth must allow the entry frame");
    }
    if (quarantineBlocks < 0) {
      throw new IllegalArgumentException("Negative quarantine length " + quarantineBlocks);
    }
    // The register file needs a size that is a multiple of 8 and at least 32 KiB.
    if (registerFileBytes < MIN_REGISTER_FILE_BYTES || (registerFileBytes & 7) != 0) {
      throw new IllegalArgumentException(
          "Register file of " + registerFileBytes
              + " bytes must be a multiple of 8 of at least " + MIN_REGISTER_FILE_BYTES);
    }
  }

  /** Options without a register file size take the default file. */
  public VmOptions(int memoryBytes, int stackBytes, boolean pedagogicalMode, int consoleLimitBytes,
                   int maxCallDepth, int quarantineBlocks, long seed) {
    this(
        memoryBytes,
        stackBytes,
        pedagogicalMode,
        consoleLimitBytes,
        maxCallDepth,
        quarantineBlocks,
        DEFAULT_REGISTER_FILE_BYTES,
        seed);
  }

  /**
   * 1 MiB memory with a 256 KiB stack leaves far more than the 16 KiB reserve. Teaching text is on
   * and the seed is 0.
   */
  public static VmOptions defaults() {
    return new VmOptions(
        DEFAULT_MEMORY_BYTES, DEFAULT_STACK_BYTES, true,
        DEFAULT_CONSOLE_LIMIT_BYTES, DEFAULT_MAX_CALL_DEPTH, DEFAULT_QUARANTINE_BLOCKS,
        DEFAULT_REGISTER_FILE_BYTES, 0L);
  }

  /**
   * Options for a program on a machine with {@code tierBytes} of RAM, or rejects
   * the combination when the static data leaves no room.
   */
  public static VmOptions forTier(long tierBytes, long staticBytes) {
    if (tierBytes < MIN_TIER_BYTES) {
      throw new IllegalArgumentException(
          "RAM tier of " + tierBytes + " bytes is below " + MIN_TIER_BYTES);
    }
    if (staticBytes < 0) {
      throw new IllegalArgumentException("Negative static size " + staticBytes);
    }
    // Static data is rounded up to whole 4096-byte pages, with at least one page even when it is
    // empty. For example, 5000 bytes takes 8192.
    long staticPages = roundTo(Math.max(staticBytes, 4096), 4096);
    // A quarter of the tier, capped at the memory limit, rounded down to a multiple of 16.
    long stack = Math.max(4096, Math.min(tierBytes, MAX_MEMORY_BYTES) / 4 / 16 * 16);
    // The tier is rounded up to a page, plus one more page. The 16 KiB minimum tier gives 20480,
    // exactly MIN_MEMORY_BYTES, with a 4096-byte stack.
    long memory = Math.min(MAX_MEMORY_BYTES, roundTo(tierBytes, 4096) + 4096);
    // Static pages, two more pages and the stack must all fit. In the 16 KiB tier (20480 memory,
    // 4096 stack) that allows at most 8192 bytes of static pages.
    if (staticPages + 8192 + stack > memory) {
      throw new IllegalArgumentException(
          "Static data of " + staticBytes + " bytes leaves no room in a tier of " + tierBytes);
    }
    // Both casts fit in an int, since memory is capped at MAX_MEMORY_BYTES and the stack is at
    // most a quarter of it.
    return new VmOptions(
        (int) memory, (int) stack, true, DEFAULT_CONSOLE_LIMIT_BYTES, DEFAULT_MAX_CALL_DEPTH,
        DEFAULT_QUARANTINE_BLOCKS, DEFAULT_REGISTER_FILE_BYTES, 0L);
  }

  /**
   * Rounds up to a multiple; exact multiples are unchanged. For example, 4096 stays 4096 and 4097
   * becomes 8192.
   */
  private static long roundTo(long value, long multiple) {
    return (value + multiple - 1) / multiple * multiple;
  }

  /**
   * Each wither revalidates the whole record, so shrinking memory alone can be rejected if the
   * current stack no longer leaves room.
   */
  public VmOptions withMemoryBytes(int bytes) {
    return new VmOptions(
      bytes, stackBytes, pedagogicalMode, consoleLimitBytes, maxCallDepth, quarantineBlocks, registerFileBytes, seed);
  }

  public VmOptions withStackBytes(int bytes) {
    return new VmOptions(
      memoryBytes, bytes, pedagogicalMode, consoleLimitBytes, maxCallDepth, quarantineBlocks,
        registerFileBytes, seed);
  }

  public VmOptions withPedagogicalMode(boolean enabled) {
    return new VmOptions(
      memoryBytes, stackBytes, enabled, consoleLimitBytes, maxCallDepth, quarantineBlocks,
        registerFileBytes, seed);
  }

  public VmOptions withConsoleLimitBytes(int bytes) {
    return new VmOptions(
      memoryBytes, stackBytes, pedagogicalMode, bytes, maxCallDepth, quarantineBlocks, registerFileBytes, seed);
  }

  public VmOptions withMaxCallDepth(int depth) {
    return new VmOptions(
      memoryBytes, stackBytes, pedagogicalMode, consoleLimitBytes, depth, quarantineBlocks, registerFileBytes, seed);
  }

  public VmOptions withQuarantineBlocks(int blocks) {
    return new VmOptions(
      memoryBytes, stackBytes, pedagogicalMode, consoleLimitBytes, maxCallDepth, blocks, registerFileBytes, seed);
  }

  public VmOptions withRegisterFileBytes(int bytes) {
    return new VmOptions(
      memoryBytes, stackBytes, pedagogicalMode, consoleLimitBytes, maxCallDepth, quarantineBlocks, bytes, seed);
  }

  public VmOptions withSeed(long newSeed) {
    return new VmOptions(
      memoryBytes, stackBytes, pedagogicalMode, consoleLimitBytes, maxCallDepth, quarantineBlocks, registerFileBytes, newSeed);
  }
}
