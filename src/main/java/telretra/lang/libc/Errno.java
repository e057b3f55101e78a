package telretra.lang.libc;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.VmMemory;

/**
 * The libc `errno` value and its `<errno.h>` constants.
 *
 * The value is kept in host state until {@link #location} first materializes an addressable
 * `int` cell for it in VM memory; from then on the cell holds it. The cell's 8-byte address
 * lives in the host field {@link #CELL_KEY}.
 */
final class Errno {

  /** The host-state field holding the cell's 8-byte address once materialized (absent otherwise). */
  static final String CELL_KEY = "libc.errno.cell";

  /**
   * The host-state field holding the `errno` value (4 bytes, big-endian) while no cell exists.
   * The first {@link #location} seeds the cell with it.
   */
  static final String VALUE_KEY = "libc.errno.value";

  static final int ENOMEM = 12;
  static final int EINVAL = 22;
  static final int EDOM = 33;
  static final int ERANGE = 34;
  /** Host-profile pin: glibc Linux {@code EOVERFLOW}. */
  static final int EOVERFLOW = 75;
  /** Host-profile pin: glibc Linux {@code EILSEQ}. */
  static final int EILSEQ = 84;

  private Errno() {}

  /**
   * The address of the {@code errno} cell, allocating it on first use and seeding it with the
   * pending value. When the cell cannot be allocated, an out-of-memory fault is recorded and
   * 0 is returned.
   */
  static long location(SyscallContext context) {
    byte[] cell = context.hostState(CELL_KEY);
    // Only an 8-byte field counts as a materialized cell; absent or any other length means none
    // yet.
    if (cell.length == Long.BYTES) {
      return decode(cell);
    }
    VmMemory memory = context.memory();
    // An address of 0 means the allocation failed.
    long address = memory.allocateRuntimeCell(Integer.BYTES);
    if (address == 0) {
      context.fault(DiagnosticCode.OUT_OF_MEMORY, "requested", Integer.BYTES);
      return 0L;
    }
    memory.checkStore(address, Integer.BYTES);
    // Seeded before the address is recorded; from then on set and get use the cell, and the
    // pending field is no longer read.
    memory.putInt((int) address, pendingValue(context));
    context.hostState(CELL_KEY, encode(address));
    return address;
  }

  /**
   * Records {@code value} in the cell when it exists, otherwise in the pending host-state
   * field.
   */
  static void set(SyscallContext context, int value) {
    byte[] cell = context.hostState(CELL_KEY);
    if (cell.length == Long.BYTES) {
      long address = decode(cell);
      VmMemory memory = context.memory();
      memory.checkStore(address, Integer.BYTES);
      memory.putInt((int) address, value);
    } else {
      // Big-endian, matching the decoding in pendingValue.
      context.hostState(VALUE_KEY, new byte[] {
        (byte) (value >>> 24), (byte) (value >>> 16),
        (byte) (value >>> 8), (byte) value});
    }
  }

  /** The current value; with neither a cell nor a pending value it is 0. */
  static int get(SyscallContext context) {
    byte[] cell = context.hostState(CELL_KEY);
    if (cell.length == Long.BYTES) {
      long address = decode(cell);
      context.memory().checkLoad(address, Integer.BYTES);
      return context.memory().getInt((int) address);
    }
    return pendingValue(context);
  }

  private static int pendingValue(SyscallContext context) {
    byte[] value = context.hostState(VALUE_KEY);
    // Any length other than 4, including absent, reads as 0.
    return value.length == Integer.BYTES
        ? (value[0] & 0xFF) << 24 | (value[1] & 0xFF) << 16
            | (value[2] & 0xFF) << 8 | value[3] & 0xFF
        : 0;
  }

  static byte[] encode(long value) {
    var bytes = new byte[Long.BYTES];
    for (int index = 0; index < Long.BYTES; index++) {
      // Most significant byte first: 0x10 encodes as seven zero bytes then 0x10.
      bytes[index] = (byte) (value >>> (Long.SIZE - Byte.SIZE * (1 + index)));
    }
    return bytes;
  }

  static long decode(byte[] bytes) {
    long value = 0;
    for (int index = 0; index < Long.BYTES; index++) {
      // Reads exactly 8 bytes; callers check the length first.
      value = value << Byte.SIZE | (bytes[index] & 0xFFL);
    }
    return value;
  }
}
