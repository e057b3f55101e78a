// Stand-in for Minecraft's BlockIgnoreProcessor: skips the listed blocks when placing a template.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class BlockIgnoreProcessor extends StructureProcessor {
    private final List<Block> ignored;

    public BlockIgnoreProcessor(List<Block> ignored) {
        this.ignored = List.copyOf(ignored);
    }

    @Override
    public @Nullable BlockState process(BlockState state) {
        return ignored.contains(state.m_60734_()) ? null : state;
    }
}
