// Stand-in for Minecraft's BlockEntityType: a kind of block entity and how one is made.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Wraps a factory that m_155264_ calls to make block entities; CHEST and BARREL are registered
 * when the class loads.
 */
public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = BuiltInRegistries.BLOCK_ENTITY_TYPE.register(
            new ResourceLocation("chest"), Builder.m_155273_(ChestBlockEntity::new, Blocks.CHEST).m_58966_(null));
    public static final BlockEntityType<BarrelBlockEntity> BARREL = BuiltInRegistries.BLOCK_ENTITY_TYPE.register(
            new ResourceLocation("barrel"), Builder.m_155273_(BarrelBlockEntity::new, Blocks.BARREL).m_58966_(null));
    private final BlockEntitySupplier<? extends T> factory;

    private BlockEntityType(BlockEntitySupplier<? extends T> factory) {
        this.factory = factory;
    }

    public @Nullable T m_155264_(BlockPos pos, BlockState state) {
        return factory.m_155267_(pos, state);
    }

    /** Makes a block entity for a position and state. */
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T m_155267_(BlockPos pos, BlockState state);
    }

    /** Collects a block entity type. */
    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;

        private Builder(BlockEntitySupplier<? extends T> factory) {
            this.factory = factory;
        }

        /**
         * The blocks passed in are ignored, so a type here does not record which blocks it is
         * valid for, unlike in Minecraft.
         */
        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            return new Builder<>(factory);
        }

        /** Builds the type; the data fixer type is not used. */
        public BlockEntityType<T> m_58966_(@Nullable Object dataFixerType) {
            return new BlockEntityType<>(factory);
        }
    }
}
