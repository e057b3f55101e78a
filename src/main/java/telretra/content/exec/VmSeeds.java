package telretra.content.exec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import telretra.content.ContentId;

/// Stable VM seed derivation (`telretra.lang.vm.VmOptions#seed`): each seed is
/// a pure function of its inputs, so the same inputs always give the same
/// seed.
///
/// - mission seeds: `hash(missionId bytes)`;
/// - automaton seeds: `hash(worldSeed, automatonId bytes)`.
///
/// The seed is the first eight bytes of the SHA-256 digest: SHA-256 is
/// spelled out in the JDK, so the value is stable across JVMs unlike
/// `String#hashCode`.
public final class VmSeeds {
  private VmSeeds() {}

  /// The mission seed: derived from the mission id alone, so identical
  /// across players and attempts.
  public static long mission(ContentId mission) {
    // UTF-8 is given explicitly so the bytes, and the seed, do not depend on the platform default
    // charset.
    return hash(mission.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  /// The automaton seed: derived from the world seed and the automaton's
  /// identity.
  public static long automaton(long worldSeed, UUID automaton) {
    // 24 bytes: the world seed, then the UUID's high and low halves. ByteBuffer writes each one
    // big-endian.
    return hash(
        ByteBuffer.allocate(Long.BYTES * 3)
            .putLong(worldSeed)
            .putLong(automaton.getMostSignificantBits())
            .putLong(automaton.getLeastSignificantBits())
            .array());
  }

  private static long hash(byte[] input) {
    try {
      // Reads the first 8 of the 32 digest bytes as one big-endian long.
      return ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(input)).getLong();
    } catch (NoSuchAlgorithmException unreachable) {
      // SHA-256 is mandatory on every Java platform.
      throw new IllegalStateException("every Java platform provides SHA-256", unreachable);
    }
  }
}
