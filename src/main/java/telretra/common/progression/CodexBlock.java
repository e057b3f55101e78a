package telretra.common.progression;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import telretra.common.TelretraMod;
import telretra.compat.base.TelretraBlock;

/**
 * A block that opens the codex for the player who right-clicks it. The codex is a client screen
 * over the built-in pack, so the click is handled on the client.
 */
public final class CodexBlock extends TelretraBlock {

  /**
   * What a right click does on the client; installed by the client layer.
   *
   * <p>Until one is installed it only logs a warning.
   */
  private static Runnable clientOpener = () -> {
    TelretraMod.LOGGER.warn("No codex opener installed; the block does nothing");
  };

  public CodexBlock(final BlockBehaviour.Properties properties) {
    super(properties, CodexBlock::new);
  }

  /** Replaces what a right click does on the client. */
  public static void setClientOpener(final Runnable newOpener) {
    clientOpener = newOpener;
  }

  /**
   * A right click with an empty hand: on the client the opener runs and the
   * click counts as a success; on the server it is consumed.
   */
  @Override
  public InteractionResult useEmpty(
      final BlockState state,
      final Level level,
      final BlockPos pos,
      final Player player,
      final BlockHitResult hit
  ) {
    if (level.m_5776_()) {
      clientOpener.run();
      return InteractionResult.SUCCESS;
    }
    return InteractionResult.CONSUME;
  }
}
