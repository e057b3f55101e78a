// Stand-in for Minecraft's Abilities: what a player may do.
package net.minecraft.world.entity.player;

public class Abilities {
    /** Blocks and items are not used up. */
    public boolean f_35937_;
}
