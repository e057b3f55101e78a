package telretra.common.mission;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.arena.TelretraArena;
import telretra.common.automaton.LevelAutomata;
import telretra.common.config.TelretraConfig;
import telretra.common.content.LoadedContent;
import telretra.common.i18n.ComponentMessages;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.ProgressStore;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.Dialogue;
import telretra.content.model.Mission;
import telretra.content.progression.PlayerProgress;
import telretra.content.world.BlockPos;
import telretra.i18n.MessageKey;

/** Owns every mission currently running, one instance per server. */
public final class MissionSessions {
	/** Lang keys of the chat messages the mission flow sends. */
	public static final String UNKNOWN_KEY = "ui.telretra.mission.unknown";
	public static final String NO_ARENA_KEY = "ui.telretra.mission.no_arena";
	public static final String ALREADY_KEY = "ui.telretra.mission.already_running";
	public static final String NONE_KEY = "ui.telretra.mission.none";
	public static final String LIST_HEADER_KEY = "ui.telretra.mission.list.header";
	public static final String LIST_ENTRY_KEY = "ui.telretra.mission.list.entry";
	public static final String RESUMED_KEY = "ui.telretra.mission.resumed";
	public static final String INTERRUPTED_KEY = "ui.telretra.mission.interrupted";
	public static final String STORY_DISABLED_KEY = "ui.telretra.mission.story_disabled";

	public static final String SPEAKER_PREFIX = "dialogue.speaker.";

	/**
	 * One instance per server; shutdown removes it, so a later of() for the same server builds a
	 * fresh, empty one.
	 */
	private static final Map<MinecraftServer, MissionSessions> INSTANCES = new HashMap<>();

	private final MinecraftServer server;
	/**
	 * Sorted by owner UUID, so all(), tickLevel and ownerOf visit sessions in a stable order;
	 * ownerOf returns the lowest UUID when several sessions own the terminal.
	 */
	private final TreeMap<UUID, MissionSession> sessions = new TreeMap<>();
	/** Owners whose session record is cleared when they next log in. */
	private final Set<UUID> pendingClears = new HashSet<>();

	private MissionSessions(MinecraftServer server) {
		this.server = server;
	}

	public static MissionSessions of(MinecraftServer server) {
		return INSTANCES.computeIfAbsent(server, MissionSessions::new);
	}

	public static void shutdown(MinecraftServer server) {
		MissionSessions current = INSTANCES.remove(server);
		if (current != null) {
			// Sessions are suspended, not ended, and their stored records are not cleared, so a
			// later login can restore them.
			current.suspendAll();
		}
	}

	public Optional<MissionSession> of(ServerPlayer player) {
		return Optional.ofNullable(this.sessions.get(player.m_20148_()));
	}

	public List<MissionSession> all() {
		// A copy, so callers can end or add sessions while iterating it.
		return List.copyOf(this.sessions.values());
	}

	/** The session that owns the terminal, if any. */
	public Optional<MissionSession> ownerOf(TerminalBlockEntity terminal) {
		return this.sessions.values().stream().filter(session -> session.owns(terminal)).findFirst();
	}

	/** Starts the mission; the reason it refused is already said in chat. */
	public Optional<MissionSession> start(ServerPlayer player, ContentId id) {
		Optional<ServerLevel> arena = TelretraArena.level(this.server);
		if (arena.isEmpty()) {
			Compat.tell(player, Texts.translatable(NO_ARENA_KEY));
			return Optional.empty();
		}
		return start(player, id, arena.get());
	}

