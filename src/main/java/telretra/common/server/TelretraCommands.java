package telretra.common.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import telretra.common.automaton.MinerEntity;
import telretra.common.debug.BlackBoxData;
import telretra.common.mission.MissionSession;
import telretra.common.mission.MissionSessions;
import telretra.common.net.ServerNet;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.ContentId;

/// The `/telretra` command tree:
///
/// ```
/// /telretra missions        - list the missions
/// /telretra start <id>      - start a mission by id
/// /telretra stop            - end your mission
/// /telretra reset           - reset your mission
/// /telretra hint            - show a hint for your mission
/// /telretra box <miner_id>  - open a miner's last black box in the editor
/// ```
///
/// `box` reads the black box (see [BlackBoxData]) only for a player who may control the miner.
public final class TelretraCommands {
	private TelretraCommands() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.m_82127_("telretra")
				.then(Commands.m_82127_("missions").executes(context -> {
					ServerPlayer player = context.getSource().m_81375_();
					sessions(player).list(player);
					return 1;
				}))
				.then(Commands.m_82127_("start").then(Commands.m_82129_("id", StringArgumentType.greedyString()).executes(context -> {
					ServerPlayer player = context.getSource().m_81375_();
					return start(player, StringArgumentType.getString(context, "id"));
				})))
				.then(Commands.m_82127_("stop").executes(context -> {
					ServerPlayer player = context.getSource().m_81375_();
					// end returns false when the player has no session, which gives the "none"
					// message and result 0.
					return sessions(player).end(player.m_20148_(), true)
							? 1 : none(player);
				}))
				.then(Commands.m_82127_("reset").executes(context -> {
					ServerPlayer player = context.getSource().m_81375_();
					MissionSession session = sessions(player).of(player).orElse(null);
					if (session == null) {
						return none(player);
					}
					session.reset();
					return 1;
				}))
				.then(Commands.m_82127_("hint").executes(context -> {
					ServerPlayer player = context.getSource().m_81375_();
					sessions(player).hint(player);
					return 1;
				}))
				.then(Commands.m_82127_("box").then(Commands.m_82129_("miner", IntegerArgumentType.integer()).executes(context -> {
					CommandSourceStack source = context.getSource();
					return box(source.m_81377_(), source.m_81375_(), IntegerArgumentType.getInteger(context, "miner"));
				}))));
	}

	/// Finds a miner by entity id in any loaded level and, if the player may control it and it has a black box,
	/// opens its editor and sends the box there.
	private static int box(MinecraftServer server, ServerPlayer player, int miner) {
		MinerEntity found = null;
		// The loop has no break. If several levels hold a MinerEntity with this id, the last level
		// iterated wins.
		for (ServerLevel level : server.m_129785_()) {
			if (level.m_6815_(miner) instanceof MinerEntity candidate) {
				found = candidate;
			}
		}
		if (found == null) {
			Compat.tell(player, Texts.translatable("ui.telretra.terminal.no_miner"));
			return 0;
		}
		// Control is checked before the box is read, so a player who may not control the miner
		// never receives it.
		if (!found.canControl(player.m_20148_())) {
			Compat.tell(player, Texts.translatable("ui.telretra.terminal.not_owner"));
			return 0;
		}
		BlackBoxData box = found.lastBox().orElse(null);
		if (box == null) {
			Compat.tell(player, Texts.translatable("ui.telretra.terminal.no_box"));
			return 0;
		}
		// The box is sent only into an open editor. If opening fails, the result is 0 and no
		// message is given here.
		if (!ServerNet.openEditor(player, found)) {
			return 0;
		}
		ServerNet.sendBlackBox(player, box);
		return 1;
	}

	private static int start(ServerPlayer player, String raw) {
		ContentId id;
		try {
			id = ContentId.parse(raw.strip());
		} catch (IllegalArgumentException e) {
			// The message shows the raw input, before stripping.
			Compat.tell(player, Texts.translatable("ui.telretra.mission.unknown", raw));
			return 0;
		}
		return sessions(player).start(player, id).isPresent() ? 1 : 0;
	}

	/**
	 * Returns 0, so the command counts as failed.
	 */
	private static int none(ServerPlayer player) {
		Compat.tell(player, Texts.translatable("ui.telretra.mission.none"));
		return 0;
	}

	private static MissionSessions sessions(ServerPlayer player) {
		return MissionSessions.of(Levels.of(player).m_7654_());
	}
}
