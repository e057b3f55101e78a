package telretra.common.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

import telretra.common.TelretraMod;
import telretra.common.content.BuiltinContent;
import telretra.common.i18n.ComponentMessages;
import telretra.common.net.ServerNet;
import telretra.common.persistence.PlayerSlots;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.quest.Quests;
import telretra.compat.base.TelretraItem;
import telretra.compat.registry.ItemSettings;
import telretra.compat.registry.Registrar;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.content.model.Quest;
import telretra.content.model.Snippet;
import telretra.content.pack.ContentPack;

/// The Code Scroll: a loot item that teaches the player one snippet, picked at random among the snippets of the
/// built-in [pack][BuiltinContent] they have not learned yet. Which loot tables hold it is
/// {@linkplain ScrollLoot#chance data}.
///
/// The library is kept in [PlayerSlots#CODE_LIBRARY]. Each learning syncs the client copy, fires
/// [Quest.Event#LEARN_CODE] and the `library` advancements. A full or unreadable library consumes no scroll.
public final class CodeScrolls {
	/// Translation key of the tooltip line.
	public static final String TOOLTIP_KEY = "ui.telretra.snippet.tooltip";

	/// Message when a player learns a snippet; the argument is the snippet's title.
	public static final String LEARNED_KEY = "ui.telretra.snippet.learned";

	/// Message for a scroll read with nothing unlearned left to teach.
	public static final String ALL_KNOWN_KEY = "ui.telretra.snippet.all_known";

	/// Message for a scroll read while the library slot is unreadable.
	public static final String UNREADABLE_KEY = "ui.telretra.snippet.data_unreadable";

	/// The Code Scroll item, uncommon and stacking to 16.
	public static final Item ITEM =
			Registrar.item("code_scroll", properties -> new Scroll(properties.m_41497_(Rarity.UNCOMMON)), ItemSettings.stacking(16));

	private CodeScrolls() {
	}

	/// Adds a one-roll pool holding a scroll with the table's chance, if the table has one.
	public static void addLoot(String table, boolean vanilla, Consumer<LootPool.Builder> pools) {
		// The chance is null for a table that is not vanilla or not listed, and such a table gets
		// no pool at all.
		Float chance = ScrollLoot.chance(table, vanilla);
		if (chance != null) {
			// The pool has one roll, gated by the chance. With 0.4, about 4 of 10 chests of that
			// table hold one scroll, and 1.0 puts one in every chest.
			pools.accept(LootPool.m_79043_()
					.m_165133_(ConstantValue.m_165692_(1.0F))
					.m_79080_(LootItemRandomChanceCondition.m_81927_(chance))
					.m_79076_(LootItem.m_79579_(ITEM)));
		}
	}

	/// The player's learned snippet ids.
	public static List<String> learned(ServerPlayer player) {
		return PlayerSlots.CODE_LIBRARY.get(player);
	}

	/// Pushes the library to the client, on join and after each learning.
	static void sync(ServerPlayer player) {
		ServerNet.sendLibrarySync(player, learned(player));
	}

	/// Teaches a random unlearned snippet from the built-in pack and consumes the scroll outside creative.
	private static InteractionResult learn(ServerPlayer player, Level level, ItemStack scroll) {
		// This is checked first, so a library that cannot be written consumes no scroll, sends no
		// sync and fires no quest event.
		if (PlayerSlots.CODE_LIBRARY.readOnly(player)) {
			Compat.tell(player, Texts.translatable(UNREADABLE_KEY));
			return InteractionResult.FAIL;
		}
		Optional<ContentPack> pack = BuiltinContent.pack();
		if (pack.isEmpty()) {
			TelretraMod.LOGGER.warn("No built-in pack: a Code Scroll teaches nothing");
			return InteractionResult.FAIL;
		}
		List<String> library = learned(player);
		// Known ids go into a set for lookup, and the player's random source picks among the
		// snippets whose id is not in it.
		Optional<Snippet> taught = Snippet.pick(pack.get().snippets().values(),
				Set.copyOf(library),
				player.m_217043_()::m_188503_);
		if (taught.isEmpty()) {
			Compat.tell(player, Texts.translatable(ALL_KNOWN_KEY));
			// Even with nothing left to teach, the LEARN_CODE event still fires. The result is
			// FAIL and the scroll is kept.
			Quests.event(player, Quest.Event.LEARN_CODE);
			return InteractionResult.FAIL;
		}

		Snippet snippet = taught.get();
		// A fresh list gets the new id and is sorted by natural order, so the stored library does
		// not depend on learning order. It is then stored as an unmodifiable copy.
		List<String> updated = new ArrayList<>(library);
		updated.add(snippet.id().toString());
		updated.sort(null);
		PlayerSlots.CODE_LIBRARY.set(player, List.copyOf(updated));
		// The sync and the advancements run after the set, so both see the library that includes
		// the new snippet.
		sync(player);
		TelretraAdvancements.library(player, updated);
		if (!player.m_150110_().f_35937_) {
			scroll.m_41774_(1);
		}
		Compat.tell(player, Texts.translatable(LEARNED_KEY,
				ComponentMessages.forPlayer(player).literal(snippet.title(), Map.of())));
		level.m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5F, 1.5F);
		Quests.event(player, Quest.Event.LEARN_CODE);
		return InteractionResult.SUCCESS;
	}

	/// The Code Scroll item: using it on the server learns a snippet.
	private static final class Scroll extends TelretraItem {
		Scroll(Item.Properties properties) {
			super(properties);
		}

		@Override
		public InteractionResult useInHand(Level level, Player player, InteractionHand hand) {
			// Only the server instance teaches. The client returns SUCCESS without touching the
			// library.
			return player instanceof ServerPlayer serverPlayer
					? CodeScrolls.learn(serverPlayer, level, player.m_21120_(hand))
					: InteractionResult.SUCCESS;
		}

		@Override
		public void tooltip(ItemStack stack, Consumer<Component> out) {
			out.accept(Texts.translatable(TOOLTIP_KEY)
					.m_130938_(style -> style.m_131155_(false).m_131140_(ChatFormatting.GRAY)));
		}
	}
}
