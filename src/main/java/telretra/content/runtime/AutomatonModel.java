package telretra.content.runtime;

import java.util.List;

import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;

/**
 * What the substrate needs to know about an automaton's machine to schedule and account it.
 */
public record AutomatonModel(ContentId type, AutomatonModel.Hardware hardware) {
  /**
   * The capacity and tiers of an automaton instance.
   *
   * @param ramBytes the RAM size in bytes; must be positive
   * @param sensorRadius the sensor radius in blocks
   * @param antennaRange the antenna range in blocks
   * @param speedTier motor tier, from 1 up to the number of entries in {@link #SPEED_PERCENT}
   */
  public record Hardware(CpuTier cpu, long ramBytes, int sensorRadius, int antennaRange, int speedTier) {
    /* The speed of each motor tier, as a percentage of the base speed. */
    public static final List<Integer> SPEED_PERCENT = List.of(100, 150, 200, 300);
    /* The sensor radius used by of(). */
    public static final int DEFAULT_SENSOR_RADIUS = 8;

    public Hardware {
      if (ramBytes <= 0) {
        throw new IllegalArgumentException("RAM size must be positive, got " + ramBytes);
      }
      if (sensorRadius < 0 || antennaRange < 0) {
        throw new IllegalArgumentException("Sensor radius and antenna range must not be negative");
      }
      // The tier indexes SPEED_PERCENT from 1, so tier 1 reads 100 and tier 4 reads 300.
      if (speedTier < 1 || speedTier > SPEED_PERCENT.size()) {
        throw new IllegalArgumentException("Motor tier must be 1 to " + SPEED_PERCENT.size() + ", got " + speedTier);
      }
    }

    /** Hardware with motor tier 1. */
    public Hardware(final CpuTier cpu, final long ramBytes, final int sensorRadius, final int antennaRange) {
      this(cpu, ramBytes, sensorRadius, antennaRange, 1);
    }

    /** The shorthand: RAM in KiB, the default sensor radius, no antenna, motor tier 1. */
    public static Hardware of(final CpuTier cpu, final long ramKib) {
      // Example: 64 KiB gives 65536 bytes; zero or negative KiB fail the RAM check.
      return new Hardware(cpu, ramKib * 1024L, DEFAULT_SENSOR_RADIUS, 0);
    }

    /** The speed at this tier as a percentage of the base speed (100 = base speed). */
    public int speedPercent() {
      return SPEED_PERCENT.get(this.speedTier - 1);
    }

    /**
     * The ticks a base primitive takes at a speed percentage: faster motors need fewer ticks. Rounds
     * up and never goes below one tick.
     */
    public static int scaleTicks(final int ticks, final int percent) {
      // Multiplying as long keeps ticks * 100 from overflowing int. Example: 5 ticks at 150
      // percent gives ceil(500 / 150) = 4; 1 tick at 300 percent still gives 1. percent is
      // expected to be positive, as every SPEED_PERCENT entry is.
      return (int) Math.max(1, RuntimeCompat.ceilDiv(ticks * 100L, percent));
    }
  }
}
