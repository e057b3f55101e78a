package telretra.lang.libc;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.jspecify.annotations.Nullable;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.VmMemory;

/**
 * Guest-memory access helpers shared by the library implementations — every access goes through the
 * memory's checked interface and signals a failure after the memory fault was taken.
 */
final class Access {
  private Access() {}

  /** @return the bytes of the null-terminated string at {@code address}, {@code null} on a memory fault. */
  @SuppressFBWarnings(
      value = "PZLA_PREFER_ZERO_LENGTH_ARRAYS",
      justification = "null means the VM faulted; an empty string is a valid result")
  static byte @Nullable [] readString(final SyscallContext context, final long address, final long limit) {
    final VmMemory memory = context.memory();
    long cursor = address;
    // A negative limit scans until a terminator or a fault. Otherwise at most limit bytes are
    // scanned, and if no terminator appears within them, those bytes are returned without a fault.
    while (limit < 0 || cursor - address < limit) {
      // Each byte is checked before it is read, so the fault is reported at the first inaccessible
      // byte.
      if (!memory.checkLoad(cursor, 1)) {
        faultUnterminated(context, address, cursor);
        return null;
      }
      if (memory.getByte((int) cursor) == 0) {
        break;
      }
      cursor++;
    }
    // The terminator is not included in the returned bytes.
    return memory.copyOut((int) address, (int) (cursor - address));
  }

  /** @return the length of the null-terminated string, terminator excluded, {@code -1} on a memory fault. */
  static long stringLength(final SyscallContext context, final long address, final long limit) {
    final VmMemory memory = context.memory();
    long cursor = address;
    // Same scanning rules as readString: a negative limit means unbounded, and reaching the limit
    // ends the scan without a fault.
    while (limit < 0 || cursor - address < limit) {
      if (!memory.checkLoad(cursor, 1)) {
        faultUnterminated(context, address, cursor);
        return -1;
      }
      if (memory.getByte((int) cursor) == 0) {
        break;
      }
      cursor++;
    }
    // Equals limit when the limit was reached before any terminator.
    return cursor - address;
  }

  /**
   * Faults the context for a string scan that hit inaccessible memory: a heap or stack
   * out-of-bounds access becomes an {@link DiagnosticCode#UNTERMINATED_STRING_ARGUMENT} carrying
   * the notes of the bounds diagnostic, any other fault is taken as is.
   */
  private static void faultUnterminated(final SyscallContext context, final long address, final long cursor) {
    final VmMemory memory = context.memory();
    final DiagnosticCode code = memory.faultCode();
    // Only bounds faults are turned into an unterminated-string diagnostic; any other fault is
    // taken as the memory reports it.
    if (code != DiagnosticCode.HEAP_OUT_OF_BOUNDS && code != DiagnosticCode.STACK_OUT_OF_BOUNDS) {
      context.memoryFault();
      return;
    }
    // The bounds diagnostic is built only to carry its notes over.
    final Diagnostic overflow = memory.faultDiagnostic(context.span());
    Diagnostic unterminated = Diagnostic.of(
        DiagnosticCode.UNTERMINATED_STRING_ARGUMENT,
        context.span(),
        "address",
        address,
        "scanned",
        cursor - address);
    for (final DiagnosticNote note : overflow.notes()) {
      unterminated = unterminated.withNote(note);
    }
    context.fault(unterminated);
  }

  /** @return the {@code length} bytes of memory at {@code address}, {@code null} on a memory fault. */
  @SuppressFBWarnings(
      value = "PZLA_PREFER_ZERO_LENGTH_ARRAYS",
      justification = "null means the VM faulted; an empty block is a valid result")
  static byte @Nullable [] readBytes(final SyscallContext context, final long address, final long length) {
    // A zero length returns an empty block without checking the address at all.
    if (length == 0) {
      return new byte[0];
    }
    if (!checkSource(context, address, length)) {
      return null;
    }
    // every byte must also pass the load check
    final VmMemory memory = context.memory();
    // Faults at the first byte that fails the load check.
    for (long cursor = address; cursor < address + length; cursor++) {
      if (!memory.checkLoad(cursor, 1)) {
        context.memoryFault();
        return null;
      }
    }
    return memory.copyOut((int) address, (int) length);
  }

