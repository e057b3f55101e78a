/*
 * Routes the game's right-click and tooltip callbacks to ItemHooks. The result of useInHand is
 * mapped to a result holder around the stack in the used hand. Lines from the tooltip hook are
 * appended after the superclass's own lines.
 */
package telretra.compat.base;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Item shell. Extend to implement. */
public abstract class TelretraItem extends Item implements ItemHooks {

  /** Creates the item. */
  protected TelretraItem(Properties properties) {
    super(properties);
  }

  /** Handles right-click in hand. */
  @Override
  public final InteractionResultHolder<ItemStack> m_7203_(
      Level level, Player player, InteractionHand hand) {
    InteractionResult result = useInHand(level, player, hand);
    ItemStack stack = player.m_21120_(hand);
    // PASS defers fully to the superclass, FAIL and CONSUME each get their own holder, and every
    // other result, SUCCESS included, reaches m_19092_ with level.m_5776_() as its flag.
    if (result == InteractionResult.PASS) {
      return super.m_7203_(level, player, hand);
    }
    if (result == InteractionResult.FAIL) {
      return InteractionResultHolder.m_19100_(stack);
    }
    if (result == InteractionResult.CONSUME) {
      return InteractionResultHolder.m_19096_(stack);
    }
    return InteractionResultHolder.m_19092_(stack, level.m_5776_());
  }

  /** Adds tooltip lines. */
  @Override
  public final void m_7373_(
      ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
    super.m_7373_(stack, level, lines, flag);
    // Passing lines::add lets the hook append in order without reading or removing the existing
    // lines.
    tooltip(stack, lines::add);
  }
}
