package telretra.common.progression;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import telretra.common.TelretraMod;
import telretra.compat.base.TelretraBlock;

/**
 * A block that opens the mission board for the player who right-clicks it.
 */
public final class MissionBoardBlock extends TelretraBlock {

  /**
   * What a right click does on the server, given the player and the board's position; installed
   * from outside.
   *
   * <p>Until one is installed it only logs a warning.
   */
  private static BiConsumer<ServerPlayer, BlockPos> opener = (player, pos) -> {
    TelretraMod.LOGGER.warn("No mission board opener installed; the block at {} does nothing", pos);
  };

  public MissionBoardBlock(final BlockBehaviour.Properties properties) {
    super(properties, MissionBoardBlock::new);
  }

  /** Replaces what a right click does. */
  public static void setOpener(final BiConsumer<ServerPlayer, BlockPos> newOpener) {
    opener = newOpener;
  }

  /**
   * A right click with an empty hand: on the server the opener runs and the
   * click is consumed; on the client it counts as a success.
   */
  @Override
  public InteractionResult useEmpty(
      final BlockState state,
      final Level level,
      final BlockPos pos,
      final Player player,
      final BlockHitResult hit
  ) {
    if (player instanceof ServerPlayer server) {
      opener.accept(server, pos);
      return InteractionResult.CONSUME;
    }
    return InteractionResult.SUCCESS;
  }
}
