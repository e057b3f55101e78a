package telretra.compat.base;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;

/** Entity hooks. Implemented by game classes. */
public interface EntityHooks {

  /** Defines synced data. */
  default void defineData(SyncedData data) {}

  /** Saves persistent data. */
  default void saveData(DataOut data) {}

  /** Loads persistent data. */
  default void loadData(DataIn data) {}

  /** Called when damaged. The result is returned to the game as is. */
  default boolean damaged(DamageSource source, float amount) {
    // Default false; the shell never calls the superclass damage handler, so override this to
    // react to damage at all.
    return false;
  }

  /** Called when interacted. Return result to prevent default behavior. */
  default InteractionResult interacted(Player player, InteractionHand hand) {
    // PASS lets the superclass handler run; any other value is returned unchanged.
    return InteractionResult.PASS;
  }
}
