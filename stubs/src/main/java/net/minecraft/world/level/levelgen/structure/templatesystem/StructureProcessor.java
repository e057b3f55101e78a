// Stand-in for Minecraft's StructureProcessor: changes or drops blocks as a template is placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public abstract class StructureProcessor {
    /** The state to place instead, or null to place nothing. */
    public abstract @Nullable BlockState process(BlockState state);
}
