// Stand-in for Minecraft's DimensionType: a dimension's height range and sky.
package net.minecraft.world.level.dimension;

public record DimensionType(int f_156647_, int f_156648_, boolean f_223549_, boolean f_63856_) {
    /** The overworld: y from -64 up to 320, with a sky and no ceiling. */
    public static final DimensionType OVERWORLD = new DimensionType(-64, 384, true, false);
}
