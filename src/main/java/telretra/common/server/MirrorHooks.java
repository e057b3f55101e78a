package telretra.common.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import telretra.common.TelretraMod;
import telretra.common.automaton.ExecutionUnitFactory;
import telretra.common.automaton.MinerEntity;
import telretra.common.config.TelretraConfig;
import telretra.common.mirror.MirrorActivation;
import telretra.common.mirror.MirrorSync;
import telretra.common.mission.MissionSession;
import telretra.common.mission.MissionSessions;
import telretra.common.net.Payloads;
import telretra.common.net.ServerNet;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.content.compile.ProgramCompilation;
import telretra.lang.mirror.MirrorPaths;

/// Wires the disk mirror ([MirrorSync]) into the server lifecycle: starting, ticking and stopping it, and
/// reporting its file changes to the player a terminal works for. Whether it runs is [MirrorActivation#enabled].
public final class MirrorHooks {
	/// Message after a mirrored file change recompiles a program; the arguments are the path and the number of
	/// report entries.
	public static final String RELOADED_KEY = "ui.telretra.mirror.reloaded";

	private MirrorHooks() {
	}

	/// Starts the mirror when [#enabled] allows it.
	static void started(MinecraftServer server) {
		if (enabled(server)) {
			start(server, TelretraServer.UNITS);
		}
	}

	/// Stops the mirror at server shutdown.
	static void stopping(MinecraftServer server) {
		// Nothing happens when no mirror is running for this server.
		MirrorSync.of(server).ifPresent(MirrorSync::stop);
	}

	/// Ticks a running mirror, or stops it once the server no longer qualifies.
	static void tick(MinecraftServer server) {
		MirrorSync.of(server).ifPresent(sync -> {
			// Enabled is checked again every tick. Once it turns false, the running mirror is
			// stopped rather than just skipped.
			if (enabled(server)) {
				sync.tick(server.m_129921_());
			} else {
				sync.stop();
				TelretraMod.LOGGER.info("Disk mirror stopped: the world is no longer solo");
			}
		});
	}

	/// Whether the mirror runs for this server, decided by [MirrorActivation] from the server's state and the
	/// config switch.
	public static boolean enabled(MinecraftServer server) {
		return MirrorActivation.enabled(!server.m_6982_() && server.m_129792_(),
				server.m_6992_(),
				TelretraConfig.current().mirrorEnabled());
	}

	/// Where a world's mirror lives: `<game>/telretra/<world>`, with the world folder's name sanitized.
	public static Path root(MinecraftServer server) {
		// Normalizing before getFileName keeps a trailing "." segment from becoming the name. For
		// a root path getFileName is null, and String.valueOf turns that into "null" before
		// sanitizing.
		String world = String.valueOf(server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().getFileName());
		return TelretraServer.gameDir().resolve("telretra").resolve(MirrorPaths.sanitize(world));
	}

	/// Starts the mirror and logs its root, or logs why it stays off.
	private static void start(MinecraftServer server, ExecutionUnitFactory units) {
		// An IOException only leaves the mirror off and is logged. Server start goes on.
		try {
			MirrorSync sync = MirrorSync.start(server, root(server), listener(server, units));
			TelretraMod.LOGGER.info("Disk mirror at {}", sync.root());
		} catch (IOException e) {
			TelretraMod.LOGGER.warn("Disk mirror off: {}", e.getMessage());
		}
	}

	/// The player a terminal works for: its mission owner, else the owner of the miner bound to it, else the
	/// singleplayer owner. Empty when none of them is online.
	public static Optional<ServerPlayer> target(MinecraftServer server, TerminalBlockEntity terminal) {
		Optional<UUID> owner = MissionSessions.of(server).ownerOf(terminal)
				.map(MissionSession::owner);
		// Looking up the bound miner needs a ServerLevel, so a terminal without one falls through
		// to the singleplayer owner.
		if (owner.isEmpty() && terminal.m_58904_() instanceof ServerLevel level) {
			owner = terminal.boundMiner(level).flatMap(MinerEntity::owner);
		}
		if (owner.isEmpty()) {
			owner = Compat.singleplayerOwner(server);
		}
		// An owner found by id but not online maps to null, which Optional.map turns into an empty
		// result.
		return owner.map(id -> server.m_6846_().m_11259_(id));
	}

	/// Forwards the mirror's reports to the terminal's target player, if there is one.
	public static MirrorSync.Listener listener(MinecraftServer server, ExecutionUnitFactory units) {
		return new MirrorSync.Listener() {
			// Sends the new text to the player's editor, recompiles main.c and reports the result.
			@Override
			public void fileChanged(TerminalBlockEntity terminal, String path, String source) {
				MirrorHooks.target(server, terminal).ifPresent(player -> {
					ServerNet.send(player, new Payloads.FileChanged(terminal.m_58899_(), path, source));
					// Whichever mirrored file changed, main.c is what gets recompiled, and the
					// message reports how many report entries there are.
					ProgramCompilation.Report report = ServerNet.compile(player, terminal, "main.c", false, units);
					Compat.tell(player, Texts.translatable(RELOADED_KEY, path, report.entries().size()));
				});
			}

			@Override
			public void notify(TerminalBlockEntity terminal, Component message) {
				MirrorHooks.target(server, terminal).ifPresent(player -> Compat.tell(player, message));
			}
		};
	}

}
