/*
 * Defines a facing-aware console screen block whose block entity is a ConsoleScreenBlockEntity.
 * When the block is placed on the server, it links the screen to the nearest miner without telling
 * the player anything. Using the block with an empty hand runs that search again and tells the
 * player whether a miner was found. Facing is the only block-state property, and rotation and
 * mirroring both change it.
 */
package telretra.common.terminal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

import telretra.compat.base.TelretraEntityBlock;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;

/** The console screen: placed facing the player, linked to the nearest miner on placement and on use. */
public final class ConsoleScreenBlock extends TelretraEntityBlock {
    /**
     * These lang keys form the chat reply in useEmpty, and the result of linkNearest picks which
     * one is sent.
     */
    public static final String LINKED_KEY = "ui.telretra.screen.linked";
    public static final String NO_MINER_KEY = "ui.telretra.screen.no_miner";

    public ConsoleScreenBlock(BlockBehaviour.Properties properties) {
        super(properties, ConsoleScreenBlock::new);
        // A new block starts facing south until placement picks a facing from the context.
        m_49959_(f_49792_.m_61090_().m_61124_(TerminalBlock.FACING, Direction.SOUTH));
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(TerminalBlock.FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(TerminalBlock.FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState rotated(BlockState state, Rotation rotation) {
        return state.m_61124_(TerminalBlock.FACING, rotation.m_55954_(state.m_61143_(TerminalBlock.FACING)));
    }

    @Override
    public BlockState mirrored(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(TerminalBlock.FACING)));
    }

    /**
     * Each placed screen gets its own block entity, which holds its lines and its link.
     */
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ConsoleScreenBlockEntity(pos, state);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
            ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Linking runs only on the server and only if a ConsoleScreenBlockEntity is already
        // present at pos. A placement with no miner nearby leaves the screen unlinked.
        if (level instanceof ServerLevel server
                && level.m_7702_(pos) instanceof ConsoleScreenBlockEntity screen) {
            screen.linkNearest(server);
        }
    }

    @Override
    public InteractionResult useEmpty(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // On the client nothing is searched and SUCCESS is returned at once; the search runs in
        // the server call.
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }
        if (level.m_7702_(pos) instanceof ConsoleScreenBlockEntity screen) {
            // Each use searches again, so a screen can be relinked to a different miner. When none
            // is found the old link stays, but the player still gets the no-miner message.
            boolean linked = screen.linkNearest(server);
            Compat.tell(serverPlayer,
                    Texts.translatable(linked ? LINKED_KEY : NO_MINER_KEY));
        }
        return InteractionResult.CONSUME;
    }
}
