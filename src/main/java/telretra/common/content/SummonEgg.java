/*
 * Handles using this item on a block: on the server it asks Compat for a new entity of the stored
 * type, places it next to the clicked face, adds it to the level and then shrinks the used stack.
 */
package telretra.common.content;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import telretra.compat.base.TelretraItem;
import telretra.compat.world.Compat;

/**
 * A spawn egg: summons its entity type in front of the clicked face, using up one egg unless the
 * player builds instantly.
 */
public final class SummonEgg extends TelretraItem {
	private final EntityType<?> type;

	public SummonEgg(EntityType<?> type, Item.Properties properties) {
		super(properties);
		this.type = type;
	}

	public EntityType<?> type() {
		return type;
	}

	@Override
	public InteractionResult m_6225_(UseOnContext context) {
		Level level = context.m_43725_();
		// On the client nothing is created; it returns SUCCESS straight away.
		if (!(level instanceof ServerLevel server)) {
			return InteractionResult.SUCCESS;
		}
		Entity entity = Compat.summon(type, server);
		if (entity == null) {
			return InteractionResult.FAIL;
		}
		BlockPos target = context.m_8083_().m_121945_(context.m_43719_());
		// Adding 0.5 to x and z centres the entity on the target block, so block x=3 gives 3.5; y
		// stays at the block's floor.
		entity.m_6034_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5);
		entity.m_146922_(context.m_7074_());
		server.m_7967_(entity);
		Player player = context.m_43723_();
		// With no player present, one egg is always consumed.
		if (player == null || !player.m_150110_().f_35937_) {
			context.m_43722_().m_41774_(1);
		}
		return InteractionResult.CONSUME;
	}
}
