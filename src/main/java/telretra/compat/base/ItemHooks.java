package telretra.compat.base;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Item hooks. Implemented by game classes. */
public interface ItemHooks {

  /** Called when right-clicked in hand. */
  default InteractionResult useInHand(Level level, Player player, InteractionHand hand) {
    // PASS defers to the superclass; every other value is mapped to a result holder for the held
    // stack.
    return InteractionResult.PASS;
  }

  /** Called to add tooltip lines. */
  default void tooltip(ItemStack stack, Consumer<Component> lines) {}
}
