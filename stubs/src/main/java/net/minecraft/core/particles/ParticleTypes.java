// Stand-in for Minecraft's ParticleTypes: the particles the mod shows.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType f_123748_ = new SimpleParticleType("sparkle");
    public static final SimpleParticleType f_123750_ = new SimpleParticleType("note");
    public static final SimpleParticleType f_123758_ = new SimpleParticleType("firework");
    public static final SimpleParticleType f_123762_ = new SimpleParticleType("smoke");
    public static final SimpleParticleType f_123815_ = new SimpleParticleType("heart");
    public static final SimpleParticleType f_175830_ = new SimpleParticleType("spark");

    private ParticleTypes() {
    }
}
