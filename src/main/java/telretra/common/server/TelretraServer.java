package telretra.common.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.LevelResource;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.arena.ArenaSlots;
import telretra.common.arena.TelretraArena;
import telretra.common.automaton.ExecutionUnitFactory;
import telretra.common.automaton.LevelAutomata;
import telretra.common.automaton.LevelPlayerSession;
import telretra.common.automaton.MinerEntity;
import telretra.common.config.TelretraConfig;
import telretra.common.content.BuiltinContent;
import telretra.common.content.LoadedContent;
import telretra.common.mission.MissionSession;
import telretra.common.mission.MissionSessions;
import telretra.common.net.Payloads;
import telretra.common.net.ServerNet;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.MissionBoardBlock;
import telretra.common.progression.ProgressStore;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.progression.SkillTreeBlock;
import telretra.common.quest.QuestStore;
import telretra.common.quest.Quests;
import telretra.common.terminal.TerminalBlock;
import telretra.common.workshop.FirstJoin;
import telretra.compat.locale.ClientLocale;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;

/// The server-side entry points of Telretra: boot wiring, the creative tab contents, config and content loading,
/// the server and level ticks, and the join and leave handlers.
public final class TelretraServer {
	/// The execution-unit factory the whole server runs programs with.
	public static final ExecutionUnitFactory UNITS = ExecutionUnitFactory.vm();

	/// Id of the built-in pack.
	public static final ResourceLocation CORE_PACK = TelretraMod.id("telretra-core");

	/// Path of the built-in pack.
	public static final String CORE_PACK_PATH = "resourcepacks/telretra-core";

	/// Set by [#initialize]; the config file itself is read in `starting`.
	private static Path configDir = Path.of("config");
	/**
	 * Both paths stay relative to the working directory until initialize replaces them.
	 */
	private static Path gameDir = Path.of(".");

	private TelretraServer() {
	}

	/// Boots the mod and wires the server side: stores the directories, hands [#UNITS] to [ServerNet] and
	/// installs the openers.
	public static void initialize(Path config, Path game) {
		TelretraMod.initialize();
		configDir = config;
		gameDir = game;
		// The units are handed to ServerNet before the openers are installed, because the openers
		// call into ServerNet.
		ServerNet.setUnits(TelretraServer.UNITS);
		installOpeners();
	}

	/// The game directory the mirror resolves against.
	static Path gameDir() {
		return gameDir;
	}

	/// Plugs [ServerNet] into the callbacks the common types use to open screens and send reports.
	public static void installOpeners() {
		TerminalBlock.setOpener((player, terminal) -> ServerNet.openEditor(player, terminal, "main.c"));
		MinerEntity.setOpener(ServerNet::openEditor);
		MissionSession.setReporter((player, report) -> ServerNet.send(player, new Payloads.MissionReport(report)));
		SkillTreeBlock.setOpener(ServerNet::openSkillTree);
		MissionBoardBlock.setOpener((player, origin) -> ServerNet.openBoard(player));
		LevelPlayerSession.setConsoleSink((player, line) -> ServerNet.sendConsole(player, line.text(), line.stderr()));
		MinerEntity.setBlackBoxSender(ServerNet::sendBlackBox);
	}

	/// Adds every Telretra item to the creative tab.
	public static void fillCreativeTab(Consumer<ItemLike> out) {
		out.accept(TelretraContent.TERMINAL_ITEM);
		out.accept(TelretraContent.PROGRAM_DISK);
		out.accept(TelretraContent.MINER_EGG);
		out.accept(TelretraContent.BUILDER_EGG);
		out.accept(TelretraContent.FARMER_EGG);
		out.accept(TelretraContent.MINER_ITEM);
		out.accept(TelretraContent.BUILDER_ITEM);
		out.accept(TelretraContent.FARMER_ITEM);
		out.accept(TelretraContent.BUILDER_MODULE);
		out.accept(TelretraContent.FARMER_MODULE);
		TelretraContent.UPGRADES.forEach(out);
		out.accept(TelretraContent.SKILL_TREE_ITEM);
		out.accept(TelretraContent.MISSION_BOARD_ITEM);
		out.accept(TelretraContent.CODEX_ITEM);
		out.accept(TelretraContent.WORKSHOP_BEACON_ITEM);
		out.accept(TelretraContent.SCREEN_ITEM);
		out.accept(TelretraContent.CONSTRUCTION_BEACON_ITEM);
		out.accept(CodeScrolls.ITEM);
	}


	/// Loads the config, then the content.
	public static void starting(MinecraftServer server) {
		// The config is installed before content loads, so content loading runs under the current
		// config.
		loadConfig();
		reloadContent(server);
	}

