// Stand-in for Minecraft's FluidState: the fluid in a block; no fluids are kept here.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    public boolean m_76178_() {
        return true;
    }
}
