// Stand-in for Minecraft's Block: a kind of block, its states, and the hooks the game calls on it.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Holds a block's state definition, built through m_7926_ during construction, and its default
 * state. Every state built is appended to one shared list, and its index in that list serves as
 * its numeric id.
 */
public class Block extends BlockBehaviour implements ItemLike {
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create();
        synchronized (STATE_IDS) {
            STATE_IDS.addAll(f_49792_.m_61056_());
        }
        this.defaultState = f_49792_.m_61090_();
    }

    public static int m_49956_(@Nullable BlockState state) {
        synchronized (STATE_IDS) {
            return Math.max(0, STATE_IDS.indexOf(state));
        }
    }

    public static BlockState m_49803_(int id) {
        synchronized (STATE_IDS) {
            return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.f_50016_.m_49966_();
        }
    }

    /** Whether the shape covers the whole face. */
    public static boolean m_49918_(VoxelShape shape, Direction face) {
        // Here any non-empty shape counts as covering every face, whereas Minecraft checks whether
        // the shape fills that face.
        return !shape.m_83281_();
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState m_49966_() {
        return defaultState;
    }

    public StateDefinition<Block, BlockState> m_49965_() {
        return f_49792_;
    }

    public @Nullable BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state;
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state;
    }

    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
    }

    /** Whether the state takes random ticks. */
    public boolean m_6724_(BlockState state) {
        // Always false here, where Minecraft reads the flag set in the block's properties.
        return false;
    }

    /** A random tick, which the level gives now and then to each state that takes them. */
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** What breaking the block drops: the block's own item. */
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // The loot table is ignored here; Minecraft rolls it instead of dropping the block's own
        // item.
        Item item = m_5456_();
        List<ItemStack> drops = new ArrayList<>();
        if (!new ItemStack(item).m_41619_()) {
            drops.add(new ItemStack(item));
        }
        return drops;
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public Item m_5456_() {
        return Item.byBlock(this);
    }

    @Override
    public String toString() {
        return BuiltInRegistries.f_256975_.m_7981_(this).toString();
    }
}