	/** {@link #start(ServerPlayer, ContentId)} into an already-known level. */
	public Optional<MissionSession> start(ServerPlayer player, ContentId id, ServerLevel level) {
		// Refused without a chat message.
		if (!player.m_6084_()) {
			return Optional.empty();
		}
		// Story missions can be switched off in the config.
		if (!TelretraConfig.current().storyEnabled()) {
			Compat.tell(player, Texts.translatable(STORY_DISABLED_KEY));
			return Optional.empty();
		}
		var content = LoadedContent.of(this.server);
		var messages = ComponentMessages.forPlayer(player);
		MissionSession current = this.sessions.get(player.m_20148_());
		if (current != null) {
			Compat.tell(player, Texts.translatable(ALREADY_KEY, title(messages, current.mission())));
			return Optional.empty();
		}
		// No mission starts from inside the arena.
		if (Levels.of(player).m_46472_().equals(TelretraArena.key())) {
			// Refused without a chat message as well.
			return Optional.empty();
		}
		Resolved resolved = resolve(id, player).orElse(null);
		if (resolved == null) {
			return Optional.empty();
		}
		MissionSession session;
		// A failure to build or place the session is reported as a missing arena, and nothing is
		// stored.
		try {
			session = new MissionSession(player, level, resolved.mission(), resolved.arena(),
				resolved.starter(), title(messages, resolved.mission()));
		} catch (IllegalStateException | IllegalArgumentException e) {
			TelretraMod.LOGGER.warn("Cannot place {} for {}: {}", id, player.m_20148_(), e.getMessage());
			Compat.tell(player, Texts.translatable(NO_ARENA_KEY));
			return Optional.empty();
		}
		// Stored only once construction has succeeded, so a failed start leaves neither a session
		// nor a record.
		this.sessions.put(player.m_20148_(), session);
		PlaytestLog.global().firstRun(LevelAutomata.tickOf(level), player.m_20148_(), id, "mission_opened", Map.of());
		// The session is recorded so an interrupted run can be restored on login.
		var store = ProgressStore.global();
		store.set(player, store.get(player).withSession(session.identity()));
		// The mission's intro dialogue, if any, is told in chat.
		content.dialogue(Dialogue.introOf(id)).ifPresent(dialogue -> chatIntro(player, messages, dialogue));
		return Optional.of(session);
	}

	private record Resolved(Mission mission, Arena arena, @Nullable Path starter) {}

	/** Resolves everything a session stands on; the refusal reason is told to {@code tell} when given. */
	private Optional<Resolved> resolve(ContentId id, @Nullable ServerPlayer tell) {
		var content = LoadedContent.of(this.server);
		Optional<Mission> mission = content.mission(id);
		if (mission.isEmpty()) {
			if (tell != null) {
				Compat.tell(tell, Texts.translatable(UNKNOWN_KEY, id.toString()));
			}
			return Optional.empty();
		}
		// The arena is the live variant's, for both start and restore.
		Optional<Arena> arena = content.arena(mission.get().arenaOf(MissionRun.liveVariant(mission.get())));
		if (arena.isEmpty()) {
			if (tell != null) {
				Compat.tell(tell, Texts.translatable(NO_ARENA_KEY));
			}
			return Optional.empty();
		}
		// The starter program's path is resolved against the content root of the pack holding the mission.
		String start = mission.get().bots().get(0).start();
		// The first pack that declares the mission wins; with no start program, or no pack
		// declaring it, the starter is null.
		Path starter = start == null ? null : content.packs().stream()
			.filter(pack -> pack.missions().containsKey(id))
			.findFirst()
			.map(pack -> pack.contentRoot(id.namespace()).resolve(start))
			.orElse(null);
		return Optional.of(new Resolved(mission.get(), arena.get(), starter));
	}

	private static void chatIntro(ServerPlayer player, ComponentMessages messages, Dialogue dialogue) {
		var speaker = new MessageKey(SPEAKER_PREFIX + dialogue.speaker().jsonName());
		for (MessageKey line : dialogue.lines()) {
			Compat.tell(player, messages.literal(speaker, Map.of("text", messages.text(line, Map.of()))));
		}
	}

	/**
	 * Ends the owner's session; its record is cleared now, or on the next login for an offline
	 * owner. False when the owner had no session.
	 */
	public boolean end(UUID owner, boolean teleportHome) {
		MissionSession session = this.sessions.remove(owner);
		if (session == null) {
			return false;
		}
		session.end(teleportHome);
		ServerPlayer player = this.server.m_6846_().m_11259_(owner);
		// Null means the owner is offline, so the clear waits for their next rejoin.
		if (player == null) {
			this.pendingClears.add(owner);
		} else {
			clearRecord(player);
		}
		return true;
	}

	/** Ends a session without clearing its record, as interrupted. */
	void abandon(UUID owner) {
		MissionSession session = this.sessions.remove(owner);
		if (session != null) {
			// The owner is sent home only while online and still in the session's level.
			ServerPlayer player = this.server.m_6846_().m_11259_(owner);
			// The record is left in place so the next login can restore the run.
			session.end(player != null && Levels.of(player).equals(session.level()), INTERRUPTED_KEY);
		}
	}

	/** Suspends every session and forgets them. */
	public void suspendAll() {
		for (MissionSession session : all()) {
			session.suspend();
		}
		this.sessions.clear();
	}

	/** Brings a player back to a running or interrupted mission. */
	public boolean rejoin(ServerPlayer player) {
		return rejoin(player, TelretraArena.level(this.server).orElse(null));
	}

