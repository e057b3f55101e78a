package telretra.common.progression;

import java.util.function.Consumer;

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
 * A block that opens the skill tree for the player who right-clicks it.
 */
public final class SkillTreeBlock extends TelretraBlock {

  /**
   * What a right click does on the server; installed from outside.
   *
   * <p>Until one is installed it only logs a warning.
   */
  private static Consumer<ServerPlayer> opener = player -> {
    TelretraMod.LOGGER.warn("No skill tree opener installed; the block does nothing");
  };

  public SkillTreeBlock(final BlockBehaviour.Properties properties) {
    super(properties, SkillTreeBlock::new);
  }

  /** Replaces what a right click does. */
  public static void setOpener(final Consumer<ServerPlayer> newOpener) {
    // The field is static, so this changes every skill tree block at once, including ones already
    // placed. The opener must not be null, since useEmpty calls it unchecked.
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
    // The opener runs only on the server side; the client returns success without running it.
    if (player instanceof ServerPlayer server) {
      opener.accept(server);
      return InteractionResult.CONSUME;
    }
    return InteractionResult.SUCCESS;
  }
}