  /** Validates [address, address + length) as a copy source, {@code false} after a fault. */
  static boolean checkSource(final SyscallContext context, final long address, final long length) {
    // A negative length, or one past int range, always faults. The memory check is still run,
    // capped at Integer.MAX_VALUE, before the fault is taken, and its result is ignored.
    if (length < 0 || length > Integer.MAX_VALUE) {
      context.memory().checkCopySource(address, Integer.MAX_VALUE);
      context.memoryFault();
      return false;
    }
    if (!context.memory().checkCopySource(address, (int) length)) {
      context.memoryFault();
      return false;
    }
    return true;
  }

  /** Validates [address, address + length) as a copy target, {@code false} after a fault. */
  static boolean checkTarget(final SyscallContext context, final long address, final long length) {
    if (length < 0 || length > Integer.MAX_VALUE) {
      context.memory().checkCopyTarget(address, Integer.MAX_VALUE);
      context.memoryFault();
      return false;
    }
    if (!context.memory().checkCopyTarget(address, (int) length)) {
      context.memoryFault();
      return false;
    }
    return true;
  }

  /** Validates and writes {@code length} bytes of {@code source} at {@code offset} to {@code address}, {@code false} after a fault. */
  static boolean write(
      final SyscallContext context, final long address, final byte[] source, final int offset, final int length) {
    if (!checkTarget(context, address, length)) {
      return false;
    }
    final VmMemory memory = context.memory();
    // The bytes are copied first and then marked initialised.
    memory.copyIn((int) address, source, offset, length);
    memory.markInitialised((int) address, length);
    return true;
  }

  /** Validates and writes {@code bytes} plus a null terminator to {@code address}, {@code false} after a fault. */
  static boolean writeString(final SyscallContext context, final long address, final byte[] bytes) {
    // Widening to long keeps length + 1 from overflowing int, and the checked range includes the
    // terminator.
    if (!checkTarget(context, address, (long) bytes.length + 1)) {
      return false;
    }
    final VmMemory memory = context.memory();
    memory.copyIn((int) address, bytes, 0, bytes.length);
    // The terminator lies inside the range that was checked and is marked initialised along with
    // the content.
    memory.putByte((int) address + bytes.length, (byte) 0);
    memory.markInitialised((int) address, bytes.length + 1);
    return true;
  }

  /** Checked byte store of {@code value}, {@code false} after a memory fault. */
  static boolean storeByte(final SyscallContext context, final long address, final int value) {
    // Nothing is stored unless the check passes.
    if (!context.memory().checkStore(address, 1)) {
      context.memoryFault();
      return false;
    }
    context.memory().putByte((int) address, (byte) value);
    return true;
  }

  /** Checked 4-byte store of {@code value}, {@code false} after a memory fault. */
  static boolean storeInt(final SyscallContext context, final long address, final int value) {
    if (!context.memory().checkStore(address, 4)) {
      context.memoryFault();
      return false;
    }
    context.memory().putInt((int) address, value);
    return true;
  }

  /** Checked 8-byte store of {@code value}, {@code false} after a memory fault. */
  static boolean storeLong(final SyscallContext context, final long address, final long value) {
    if (!context.memory().checkStore(address, 8)) {
      context.memoryFault();
      return false;
    }
    context.memory().putLong((int) address, value);
    return true;
  }

  /** @return the checked 8-byte value at {@code address}, {@code null} on a memory fault. */
  static @Nullable Long loadLong(final SyscallContext context, final long address) {
    if (!context.memory().checkLoad(address, 8)) {
      context.memoryFault();
      return null;
    }
    // A boxed Long is returned because every long value is a valid result, leaving null as the
    // only fault signal.
    return context.memory().getLong((int) address);
  }

  /** @return the zero-extended byte at {@code address}, {@code -1} on a memory fault. */
  static int loadByte(final SyscallContext context, final long address) {
    if (!context.memory().checkLoad(address, 1)) {
      context.memoryFault();
      return -1;
    }
    // The mask gives 0 to 255, so a 0xFF byte reads as 255 and -1 can only mean a fault.
    return context.memory().getByte((int) address) & 0xFF;
  }
}
