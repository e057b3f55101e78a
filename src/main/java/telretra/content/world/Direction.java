package telretra.content.world;

import java.util.List;
import java.util.Locale;

/**
 * A horizontal facing, numbered clockwise from {@code NORTH}, with the world step
 * it takes along x and z.
 */
public enum Direction {
    /**
     * Each value must equal its index in CLOCKWISE, because left, right and opposite index by
     * value. North steps toward negative z.
     */
    NORTH(0, 0, -1), EAST(1, 1, 0), SOUTH(2, 0, 1), WEST(3, -1, 0);

    private static final List<Direction> CLOCKWISE = List.of(NORTH, EAST, SOUTH, WEST);

    private final int value;
    private final int deltaX;
    private final int deltaZ;

    Direction(int value, int deltaX, int deltaZ) {
        this.value = value;
        this.deltaX = deltaX;
        this.deltaZ = deltaZ;
    }

    /**
     * Throws for any value outside 0 to 3.
     */
    public static Direction fromValue(int value) {
        if (value < 0 || value >= CLOCKWISE.size())
            throw new IllegalArgumentException("Not a direction value: " + value);
        return CLOCKWISE.get(value);
    }

    /** Parses {@code "north"} and the rest, case-insensitively. */
    public static Direction fromJson(String name) { return valueOf(name.toUpperCase(Locale.ROOT)); }

    /** {@code north 0, east 1, south 2, west 3}. */
    public int value() { return value; }

    /** The world step a unit of forward movement takes when facing this way. */
    public int deltaX() { return deltaX; }

    public int deltaZ() { return deltaZ; }

    /**
     * Adding 3 rather than subtracting 1 keeps the index non-negative: NORTH (0) gives 3, which is
     * WEST.
     */
    public Direction left() { return CLOCKWISE.get((value + 3) % 4); }

    public Direction right() { return CLOCKWISE.get((value + 1) % 4); }

    public Direction opposite() { return CLOCKWISE.get((value + 2) % 4); }

    /** The JSON form {@link #fromJson} reads back. */
    public String jsonName() { return name().toLowerCase(Locale.ROOT); }
}