	/// Reads `telretra-server.properties` from the config directory, installs it and starts the playtest log when
	/// one is configured.
	public static TelretraConfig loadConfig() {
		TelretraConfig config = TelretraConfig.load(configDir.resolve("telretra-server.properties"));
		TelretraConfig.install(config);
		// An empty path means no playtest log. Any other path resolves against the game directory.
		if (!config.playtestLogPath().isEmpty()) {
			PlaytestLog.start(gameDir.resolve(config.playtestLogPath()), config.playtestLogMaxBytes());
		}
		return config;
	}

	/// Reloads the content from the built-in pack and the world's datapacks.
	public static LoadedContent reloadContent(MinecraftServer server) {
		return LoadedContent.reload(server, contentRoots(BuiltinContent.root(), server.m_129843_(LevelResource.f_78180_)));
	}

	/// The content roots: the built-in pack, which must exist, then the world's pack roots.
	static List<Path> contentRoots(Optional<Path> core, Path datapackDir) {
		List<Path> roots = new ArrayList<>();
		// A missing built-in pack throws IllegalStateException and aborts the reload. The built-in
		// pack is always the first root, ahead of every world pack root.
		roots.add(core.orElseThrow(() -> new IllegalStateException("The built-in pack " + CORE_PACK_PATH + " is missing")));
		roots.addAll(LoadedContent.worldPackRoots(datapackDir));
		return roots;
	}

	/// Starts the disk mirror.
	public static void started(MinecraftServer server) {
		MirrorHooks.started(server);
	}

	/// Ticks the mirror, then ends the automata's server tick.
	public static void tickServer(MinecraftServer server) {
		// The mirror ticks before the automata end their server tick.
		MirrorHooks.tick(server);
		LevelAutomata.endServerTick(server);
	}

	/// Reconciles the mission sessions with the level, ticks the level's automata, then the sessions.
	public static void tickLevel(ServerLevel level) {
		MissionSessions sessions = MissionSessions.of(level.m_7654_());
		// Sessions are reconciled with the level before the automata tick, and sessions tick last,
		// after the automata have run.
		sessions.reconcile(level);
		LevelAutomata.of(level, UNITS).tick();
		sessions.tickLevel(level);
	}

	/// Stops the mirror, the mission sessions and the arena slots.
	public static void stopping(MinecraftServer server) {
		// The mirror is stopped first, then the mission sessions, then the arena slots. Automata
		// and content are released later, in stopped.
		MirrorHooks.stopping(server);
		MissionSessions.shutdown(server);
		ArenaSlots.shutdown(server);
	}

	/// Shuts down the automata and the playtest log and forgets the server's loaded content.
	public static void stopped(MinecraftServer server) {
		LevelAutomata.shutdown(server);
		PlaytestLog.stop();
		LoadedContent.forget(server);
	}

	/// Join handler: syncs the library and progress, rejoins a mission, restores quests, grants advancements and
	/// runs the first-join setup.
	public static void joined(ServerPlayer player, MinecraftServer server) {
		// The library sync comes first, before any mission rejoin or arena move.
		CodeScrolls.sync(player);
		onJoin(player, server);
		ServerNet.sendProgress(player, ProgressStore.global().get(player));
		QuestStore.global().joined(player);
		// The method reference binds LoadedContent.of(server) now, at join, not when a mission is
		// looked up.
		TelretraAdvancements.joined(player, CodeScrolls.learned(player),
				LoadedContent.of(server)::mission);
		FirstJoin.onJoin(player, server);
	}

	/// Disconnect handler: marks the editor closed, then cleans up as [#onDisconnect].
	public static void left(ServerPlayer player, MinecraftServer server) {
		// The editor is marked closed before the per-connection state is dropped.
		LevelPlayerSession.setEditorOpen(player.m_20148_(), false);
		onDisconnect(player, server);
	}

	/// Forgets the player's per-connection state; the console session is cleared only when no mission is running.
	public static void onDisconnect(ServerPlayer player, MinecraftServer server) {
		ServerNet.forgetHub(player.m_20148_());
		Quests.forget(player.m_20148_());
		ClientLocale.left(player);

		// While the player still has a mission session, the console session is kept.
		if (MissionSessions.of(server).of(player).isEmpty()) {
			LevelPlayerSession.clear(player.m_20148_());
		}
	}

	/// Rejoins a running mission, or sends a player left in the arena without one to spawn.
	public static void onJoin(ServerPlayer player, MinecraftServer server) {
		// A successful rejoin skips the arena check, so the player stays where the mission put
		// them.
		if (MissionSessions.of(server).rejoin(player)) {
			return;
		}
		leaveArenaWithoutSession(player, server);
	}

	/// Sends a player standing in the arena without a mission session to spawn.
	static void leaveArenaWithoutSession(ServerPlayer player, MinecraftServer server) {
		// Only a player in the arena dimension who has no session is moved. Others stay put.
		if (Levels.of(player).m_46472_().equals(TelretraArena.key()) && MissionSessions.of(server).of(player).isEmpty()) {
			Compat.sendToSpawn(player, server.m_129783_());
		}
	}
}
