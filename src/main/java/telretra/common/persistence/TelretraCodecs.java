package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.IntStream;

import telretra.compat.codec.Codecs;
import telretra.content.ContentId;
import telretra.content.runtime.AutomatonModel.Hardware;
import telretra.content.runtime.CpuTier;
import telretra.content.runtime.RamTier;
import telretra.content.world.BlockPos;

/**
 * Telretra-specific codecs shared by persisted values, runtime state, artifacts,
 * and networked metadata.
 */
public final class TelretraCodecs {
  /**
   * A {@link ContentId} as its {@code toString} text, read back through
   * {@link ContentId#parse}.
   */
  public static final Codec<ContentId> CONTENT_ID =
      Codec.STRING.comapFlatMap(
          text -> {
            try {
              return DataResult.success(ContentId.parse(text));
            } catch (final IllegalArgumentException e) {
              // String.valueOf turns a null exception message into the text "null", so the failure
              // still carries a message.
              return Codecs.fail(String.valueOf(e.getMessage()));
            }
          },
          ContentId::toString);

  /** A RAM size in bytes, persisted in KiB and bounded by {@link RamTier#T5}. */
  private static final Codec<Long> RAM_KIB =
      Codec.LONG.flatXmap(
          kib ->
              (kib < 1) || (kib > RamTier.T5.bytes() / 1024L)
                  ? Codecs.fail("ram_kib " + kib + " is not 1 to 16384")
                  : DataResult.success(kib * 1024L),
          bytes ->
              bytes % 1024L == 0
                  ? DataResult.success(bytes / 1024L)
                  : Codecs.fail("RAM size " + bytes + " is not a whole number of KiB"));

  /** A hardware description: CPU as its tier level, RAM in KiB, the sensor and antenna ranges, and the speed tier. */
  public static final Codec<Hardware> HARDWARE =
      RecordCodecBuilder.create(
          p ->
              p.group(
                      Codec.intRange(1, CpuTier.values().length)
                          .fieldOf("cpu_tier")
                          .forGetter(h -> h.cpu().level()),
                      RAM_KIB.fieldOf("ram_kib").forGetter(Hardware::ramBytes),
                      Codec.intRange(0, Integer.MAX_VALUE)
                          .fieldOf("sensor_radius")
                          .forGetter(Hardware::sensorRadius),
                      Codec.intRange(0, Integer.MAX_VALUE)
                          .fieldOf("antenna_range")
                          .forGetter(Hardware::antennaRange),
                      // Optional with tier 1 as its default, so a value saved
                      // without it loads instead of failing the load.
                      Codecs.optionalField(
                              Codec.intRange(1, Hardware.SPEED_PERCENT.size()), "speed_tier", 1)
                          .forGetter(Hardware::speedTier))
                  .apply(
                      p,
                      (cpu, ram, sensors, antenna, speed) ->
                          new Hardware(CpuTier.of(cpu), ram, sensors, antenna, speed)));

  /** A {@link BlockPos} as a list of exactly three ints. */
  public static final Codec<BlockPos> BLOCK_POS =
      Codecs.listOf(Codec.INT, 3, 3)
          .xmap(
              xyz -> new BlockPos(xyz.get(0), xyz.get(1), xyz.get(2)),
              pos -> List.of(pos.x(), pos.y(), pos.z()));

  /**
   * A {@link UUID} as four ints: the high and low halves of its most and
   * least significant longs, in that order.
   */
  public static final Codec<UUID> UUID_INTS =
      Codec.INT_STREAM.comapFlatMap(
          stream -> {
            // The stream can be consumed only once, so it is collected before its length is
            // checked.
            final int[] ints = stream.toArray();
            // The low int is masked so that a negative value cannot sign-extend over the high
            // half. For example, ints 1 and -1 give 0x00000001_FFFFFFFF, not -1.
            return ints.length == 4
                ? DataResult.success(
                    new UUID(
                        (long) ints[0] << 32 | ints[1] & 0xFFFF_FFFFL,
                        (long) ints[2] << 32 | ints[3] & 0xFFFF_FFFFL))
                : Codecs.fail("A UUID is 4 ints, not " + ints.length);
          },
          uuid ->
              IntStream.of(
                  (int) (uuid.getMostSignificantBits() >> 32),
                  (int) uuid.getMostSignificantBits(),
                  (int) (uuid.getLeastSignificantBits() >> 32),
                  (int) uuid.getLeastSignificantBits()));

  /**
   * A {@link UUID} as its standard {@link UUID#toString} text.
   *
   * <p>Use this for any UUID that keys a map.
   */
  public static final Codec<UUID> UUID_STRING =
      Codec.STRING.comapFlatMap(
          text -> {
            try {
              // UUID.fromString also accepts some non-canonical forms, so a decoded key can encode
              // back as different text.
              return DataResult.success(UUID.fromString(text));
            } catch (final IllegalArgumentException e) {
              return Codecs.fail("Not a UUID: " + text);
            }
          },
          UUID::toString);

  /**
   * This class only holds constants and factories and is never instantiated.
   */
  private TelretraCodecs() {}

  /**
   * An optional field that decodes as {@code fallback} when absent and
   * always writes.
   */
  public static <T> MapCodec<T> pinned(final Codec<T> codec, final String name, final T fallback) {
    // Optional::of means encoding always writes the field, even when the value equals the
    // fallback.
    return Codecs.optionalField(codec, name).xmap(v -> v.orElse(fallback), Optional::of);
  }

  /**
   * A {@link String} carried as UTF-8 bytes, rejected on decode when longer
   * than {@code maxBytes}.
   */
  public static Codec<String> utf8(final int maxBytes) {
    return Codec.BYTE_BUFFER.comapFlatMap(
        buffer -> {
          // The size is read before decoding because decoding consumes the buffer. The limit
          // counts bytes, not characters: "é" is two bytes in UTF-8.
          final int size = buffer.remaining();
          // Charset.decode replaces malformed bytes instead of rejecting them, so only the length
          // can fail here.
          return size <= maxBytes
              ? DataResult.success(StandardCharsets.UTF_8.decode(buffer).toString())
              : Codecs.fail("Text of " + size + " bytes exceeds " + maxBytes);
        },
        text -> ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
  }

  /** An enum by constant name rather than ordinal. */
  public static <E extends Enum<E>> Codec<E> enumByName(final Class<E> type) {
    return Codec.STRING.comapFlatMap(
        name -> {
          // The match is case-sensitive. Renaming a constant makes values saved under the old name
          // fail to decode.
          for (final E constant : type.getEnumConstants())
            if (constant.name().equals(name)) {
              return DataResult.success(constant);
            }
          // An unknown name fails the decode instead of falling back to some constant.
          return Codecs.fail("Unknown " + type.getSimpleName() + " " + name);
        },
        Enum::name);
  }
}
