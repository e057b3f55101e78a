// Stand-in for Minecraft's Display entities: entities that only show something.
package net.minecraft.world.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
    private CompoundTag transformation = new CompoundTag();

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * Registers no synced data here, unlike the game's Display, which defines its transformation,
     * interpolation and rendering settings as synced entity data.
     */
    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128423_("transformation") instanceof CompoundTag saved) {
            transformation = saved.m_6426_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("transformation", transformation.m_6426_());
    }

    /** A display of one block state. */
    public static class BlockDisplay extends Display {
        private BlockState state = Blocks.f_50016_.m_49966_();

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public BlockState state() {
            return state;
        }

        @Override
        protected void m_7378_(CompoundTag tag) {
            super.m_7378_(tag);
            state = NbtUtils.m_247651_(m_9236_().m_246945_(Registries.f_256747_), tag.m_128469_("block_state"));
        }

        @Override
        protected void m_7380_(CompoundTag tag) {
            super.m_7380_(tag);
            tag.m_128365_("block_state", NbtUtils.m_129202_(state));
        }
    }
}
