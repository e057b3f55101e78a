package telretra.common.automaton;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.MutableComponent;

import telretra.common.Numbers;
import telretra.compat.text.Texts;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.CpuTier;

/**
 * The automaton's upgradeable hardware: its CPU, motor, sensor and cargo. Each kind has a number of tiers,
 * a tooltip line and a four-bit field in the packed set.
 */
public enum Upgrade {
    /**
     * The shift gives each kind its own four-bit field, so no kind can pack more than fifteen
     * tiers.
     */
    CPU(CpuTier.values().length, "ui.telretra.bot.upgrade.cpu", 0),
    MOTOR(AutomatonModel.Hardware.SPEED_PERCENT.size(), "ui.telretra.bot.upgrade.motor", 4),
    SENSOR(2, "ui.telretra.bot.upgrade.sensor", 8),
    CARGO(3, "ui.telretra.bot.upgrade.cargo", 12);

    /** The sensor's reach per tier, in blocks. */
    public static final List<Integer> SENSOR_RADIUS = List.of(8, 16);

    /** The cargo's slots per tier. */
    public static final List<Integer> CARGO_SLOTS = List.of(16, 34, 52);

    /** Each kind owns four bits of the packed set. */
    private static final int MASK = 0xF;

    private final int tiers;
    private final String lineKey;
    private final int shift;

    Upgrade(final int tiers, final String lineKey, final int shift) {
        this.tiers = tiers;
        this.lineKey = lineKey;
        this.shift = shift;
    }

    /** The raw capability this tier buys. */
    public int value(final int tier) {
        // Tiers count from 1. A tier outside the lists' range throws for motor, sensor and cargo.
        return switch (this) {
            case CPU -> (int) CpuTier.of(tier).cyclesPerTick();
            case MOTOR -> AutomatonModel.Hardware.SPEED_PERCENT.get(tier - 1);
            case SENSOR -> SENSOR_RADIUS.get(tier - 1);
            case CARGO -> CARGO_SLOTS.get(tier - 1);
        };
    }

    /** The highest tier whose value the installed hardware (or, for cargo, the slot count) reaches, at least 1. */
    public int tierOf(final AutomatonModel.Hardware hardware, final int slots) {
        final long current = switch (this) {
            case CPU -> hardware.cpu().cyclesPerTick();
            case MOTOR -> hardware.speedPercent();
            case SENSOR -> hardware.sensorRadius();
            // Cargo is graded by the slot count passed in.
            case CARGO -> slots;
        };
        int tier = 1;
        // Climbs while the next tier's value is reached. Cargo with 40 slots: value(2) = 34 fits
        // and value(3) = 52 does not, so tier 2. With 10 slots it is still tier 1.
        while (tier < tiers && value(tier + 1) <= current) {
            tier++;
        }
        return tier;
    }

    /** The hardware after this upgrade's tier is installed; only its own stat changes. */
    public AutomatonModel.Hardware install(final AutomatonModel.Hardware hardware, final int tier) {
        return switch (this) {
            // Each case rebuilds the record from the old one, so a new Hardware field must be
            // carried through all three.
            case CPU -> new AutomatonModel.Hardware(CpuTier.of(tier), hardware.ramBytes(), hardware.sensorRadius(), hardware.antennaRange(), hardware.speedTier());
            case MOTOR -> new AutomatonModel.Hardware(hardware.cpu(), hardware.ramBytes(), hardware.sensorRadius(), hardware.antennaRange(), tier);
            case SENSOR -> new AutomatonModel.Hardware(hardware.cpu(), hardware.ramBytes(), value(tier), hardware.antennaRange(), hardware.speedTier());
            // Cargo is not part of the hardware record, so there is nothing of it to install.
            case CARGO -> hardware;
        };
    }

    /** The installed set's tiers packed into one int, four bits a kind. */
    public static int pack(final AutomatonModel.Hardware hardware, final int slots) {
        int packed = 0;
        for (final Upgrade kind : values()) {
            // CPU tier 2, motor 1, sensor 2 and cargo 3 pack to 0x3212.
            packed |= kind.tierOf(hardware, slots) << kind.shift;
        }
        return packed;
    }

    /** The tier a packed set states, clamped to the kind's tier range. */
    public int tier(final int packed) {
        // A zero or oversized field still reads as a valid tier: 0 becomes 1.
        return Numbers.clamp((packed >> shift) & MASK, 1, tiers);
    }

    /** The kind's tooltip line at a tier. */
    public MutableComponent line(final int tier) {
        // Thousands are grouped with a narrow no-break space.
        return Texts.translatable(lineKey, String.format(Locale.ROOT, "%,d", value(tier)).replace(',', '\u202f'));
    }
}
