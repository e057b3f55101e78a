// Stand-in for Minecraft's WorldBorder: a fixed square border around the origin.
package net.minecraft.world.level.border;

public class WorldBorder {
    private static final double HALF = 29_999_984.0;

    public double m_61941_(double x, double z) {
        return Math.min(HALF - Math.abs(x), HALF - Math.abs(z));
    }
}
