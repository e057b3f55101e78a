/*
 * Holds the Terminal block's horizontal FACING state, creates one TerminalBlockEntity per block,
 * and routes server-side clicks to its entity. A Program Disk click goes to
 * ProgramDisk.onTerminal, while an empty-hand click goes to the static opener, which setOpener
 * swaps for every Terminal at once. Client-side players only get SUCCESS and no work is done
 * there.
 */
package telretra.common.terminal;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.quest.Quests;
import telretra.compat.base.TelretraEntityBlock;
import telretra.content.model.Quest;

/**
 * The Terminal: a horizontally facing block holding a project. A bare hand opens the editor through
 * the installed opener; a Program Disk saves or loads the terminal's project.
 */
public final class TerminalBlock extends TelretraEntityBlock {

    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.f_54117_;

    /** Opens the editor; until one is installed, a click only logs a warning. */
    private static BiConsumer<ServerPlayer, TerminalBlockEntity> opener =
            (player, terminal) -> TelretraMod.LOGGER.warn("No editor opener installed; the Terminal at {} does nothing",
                    terminal.m_58899_());

    public TerminalBlock(final BlockBehaviour.Properties properties) {
        super(properties, TerminalBlock::new);
        // The default state faces SOUTH, so a state built without a placement context still has a
        // valid facing.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH));
    }

    @Override
    protected void m_7926_(final StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be part of the state definition, or the constructor and placement could not
        // set it.
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(final BlockPlaceContext context) {
        // The block takes the opposite of the context's horizontal direction, so it faces back
        // toward the placer.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState rotated(final BlockState state, final Rotation rotation) {
        // Only FACING changes under rotation; any other state values carry over unchanged.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState mirrored(final BlockState state, final Mirror mirror) {
        // Mirroring is turned into the rotation that the mirror implies for the current facing,
        // then applied through the state.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    /** Installs the editor opener. */
    public static void setOpener(final BiConsumer<ServerPlayer, TerminalBlockEntity> newOpener) {
        // The opener is static, so one call changes the behaviour of every Terminal, and each
        // later call overwrites the earlier opener.
        opener = newOpener;
    }

    @Override
    public BlockEntity m_142194_(final BlockPos pos, final BlockState state) {
        return new TerminalBlockEntity(pos, state);
    }

    @Override
    public void m_6402_(
            final Level level,
            final BlockPos pos,
            final BlockState state,
            @Nullable final LivingEntity placer,
            final ItemStack stack) {
        // The base placement handling runs first; the quest event follows only for server players,
        // so client-side and non-player placements do nothing extra.
        super.m_6402_(level, pos, state, placer, stack);
        // Only a player placing the block advances the quest.
        if (placer instanceof ServerPlayer player) Quests.event(player, Quest.Event.PLACE_TERMINAL);
    }

    @Override
    public InteractionResult useWith(
            final ItemStack stack,
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final Player player,
            final InteractionHand hand,
            final BlockHitResult hit) {
        // Items other than the Program Disk fall through to default handling.
        if (stack.m_41720_() != TelretraContent.PROGRAM_DISK) return InteractionResult.PASS;
        // The client stops here with SUCCESS; the disk is only read or written on the server.
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
        // With no TerminalBlockEntity at the position, the click is still consumed, so the disk
        // does nothing elsewhere.
        return level.m_7702_(pos) instanceof TerminalBlockEntity terminal
                ? ProgramDisk.onTerminal(serverPlayer, terminal, stack)
                : InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult useEmpty(
            final BlockState state, final Level level, final BlockPos pos, final Player player, final BlockHitResult hit) {
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
        if (level.m_7702_(pos) instanceof TerminalBlockEntity terminal) {
            // With no block entity present, nothing opens, yet the click is still consumed below.
            opener.accept(serverPlayer, terminal);
        }
        return InteractionResult.CONSUME;
    }
}
