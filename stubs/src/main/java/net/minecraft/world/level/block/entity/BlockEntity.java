// Stand-in for Minecraft's BlockEntity: extra data kept with a block, saved as a tag.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Stores a type, a position and a state; m_187480_ adds the id and position to the tag that
 * m_183515_ fills.
 */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected @Nullable Level f_58857_;
    protected final BlockPos f_58858_;
    private BlockState state;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.state = state;
    }

    public void m_142466_(CompoundTag tag) {
    }

    protected void m_183515_(CompoundTag tag) {
    }

    public final CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** The saved tag with the type id and position. */
    public final CompoundTag m_187480_() {
        CompoundTag tag = m_187482_();
        tag.putString("id", BuiltInRegistries.BLOCK_ENTITY_TYPE.m_7981_(type).toString());
        tag.putInt("x", f_58858_.m_123341_());
        tag.putInt("y", f_58858_.m_123342_());
        tag.putInt("z", f_58858_.m_123343_());
        return tag;
    }

    public void m_187476_(ItemStack stack) {
        BlockItem.m_186338_(stack, type, m_187482_());
    }

    public CompoundTag m_5995_() {
        return new CompoundTag();
    }

    public @Nullable Packet<ClientGamePacketListener> m_58483_() {
        return null;
    }

    public BlockPos m_58899_() {
        return f_58858_;
    }

    public BlockState m_58900_() {
        return state;
    }

    public void m_155250_(BlockState state) {
        this.state = state;
    }

    public BlockEntityType<?> m_58903_() {
        return type;
    }

    public @Nullable Level m_58904_() {
        return f_58857_;
    }

    public void m_142339_(Level level) {
        this.f_58857_ = level;
    }

    /** Called once the block entity is in its level. */
    public void onLoad() {
    }

    /**
     * Empty here, whereas Minecraft marks the chunk unsaved and updates comparators.
     */
    public void m_6596_() {
    }

    /**
     * Does not mark the block entity as removed here, unlike Minecraft.
     */
    public void m_7651_() {
    }
}
