// Stand-in for Minecraft's StructureTemplate: saved blocks pasted into a level (entities are not kept).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class StructureTemplate {
    private final List<Placed> blocks = new ArrayList<>();

    /** One saved block: offset, state and block entity tag. */
    public record Placed(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
    }

    /** Reads the structure file format: palette, then blocks with pos, state index and nbt. */
    public void m_248985_(CompoundTag tag) {
        blocks.clear();
        List<BlockState> palette = new ArrayList<>();
        for (Tag entry : tag.m_128437_("palette", Tag.TAG_COMPOUND)) {
            palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), (CompoundTag) entry));
        }
        for (Tag entry : tag.m_128437_("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) entry;
            ListTag pos = block.m_128437_("pos", Tag.TAG_INT);
            BlockPos at = new BlockPos(number(pos, 0), number(pos, 1), number(pos, 2));
            CompoundTag nbt = block.m_128441_("nbt") ? block.m_128469_("nbt") : null;
            blocks.add(new Placed(at, palette.get(block.getInt("state")), nbt));
        }
    }

    private static int number(ListTag list, int index) {
        return ((IntTag) list.get(index)).getAsNumber().intValue();
    }

    /** Adds a block; for templates made in code. */
    public void add(BlockPos pos, BlockState state) {
        blocks.add(new Placed(pos, state, null));
    }

    /**
     * Ignores the pivot, the random source and any rotation, mirror or bounding box in the
     * settings, and places no entities, where the game's placement rotates and mirrors blocks
     * around the pivot, clips them to the settings' box and can add the saved entities.
     */
    public boolean m_230328_(ServerLevelAccessor accessor, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        ServerLevel level = accessor.m_6018_();
        boolean placed = false;
        for (Placed block : blocks) {
            BlockState state = block.state();
            for (StructureProcessor processor : settings.processors()) {
                state = state == null ? null : processor.process(state);
            }
            if (state == null) {
                continue;
            }
            BlockPos at = origin.m_7918_(block.pos().m_123341_(), block.pos().m_123342_(), block.pos().m_123343_());
            placed |= level.m_7731_(at, state, flags);
            BlockEntity entity = level.m_7702_(at);
            if (entity != null && block.nbt() != null) {
                entity.m_142466_(block.nbt());
            }
        }
        return placed || blocks.isEmpty();
    }
}
