package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.ByteBuffer;

import telretra.compat.codec.Codecs;
import telretra.content.runtime.AutomatonModel;

/**
 * The resumable state of one VM: its bytecode format, the saved unit image,
 * the pending tick countdown, and the VM's seed.
 *
 * <p>The pending tick count is never negative.
 */
public record VmSnapshotData(int bytecodeFormat, ByteBuffer unit, int pendingTicks, long seed) {

  /** The bytecode format assumed when none is stored. */
  public static final int FIRST_FORMAT = 2;

  /**
   * Format FIRST_FORMAT, an empty unit, zero pending ticks and seed 0.
   */
  public static final VmSnapshotData EMPTY = new VmSnapshotData(FIRST_FORMAT, ByteBuffer.allocate(0), 0);

  /**
   * Every field has a default, so an empty map decodes to the same values as EMPTY.
   */
  public static final MapCodec<VmSnapshotData> MAP_CODEC =
      RecordCodecBuilder.mapCodec(
          p ->
              p.group(
                      // Pinned to the first format when absent.
                      TelretraCodecs.pinned(Codec.INT, "bytecode_format", FIRST_FORMAT)
                          .forGetter(VmSnapshotData::bytecodeFormat),
                      Codecs.optionalField(Codec.BYTE_BUFFER, "unit_state", ByteBuffer.allocate(0))
                          .forGetter(VmSnapshotData::unit),
                      Codecs.optionalField(Codec.intRange(0, Integer.MAX_VALUE), "pending_ticks", 0)
                          .forGetter(VmSnapshotData::pendingTicks),
                      // Absent reads as seed 0.
                      Codecs.optionalField(Codec.LONG, "vm_seed", 0L)
                          .forGetter(VmSnapshotData::seed))
                  .apply(p, VmSnapshotData::new));

  public static final Codec<VmSnapshotData> CODEC = MAP_CODEC.codec();

  public VmSnapshotData {
    // The codec already rejects negative counts on decode. This check also covers direct
    // construction and withPendingTicks.
    if (pendingTicks < 0) throw new IllegalArgumentException("Negative pending ticks " + pendingTicks);
    // Keep only a read-only view, so the snapshot never writes the buffer.
    unit = unit.asReadOnlyBuffer();
  }

  /** Without a seed, which is then 0. */
  public VmSnapshotData(final int bytecodeFormat, final ByteBuffer unit, final int pendingTicks) {
    this(bytecodeFormat, unit, pendingTicks, 0L);
  }

  /**
   * The largest unit image accepted for a host with this much RAM: ten times
   * the RAM plus one MiB.
   */
  public static long maxBytes(final long ramBytes) {
    // For example, 64 KiB of RAM (65536 bytes) allows 655360 + 1048576 = 1703936 bytes.
    return 10 * ramBytes + 1048576L;
  }

  /** Whether this unit fits a host with {@code hardware}: the predicate, not the action. */
  public boolean fits(final AutomatonModel.Hardware hardware) {
    // Counts the bytes from position to limit, which are the bytes unitBytes copies.
    return unit.remaining() <= maxBytes(hardware.ramBytes());
  }

  /** The bytes, as a read-only view. */
  public ByteBuffer unit() {
    // Each call returns a new view, so a caller moving its position or limit affects neither the
    // stored buffer nor other callers.
    return unit.asReadOnlyBuffer();
  }

  /** The bytes, copied. */
  public byte[] unitBytes() {
    final var copy = new byte[unit.remaining()];
    // Reading through a duplicate leaves the stored position in place. Without it, a second call
    // would copy nothing.
    unit.duplicate().get(copy);
    return copy;
  }

  /** The same state with another pending tick count. */
  public VmSnapshotData withPendingTicks(final int pendingTicks) {
    // The existing buffer is passed on as is, and the constructor wraps it read-only again.
    return new VmSnapshotData(bytecodeFormat, unit, pendingTicks, seed);
  }
}