	/**
	 * {@link #rejoin(ServerPlayer)} against an already-known arena level; without one, an
	 * interrupted session is not restored.
	 */
	public boolean rejoin(ServerPlayer player, @Nullable ServerLevel arenaLevel) {
		// A pending clear wins over both a live session and a stored record: the record is dropped
		// and nothing resumes.
		if (this.pendingClears.remove(player.m_20148_())) {
			clearRecord(player);
			return false;
		}
		MissionSession session = this.sessions.get(player.m_20148_());
		if (session != null) {
			// A session still in memory is resumed before any stored record is consulted.
			session.rejoin(player);
			return true;
		}
		// With story missions disabled, the interrupted record is dropped instead of restored.
		PlayerProgress.Session interrupted = ProgressStore.global().get(player).session();
		if (interrupted != null && !TelretraConfig.current().storyEnabled()) {
			clearRecord(player);
			Compat.tell(player, Texts.translatable(STORY_DISABLED_KEY));
			return false;
		}
		// Without an arena level no restore is tried, and the player is only told the run was
		// interrupted.
		MissionSession restored = interrupted == null || arenaLevel == null ? null
			: restore(player, interrupted, arenaLevel).orElse(null);
		if (restored != null) {
			this.sessions.put(player.m_20148_(), restored);
			return true;
		}
		// A record that could not be restored is kept, so each later login tries again.
		if (interrupted != null) {
			String title = LoadedContent.of(this.server).mission(interrupted.mission())
				.map(mission -> title(ComponentMessages.forPlayer(player), mission))
				.orElse(interrupted.mission().toString());
			Compat.tell(player, Texts.translatable(INTERRUPTED_KEY, title));
		}
		return false;
	}

	/** Rebuilds an interrupted session when its mission, arena and arena slot still resolve. */
	private Optional<MissionSession> restore(ServerPlayer player, PlayerProgress.Session record, ServerLevel level) {
		Resolved resolved = resolve(record.mission(), null).orElse(null);
		BlockPos at = record.origin();
		// The stored origin must fall inside an arena slot; its coordinates are converted to the
		// game's BlockPos for the lookup.
		OptionalInt slot = TelretraArena.slotIndex(new net.minecraft.core.BlockPos(at.x(), at.y(), at.z()));
		if (resolved == null || slot.isEmpty()) {
			return Optional.empty();
		}
		try {
			return Optional.of(MissionSession.restoring(player, level, resolved.mission(), resolved.arena(),
				resolved.starter(), title(ComponentMessages.forPlayer(player), resolved.mission()), slot.getAsInt()));
		} catch (IllegalStateException | IllegalArgumentException e) {
			TelretraMod.LOGGER.warn("Cannot restore {} for {} in slot {}: {}", record.mission(), player.m_20148_(), slot.getAsInt(), e.getMessage());
			return Optional.empty();
		}
	}

	private static void clearRecord(ServerPlayer player) {
		var store = ProgressStore.global();
		store.set(player, store.get(player).withSession(null));
	}

	/** Reconciles the crops of every session in {@code level}. */
	public void reconcile(ServerLevel level) {
		for (MissionSession session : all()) {
			// Only sessions placed in this level are reconciled; the others wait for their own
			// level's call.
			if (session.level().equals(level)) {
				session.reconcileCrops();
			}
		}
	}

	/** Ticks every session in {@code level}. */
	public void tickLevel(ServerLevel level) {
		for (MissionSession session : all()) {
			if (session.level().equals(level)) {
				session.tick();
			}
		}
	}

	/** Reveals the next hint of the player's mission, or says there is no mission. */
	public void hint(ServerPlayer player) {
		of(player).ifPresentOrElse(MissionSession::revealHint, () -> Compat.tell(player, Texts.translatable(NONE_KEY)));
	}

	public void list(ServerPlayer player) {
		var content = LoadedContent.of(this.server);
		var messages = ComponentMessages.forPlayer(player);
		Compat.tell(player, Texts.translatable(LIST_HEADER_KEY));
		for (ContentId id : content.missionIds()) {
			// An id whose mission no longer resolves is listed with an empty title.
			String title = content.mission(id).map(mission -> title(messages, mission)).orElse("");
			Compat.tell(player, Texts.translatable(LIST_ENTRY_KEY, id.toString(), title));
		}
	}

	private static String title(ComponentMessages messages, Mission mission) {
		return messages.text(mission.title(), Map.of());
	}
}
