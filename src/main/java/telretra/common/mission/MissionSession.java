package telretra.common.mission;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.arena.ArenaBuilder;
import telretra.common.arena.ArenaSlots;
import telretra.common.arena.ArenaView;
import telretra.common.automaton.ExecutionUnitFactory;
import telretra.common.automaton.LevelAutomata;
import telretra.common.automaton.LevelPlayerSession;
import telretra.common.automaton.LevelWorldAccess;
import telretra.common.automaton.MinerEntity;
import telretra.common.content.LoadedContent;
import telretra.common.i18n.ComponentMessages;
import telretra.common.persistence.RunData;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.ProgressStore;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.terminal.EditorProfiles;
import telretra.common.terminal.ProgramCompiler;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.ContentId;
import telretra.content.compile.ProgramCompilation;
import telretra.content.exec.ProgramLoader;
import telretra.content.exec.VmExecutionUnit;
import telretra.content.exec.VmSeeds;
import telretra.content.model.Arena;
import telretra.content.model.ContentReference;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.objective.MissionReport;
import telretra.content.objective.ObjectiveDisplay;
import telretra.content.objective.RunStatistics;
import telretra.content.objective.TargetResolver;
import telretra.content.pack.ProfileConverter;
import telretra.content.progression.CodexAutoOpen;
import telretra.content.progression.HintPolicy;
import telretra.content.progression.PlayerProgress;
import telretra.content.progression.ProgressionService;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.runtime.SchedulerConfig;
import telretra.content.runtime.TickReport;
import telretra.content.sim.MissionRunner;
import telretra.content.sim.RecordingPlayerSession;
import telretra.content.world.Region;
import telretra.content.world.WorldCommand;
import telretra.content.world.WorldSnapshot;
import telretra.i18n.TelretraLocale;
import telretra.lang.profile.LanguageProfile;

/** One live Mission: a Miner on a built Arena slot, the terminal linked to it and the runs
 *  observed from the level Tick Loop.
 *
 *  <p>A finished run is reported once; while the owner is offline the verdict is held until
 *  {@link #rejoin}. {@link #end} closes the session and frees the slot; {@link #suspend} stamps a
 *  running run onto the Miner for the save, and a restored session re-attaches to that Miner. */
public final class MissionSession {
	/** Chat keys. */
	public static final String STARTED_KEY = "ui.telretra.mission.started";
	public static final String MARKERS_KEY = "ui.telretra.mission.markers";
	public static final String MARKER_KEY_PREFIX = "ui.telretra.mission.marker."; // + kind
	public static final String VIOLATION_KEY = "ui.telretra.mission.violation";
	public static final String PROTECTED_KEY = "ui.telretra.mission.protected";
	public static final String AREA_KEY = "ui.telretra.mission.area";
	public static final String SUCCESS_KEY = "ui.telretra.mission.report.success";
	public static final String FAILURE_KEY = "ui.telretra.mission.report.failure";
	public static final String MAX_TICKS_KEY = "ui.telretra.mission.report.max_ticks";
	public static final String SAFETY_KEY = "ui.telretra.mission.report.safety";
	public static final String SAFETY_PLACE_KEY = "ui.telretra.mission.report.safety_place";
	public static final String STAR_EARNED_KEY = "ui.telretra.mission.star.earned";
	public static final String STAR_MISSED_KEY = "ui.telretra.mission.star.missed";
	public static final String STATS_KEY = "ui.telretra.mission.stats";
	public static final String HIDDEN_FAILED_KEY = "ui.telretra.mission.report.hidden_failed";
	public static final String ENDED_KEY = "ui.telretra.mission.ended";
	public static final String HINT_REVEAL_KEY = "ui.telretra.hint.reveal";
	public static final String HINT_USED_KEY = "ui.telretra.hint.used";
	public static final String HINT_NONE_KEY = "ui.telretra.hint.none";
	public static final String HINT_OFFER_KEY = "ui.telretra.hint.offer";
	/** Clickable: the offer after a failed attempt. */
	public static final String HINT_COMMAND = "/telretra hint";

	public enum State { PLACED, COMPILED, RUNNING, FINISHED }

	/** Reports leave the server through one installable hook; the default only logs. */
	private static BiConsumer<ServerPlayer, ReportData> reporter =
		(player, data) -> TelretraMod.LOGGER.warn("No report screen installed for {}", data.head().missionId());

	/** Where the player is sent back to when the session ends. */
	private record Home(ResourceKey<Level> dimension, Vec3 position, float yaw, float pitch) {}

	private final MinecraftServer server;
	private final UUID owner;
	private final Mission mission;
	private final Arena arena;
	private final Mission.Bot bot;
	private final @Nullable Path starter;
	private final ServerLevel level;
	private final BlockPos origin;     // the slot origin
	private final BlockPos terminalPos;
	private final Region area;
	/** The arena interior, stamped into the Miner data. */
	private final Region arenaBounds;
	private final ArenaView view;
	private final TargetResolver targets;
	private final ObjectiveMarkers markers;
	private final String profileId;
	private final LanguageProfile profile;
	private final AutomatonModel model;
	private final ExecutionUnitFactory units;
	private final Home home;
	private final String title;

	private State state = State.PLACED;
	private boolean built;     // arena blocks and the miner exist in the level
	private boolean restoring; // slot resolved during a server startup, the miner arrives later
	private boolean pristine;  // the Miner equals its pristine snapshot for the next run
	private int runs;
	private @Nullable MinerEntity miner;
	private long startTick;
	private int sourceLines;
	private Set<String> usedFeatures = Set.of();
	private @Nullable MissionRun run;
	private @Nullable MissionReport last;
	/** A verdict waiting for its offline owner. */
	private MissionRun.@Nullable Outcome pending;
	/** The headless replay of the hidden variants, off the Tick Loop (see {@link HiddenReplay}). */
	private @Nullable HiddenReplay pendingReplay;
	/** The fault code of the last finished run, for the codex auto-open (see {@code CodexAutoOpen}). */
	private @Nullable String lastFault;
	/** The owner is to be teleported to the pad as soon as he is online. */
	private boolean padPending;
	private final StaticCrops crops = new StaticCrops();
	private boolean reported; // the first evaluated run already logged its playtest facts
	/** The codex entry to open with the current report. */
	private @Nullable String codex;

	public static void setReporter(BiConsumer<ServerPlayer, ReportData> reporter) {
		MissionSession.reporter = reporter;
	}

	/** Fresh placement in a newly acquired slot, remembering where you stand now. */
	MissionSession(ServerPlayer player, ServerLevel level, Mission mission, Arena arena,
	               @Nullable Path starter, String title) {
		this(player, level, mission, arena, starter, title, OptionalInt.empty(),
			new Home(Levels.of(player).m_46472_(), player.m_20182_(), player.m_146908_(), player.m_146909_()));
	}

	/** Resolved at server startup: blocks come back from the level save, the miner is matched
	 *  by its owner claim instead of spawned, the home is the overworld spawn. */
	static MissionSession restoring(ServerPlayer player, ServerLevel level, Mission mission, Arena arena,
	                                @Nullable Path starter, String title, int slot) {
		ServerLevel overworld = Objects.requireNonNull(level.m_7654_()).m_129783_();
		Home spawnHome = new Home(Level.f_46428_, Compat.spawnAt(player, overworld),
			Compat.spawnYaw(overworld), 0F);
		var session = new MissionSession(player, level, mission, arena, starter, title,
			OptionalInt.of(slot), spawnHome);
		// Makes tick() call attach() instead of place().
		session.restoring = true;
		return session;
	}

	private MissionSession(ServerPlayer player, ServerLevel level, Mission mission, Arena arena,
	                       @Nullable Path starter, String title, OptionalInt slot, Home home) {
		this.server = level.m_7654_();
		this.owner = player.m_20148_();
		this.mission = mission;
		this.arena = arena;
		// Only the first bot of the mission is driven by a session.
		this.bot = mission.bots().get(0);
		this.starter = starter;
		this.level = level;
		this.profileId = ProfileConverter.runtimeId(mission.languageProfile());
		this.profile = EditorProfiles.forModel(EditorProfiles.byId(profileId), modelId());
		this.model = MissionRunner.modelOf(bot, LoadedContent.of(server).automata());
		this.units = ExecutionUnitFactory.vm(profile, mission.id());
		this.home = home;
		this.title = title;

		var terminal = ArenaBuilder.terminalPosition(arena);
		var slots = ArenaSlots.of(level);
		// A restore reclaims its recorded slot. A fresh placement takes any free one.
		this.origin = (slot.isPresent()
			? slots.acquire(owner, arena, slot.getAsInt())
			: slots.acquire(owner, arena)).origin();
		this.terminalPos = ArenaBuilder.toLevel(origin, terminal);
		var at = new telretra.content.world.BlockPos(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
		this.area = ArenaBuilder.footprint(arena).translate(at);
		this.arenaBounds = arena.bounds().translate(at);
		this.view = ArenaView.of(new LevelWorldAccess(level), origin, arena);
		this.targets = TargetResolver.fromPack(LoadedContent.of(server).targets());
		this.markers = new ObjectiveMarkers(level, view,
			ArenaBuilder.box(origin, ArenaBuilder.footprint(arena)));
	}

	public Region area() { return area; }
	public State state() { return state; }
	public Mission mission() { return mission; }
	public UUID owner() { return owner; }
	public BlockPos origin() { return origin; }
	public ServerLevel level() { return level; }
	public int runs() { return runs; }
	public Optional<MissionReport> lastReport() { return Optional.ofNullable(last); }
	public String modelId() { return bot.type().toString(); }
	public ExecutionUnitFactory units() { return units; }
	public Optional<MinerEntity> miner() {
		// A Miner removed from the level counts as absent.
		return Optional.ofNullable(miner).filter(m -> !m.m_213877_());
	}
	public boolean owns(TerminalBlockEntity terminal) {
		return owns(terminal.m_58904_(), terminal.m_58899_());
	}
	public boolean owns(@Nullable Level level, BlockPos pos) {
		return this.level.equals(level) && pos.equals(terminalPos);
	}

	/** Called once per Compile of the session terminal. */
	public void onCompiled(ProgramCompilation.Report report) {
		sourceLines = report.sourceLines();
		usedFeatures = report.usedFeatures();
		// A successful compile during a run does not demote RUNNING.
		if (report.success() && state != State.RUNNING) state = State.COMPILED;
		var posted = player();
		if (!report.success() && posted != null) { // seriously tried = played
			var store = ProgressStore.global();
			store.set(posted, ProgressionService.attempted(store.get(posted), mission.id()));
		}
		PlaytestLog.global().compiled(levelTick(), owner, mission.id(), report.success(),
			report.entries().stream().map(ProgramCompilation.Entry::code).toList());
	}

	/** The reset decision before a run: with reset-on-retry the arena is reset first,
	 *  unless it is still pristine. */
	public void beforeRun() {
		// pristine is set by place() and reset() and cleared by onRunStarted(), so back-to-back
		// resets are skipped.
		if (!pristine && mission.arena().resetOnRetry()) reset();
	}

	public void onRunStarted() {
		// This also cancels a pending replay of the previous run.
		interrupt(); // a new run replaces the current one, without a report
		run = new MissionRun(mission, arena, targets, sourceLines, usedFeatures);
		startTick = automata().scheduler().tick();
		runs++;
		last = null;
		codex = null;
		pristine = false; // the run dirties the arena
		state = State.RUNNING;
		LevelPlayerSession.clear(owner);
		LevelPlayerSession.preload(owner, MissionRun.liveVariant(mission).stdin());
		PlaytestLog.global().runStarted(startTick, owner, mission.id(), sourceLines);
	}

	/** The run was stopped: a running run with an evaluated tick is reported as still running. */
	public void onStopped() {
		// Read before interrupt(), which turns RUNNING into COMPILED.
		boolean running = state == State.RUNNING;
		interrupt();
		var player = player();
		if (running && last != null && player != null) {
			reporter.accept(player, reportData(ReportData.Verdict.RUNNING));
		}
	}

	/** Leave the running state, with a stop in the playtest log. */
	private void interrupt() {
		// A replay still in flight belongs to the run being left. Cancelling it and clearing the
		// field means its result is never polled, so it can never finish a later run.
		if (pendingReplay != null) { pendingReplay.cancel(); pendingReplay = null; }
		if (state == State.RUNNING) {
			state = State.COMPILED;
			PlaytestLog.global().stopped(levelTick(), owner, mission.id());
		}
	}

	/** Restore the arena from the mission definition: blocks and Miner come back to the pristine
	 *  state. Abandons the current run without a report and relinks the terminal. */
	public void reset() {
		var player = player();
		// Rebuilding needs the online owner, so an offline owner leaves the arena as it is.
		if (!built || player == null) return;
		var spawned = ArenaBuilder.reset(level, origin, arena, bot, player);
		crops.capture(level, area);
		spawned.setModel(model);
		spawned.claim(owner, area); // the farming area follows the rebuilt arena
		spawned.setArenaBounds(arenaBounds);
		miner = spawned;
		markers.clear(); // new Miner, new locator bars
		refreshMarkers();
		terminal().ifPresent(terminal -> {
			terminal.setProfile(profileId);
			terminal.link(spawned.uuid());
		});
		run = null;
		last = null; // the next run starts from the untouched pristine state
		pristine = true;
		// run is already null here, so interrupt() only leaves RUNNING and logs the stop.
		interrupt();
	}

	/** The farmed-layer reconciliation (see {@link StaticCrops}). */
	void reconcileCrops() { crops.reconcile(level); }

	/** The observation heart: builds the arena first, then watches Regions and limits while a run
	 *  is running. Called once per Tick-Loop tick by {@link MissionSessions}. */
	public void tick() {
		if (!built) {
			if (restoring) attach();
			else place();
			return;
		}
		crops.recordWrites(level, area); // player growth of the slot joins the farmed layer
		crops.reconcile(level);
		// The teleport waits until the owner is online.
		if (padPending) {
			var joined = player();
			if (joined != null) { padPending = false; teleportToPad(joined); }
		}
		refreshMarkers();
		var current = run;
		var bot = miner;
		if (state != State.RUNNING || current == null || bot == null) return;
		var automata = automata();
		var automaton = automata.automatonOf(bot);
		// A run waiting on the replay worker: it resolves off the hot path, then finishes here.
		var waiting = pendingReplay;
		// While the replay is out, nothing is evaluated again. The run stays RUNNING until poll()
		// yields the merged outcome and finish() ends it.
		if (waiting != null) {
			waiting.poll().ifPresent(folded -> finish(automata, automaton, folded));
			return;
		}
		// Without an automaton, a Miner that is still present is not evaluated. A removed Miner
		// falls through and is evaluated as FAULTED with zero cycles and memory.
		if (automaton.isEmpty() && !bot.m_213877_()) {
			// The Miner is here but no automaton serves it: a refused restore ends the run.
			if (bot.restoreRefused()) interrupt();
			return;
		}
		// A paused Miner does not advance the run's tick count.
		if (bot.paused()) startTick += 1;
		// The run's tick count is the scheduler tick minus startTick. If startTick is 40 and the
		// scheduler is at 100, the count is 60. Five paused ticks move startTick to 45 while the
		// scheduler reaches 105, so the count stays at 60.
		long ticks = automata.scheduler().tick() - startTick;
		var snapshot = WorldSnapshot.capture(view, view, view, automata.scheduler(), arena.bounds());
		var entity = view.entity(bot.entityId());
		if (entity.isPresent()) {
			for (String region : current.observe(ticks, entity.get().id(), entity.get().position())) {
				say(Texts.translatable(VIOLATION_KEY, region));
				PlaytestLog.global().violation(automata.scheduler().tick(), owner, mission.id(), region);
			}
		}
		for (String region : current.observeProtected(ticks, bot.entityId(), snapshot)) {
			say(Texts.translatable(PROTECTED_KEY, region));
			PlaytestLog.global().violation(automata.scheduler().tick(), owner, mission.id(), region);
		}
		// Placement confinement on the commands actually applied, only those of this bot.
		var commands = automata.lastReport().map(TickReport::commands).orElse(List.of());
		for (TickReport.AppliedCommand applied : commands) {
			if (applied.command() instanceof WorldCommand.PlaceBlock place
					&& place.actor() == bot.entityId()) {
				current.observePlacement(ticks, place.actor(), view.toLocal(place.pos()))
					.ifPresent(region -> {
						say(Texts.translatable(AREA_KEY));
						PlaytestLog.global().violation(automata.scheduler().tick(), owner, mission.id(), region);
					});
			}
		}
		// The stop is requested, but this tick is still evaluated, so the violations reach the
		// verdict.
		if (current.hasViolations()) bot.emergencyStop();
		var outcome = current.evaluate(snapshot,
			automaton.map(Automaton::totalCycles).orElse(0L),
			automaton.map(Automaton::memoryPeakBytes).orElse(0L),
			ticks,
			automaton.map(Automaton::state).orElse(AutomatonState.FAULTED),
			bot.console());
		// Updated on every evaluated tick, including RUNNING verdicts, so that onStopped() and
		// reportData() have a report to build from.
		last = outcome.report();
		if (outcome.verdict() == MissionRun.Verdict.RUNNING) return;
		// A FAILURE verdict does not stop the Miner here.
		if (outcome.verdict() != MissionRun.Verdict.FAILURE) bot.stop(); // success, limit
		// Hidden variants and function tests are replayed on a worker (see HiddenReplay);
		// the verdict follows once the replay lands.
		pendingReplay = replayHidden(outcome, bot);
		// With nothing to replay, the verdict lands on this same tick.
		if (pendingReplay == null) finish(automata, automaton, outcome);
	}

	/** The common ending of {@link #tick}: the verdict lands, directly or once the
	 *  replay came home from its worker. */
	private void finish(LevelAutomata automata, Optional<Automaton> automaton,
	                    MissionRun.Outcome outcome) {
		pendingReplay = null;
		last = outcome.report();
		state = State.FINISHED;
		var bot = miner;
		if (bot != null && outcome.report().succeeded()) bot.cheer();
		PlaytestLog.global().report(automata.scheduler().tick(), owner, mission.id(), outcome.report(),
			automaton.flatMap(Automaton::faultCode).orElse(null));
		// Logged once per session, on the first verdict only.
		if (!reported) {
			reported = true;
			PlaytestLog.global().firstRun(automata.scheduler().tick(),
				owner, mission.id(), "first_report", Map.of());
		}
		// Set before deliver(), which reads it to choose the codex entry.
		lastFault = automaton.flatMap(Automaton::faultCode).orElse(null);
		deliver(player(), outcome);
	}

	/** Progression and player feedback of a finished run. With no player online the verdict
	 *  waits in {@link #pending} until the owner rejoins. */
	private void deliver(@Nullable ServerPlayer player, MissionRun.Outcome outcome) {
		if (player == null) {
			TelretraMod.LOGGER.info("Mission {}: owner {} offline, verdict recorded at rejoin",
				mission.id(), owner);
			// Only one verdict is held. A later one arriving while the owner is still offline
			// replaces it.
			pending = outcome;
			return;
		}
		var store = ProgressStore.global();
		var before = store.get(player);
		var after = ProgressionService.apply(before, mission, outcome.report());
		store.set(player, after); // unlocks are stored before the report goes out
		TelretraAdvancements.missions(player, after, LoadedContent.of(server)::mission);
		var messages = LoadedContent.of(server).messages(ComponentMessages.locale(player));
		// Computed before reportData() below, which puts the codex entry into the report.
		codex = CodexAutoOpen.entryFor(ProgressionService.firstUnlocks(before, after),
			outcome.report().succeeded(), lastFault,
			key -> messages.format(key).orElse(key.value())).map(ContentId::toString).orElse(null);
		for (Component line : reportLines(outcome, title)) Compat.tell(player, line);
		var data = reportData(player, verdictOf(outcome));
		// A failed attempt with hints left offers one, with the command to ask for it.
		if (data.hints().offered()) {
			Compat.tell(player, Texts.translatable(HINT_OFFER_KEY)
				.m_130938_(style -> style.m_131142_(
					new ClickEvent(ClickEvent.Action.RUN_COMMAND, HINT_COMMAND))));
		}
		reporter.accept(player, data);
	}

	/** The owner is back: delivers a held verdict and schedules the pad teleport when he
	 *  stands outside the arena. */
	void rejoin(ServerPlayer player) {
		var outcome = pending;
		if (outcome != null) {
			pending = null;
			deliver(player, outcome);
		}
		// Only built sessions schedule the pad. A restoring session does this in attach().
		padPending = built && !inArena(player);
		// attach() sends the resumed line itself for restored sessions.
		if (!restoring) Compat.tell(player, Texts.translatable("ui.telretra.mission.resumed", title));
	}

	/** Whether the player stands inside the arena area of this session's level. */
	private boolean inArena(ServerPlayer player) {
		var at = player.m_20183_();
		return Levels.of(player).equals(level) && area.contains(new telretra.content.world.BlockPos(
			at.m_123341_(), at.m_123342_(), at.m_123343_()));
	}

	/** The anchor persisted with the session (see {@link MissionSessions}). */
	PlayerProgress.Session identity() {
		return new PlayerProgress.Session(mission.id(), new telretra.content.world.BlockPos(
			origin.m_123341_(), origin.m_123342_(), origin.m_123343_()), levelTick());
	}

	/** The session hint ladder (see {@link HintPolicy}): one step per call, each recorded as a
	 *  used hint. Returns the line it also sent over chat. */
	public Optional<Component> revealHint() {
		var player = player();
		if (player == null) return Optional.empty();
		var store = ProgressStore.global();
		var progress = store.get(player);
		OptionalInt next = HintPolicy.next(progress.of(mission.id()), mission.hints().size());
		if (next.isEmpty()) {
			say(Texts.translatable(HINT_NONE_KEY));
			return Optional.empty();
		}
		int index = next.getAsInt();
		// The use is stored before the text is sent, so a failed send still counts the hint.
		store.set(player, ProgressionService.hintUsed(progress, mission.id()));
		PlaytestLog.global().hint(levelTick(), owner, mission.id(), index);
		var text = ComponentMessages.forPlayer(player).text(mission.hints().get(index), Map.of());
		var line = Texts.translatable(HINT_REVEAL_KEY, text);
		say(line);
		// Shown 1-based: the first hint of three reads as 1 of 3.
		say(Texts.translatable(HINT_USED_KEY, index + 1, mission.hints().size()));
		return Optional.of(line);
	}

	private ReportData.Verdict verdictOf(MissionRun.Outcome outcome) {
		return switch (outcome.verdict()) {
			case SUCCESS -> ReportData.Verdict.SUCCESS;
			case MAX_TICKS -> ReportData.Verdict.MAX_TICKS;
			case RUNNING -> ReportData.Verdict.RUNNING;
			// A failure that carries safety violations is reported as an emergency stop.
			case FAILURE -> outcome.report().statistics().safetyViolations().isEmpty()
				? ReportData.Verdict.FAILURE : ReportData.Verdict.EMERGENCY_STOP;
		};
	}

	/** The report data built from the latest evaluated tick. */
	public ReportData reportData(ReportData.Verdict verdict) {
		return reportData(player(), verdict);
	}

	private ReportData reportData(@Nullable ServerPlayer player, ReportData.Verdict verdict) {
		var report = last;
		// Callers must have an evaluated tick. onStopped() checks that last is set before calling.
		if (report == null) throw new IllegalStateException("No evaluated tick to report");
		var messages = player == null ? null : ComponentMessages.forPlayer(player);
		boolean success = verdict == ReportData.Verdict.SUCCESS;
		var statistics = report.statistics();
		// The reference figures and source are looked up only for a success. Otherwise the numbers
		// show UNKNOWN and the source stays empty.
		var reference = success ? LoadedContent.of(server).reference(mission.id()) : Optional.<LoadedContent.Reference>empty();

		var stars = new ArrayList<ReportData.StarRow>();
		for (var star : report.stars()) {
			var condition = mission.stars().stream()
				.filter(s -> s.id().equals(star.id())).findFirst()
				.map(s -> s.condition().format()).orElse("");
			stars.add(new ReportData.StarRow(star.id(), condition, star.earned()));
		}
		var tests = testRows(report);
		var antis = new ArrayList<String>();
		for (var anti : mission.tests().anti()) {
			var explanation = anti.explanation();
			// A localized explanation needs a player's messages. Without either, the reason key is
			// used.
			antis.add(explanation != null && messages != null ? messages.text(explanation, Map.of())
				: ReportData.reasonKey(anti.reason().jsonName()));
		}
		var record = player == null ? PlayerProgress.MissionRecord.none()
			: ProgressStore.global().get(player).of(mission.id());
		var unlocks = new ArrayList<String>();
		if (success && messages != null) {
			for (var unlock : mission.unlocks()) unlocks.add(unlockName(messages, unlock));
		}
		return new ReportData(terminalPos.m_121878_(),
			new ReportData.Head(mission.id().toString(), title, verdict,
				verdict == ReportData.Verdict.EMERGENCY_STOP
					? statistics.safetyViolations().stream().findFirst().map(RunStatistics.SafetyViolation::region).orElse("") : ""),
			new ReportData.Numbers(statistics.cycles(), statistics.ticks(), statistics.sourceLines(),
				statistics.memoryPeakBytes(),
				reference.map(LoadedContent.Reference::cycles).orElse(ReportData.UNKNOWN),
				reference.map(LoadedContent.Reference::ticks).orElse(ReportData.UNKNOWN)),
			stars, tests, antis,
			new ReportData.Hints(record.hintsUsed(), mission.hints().size(),
				!success && HintPolicy.offers(record, mission.hints().size())),
			unlocks,
			reference.map(LoadedContent.Reference::source).orElse(""),
			codex);
	}

	/** The test rows of a report: variants by their id, then the function tests. */
	static List<ReportData.TestRow> testRows(MissionReport report) {
		var tests = new ArrayList<ReportData.TestRow>();
		for (var v : report.variants()) tests.add(new ReportData.TestRow(v.id(), v.hidden(), v.succeeded()));
		for (var c : report.statistics().cases()) tests.add(new ReportData.TestRow(c.call(), c.hidden(), c.passed()));
		return tests;
	}

	private String unlockName(ComponentMessages messages, ContentReference unlock) {
		var content = LoadedContent.of(server);
		return switch (unlock.kind()) {
			case MISSION -> content.mission(unlock.target())
				.map(Mission::title).map(key -> messages.text(key, Map.of()))
				.orElse(unlock.toString());
			case SKILL -> content.packs().stream()
				.map(pack -> pack.skillNodes().get(unlock.target()))
				.filter(Objects::nonNull).findFirst()
				.map(node -> messages.text(node.title(), Map.of()))
				.orElse(unlock.toString());
			case CODEX -> content.packs().stream()
				.map(pack -> pack.codexEntries().get(unlock.target()))
				.filter(Objects::nonNull).findFirst()
				.map(entry -> messages.text(entry.title(), Map.of()))
				.orElse(unlock.toString());
			// Recipes have no display name.
			case RECIPE -> unlock.toString();
		};
	}

	/** Replays a run against its hidden variants (successful runs only) and its function tests
	 *  in the headless automata VM, on the replay worker (see {@link HiddenReplay}). Null when
	 *  there is nothing to replay. */
	private @Nullable HiddenReplay replayHidden(MissionRun.Outcome live, MinerEntity bot) {
		// A failing run keeps its verdict: hidden variants are replayed only after a success.
		List<Mission.Variant> hidden = live.verdict() == MissionRun.Verdict.SUCCESS
			? mission.variants().stream().filter(Mission.Variant::hidden).toList()
			: List.of();
		boolean tests = mission.objectives().stream()
			.anyMatch(objective -> objective instanceof Objective.FunctionTests);
		if (hidden.isEmpty() && !tests) return null;

		// Everything the worker needs is copied into locals here. Later edits, recompiles or runs
		// on the session cannot change a replay that is already under way. Map.copyOf freezes the
		// project files as they stand now.
		var sources = Map.copyOf(bot.data().project().files());
		var loader = ProgramLoader.forMission(profile, ProgramCompiler.resolver(TelretraLocale.EN_US));
		var content = LoadedContent.of(server);
		var played = mission;
		var placed = arena;
		long ram = model.hardware().ramBytes();
		// The seed the mission's runs use, so the replay matches the live run.
		long seed = VmSeeds.mission(mission.id());
		String player = owner.toString();
		int lines = sourceLines;
		Set<String> features = usedFeatures;

		return HiddenReplay.start(LevelAutomata.replayWorker(server), played, live, hidden, () -> {
			// Loads one replay unit on the worker; an empty load is a loud failure.
			Function<Mission.Variant, VmExecutionUnit> load = variant ->
				loader.load(sources, "main.c", ram, 65536,
					seed,
					new RecordingPlayerSession(player, variant.stdin()))
					.orElseThrow(() -> new IllegalStateException("variant " + variant.id()
						+ ": the workspace no longer loads")).unit();

			var runner = new MissionRunner(played, placed, TargetResolver.fromPack(content.targets()),
				SchedulerConfig.defaults(), content.automata());
			// With no hidden variants, whether after a non-success or because the mission has
			// none, only the function tests run, against the live variant's stdin.
			if (hidden.isEmpty()) {
				return new HiddenReplay.Result(runner.cases(load.apply(MissionRun.liveVariant(played))), List.of());
			}
			var runs = runner.runVariants(hidden, (variant, b) -> load.apply(variant),
				lines, features,
				variant -> content.arena(played.arenaOf(variant)).orElseThrow(() ->
					new IllegalStateException("hidden variant " + variant.id()
						+ ": no arena " + played.arenaOf(variant))));
			// The function-test cases come from the first replayed variant only. Each variant run
			// adds its own single variant row, so three hidden variants give three rows.
			return new HiddenReplay.Result(
				runs.get(0).outcome().report().statistics().cases(),
				runs.stream().map(run -> run.outcome().report().variants().get(0)).toList());
		});
	}

	/** The chat lines of a verdict. */
	public static List<Component> reportLines(MissionRun.Outcome outcome, String title) {
		var violations = outcome.report().statistics().safetyViolations();
		Component heading = switch (outcome.verdict()) {
			case SUCCESS -> Texts.translatable(SUCCESS_KEY, title);
			case MAX_TICKS -> Texts.translatable(MAX_TICKS_KEY, title);
			// A report still running shares the failure heading.
			case RUNNING, FAILURE -> violations.isEmpty()
				? Texts.translatable(FAILURE_KEY, title)
				: "area".equals(violations.get(0).region())
					? Texts.translatable(SAFETY_PLACE_KEY, title)
					: Texts.translatable(SAFETY_KEY, title, violations.get(0).region());
		};
		var lines = new ArrayList<Component>();
		lines.add(heading);
		for (var star : outcome.report().stars()) {
			lines.add(Texts.translatable(
				star.earned() ? STAR_EARNED_KEY : STAR_MISSED_KEY, star.id()));
		}
		var cases = outcome.report().statistics().cases();
		boolean visiblePassed = outcome.report().variants().stream()
				.allMatch(v -> v.hidden() || v.succeeded())
			&& cases.stream().allMatch(c -> c.hidden() || c.passed());
		long hiddenFailed = outcome.report().variants().stream()
				.filter(v -> v.hidden() && !v.succeeded()).count()
			+ cases.stream().filter(c -> c.hidden() && !c.passed()).count();
		// The hidden-failure line appears only when every visible variant and case passed. For
		// example, one failed hidden variant plus one failed hidden case gives 2. With no visible
		// tests at all, the check passes trivially.
		if (visiblePassed && hiddenFailed > 0) {
			lines.add(Texts.translatable(HIDDEN_FAILED_KEY, hiddenFailed));
		}
		lines.add(Texts.translatable(STATS_KEY,
			outcome.report().statistics().cycles(), outcome.report().statistics().ticks()));
		return lines;
	}

	/** Teardown when leaving the mission, with the default chat line. */
	public void end(boolean teleportHome) { end(teleportHome, ENDED_KEY); }

	/** Leaves the arena: puts the locator bars away, the miner halts and the arena slot is freed.
	 *  An online owner gets the chat line and, if asked, is teleported home. */
	void end(boolean teleportHome, String chatKey) {
		markers.clear();
		miner().ifPresent(MinerEntity::stop);
		ArenaSlots.of(level).release(owner);
		interrupt();
		// This must come after interrupt(), which would otherwise leave a running session at
		// COMPILED.
		state = State.FINISHED;
		forgetPending();
		var player = player();
		if (player == null) return;
		Compat.tell(player, Texts.translatable(chatKey, title));
		// When no level exists for the home dimension, the player stays where he is.
		var homeLevel = teleportHome ? server.m_129880_(home.dimension()) : null;
		if (homeLevel != null) {
			var at = home.position();
			Compat.teleport(player, homeLevel, at.f_82479_, at.f_82480_, at.f_82481_, home.yaw(), home.pitch());
		}
	}

	/** Drops a held verdict, with a log line. */
	private void forgetPending() {
		if (pending != null) {
			TelretraMod.LOGGER.info("Mission {}: owner {} never rejoined, the verdict of the last run is lost",
				mission.id(), owner);
			pending = null;
		}
	}

	/** The server stops under the session: a running run is stamped onto the miner so that the
	 *  game save carries it, and a held verdict is dropped. */
	void suspend() {
		markers.clear();
		var bot = miner;
		if (state == State.RUNNING && bot != null) {
			// Stamps the elapsed run ticks (scheduler tick minus startTick) and the stdin not yet
			// read. resumeRun() turns both back into startTick and the preloaded input.
			bot.suspendRun(automata().scheduler().tick() - startTick, LevelPlayerSession.unread(owner));
		}
		// The stamp covers only the run. A verdict held for an offline owner is not saved and is
		// lost.
		forgetPending();
	}

	/** Restore: finds the owner's Miner read off the save in the slot instead of building anew,
	 *  relinks the terminal and resumes a stamped run. */
	private void attach() {
		// Retried on every tick until the slot is ready.
		if (!ArenaSlots.of(level).isReady(owner)) return;
		var miners = level.m_6443_(MinerEntity.class,
			ArenaBuilder.box(origin, ArenaBuilder.footprint(arena)), m -> !m.m_213877_());
		// Among several owned Miners, the one with the smallest UUID is taken, so the choice does
		// not depend on entity order.
		var bot = miners.stream().filter(m -> m.owner().filter(owner::equals).isPresent())
			.min(Comparator.comparing(Entity::m_20148_)).orElse(null);
		if (bot == null) {
			TelretraMod.LOGGER.warn("Mission {}: no readable Miner of {} in slot {}, restore abandoned, {} kept raw discarded",
				mission.id(), owner, origin, miners.stream().filter(MinerEntity::undecodable).count());
			MissionSessions.of(server).abandon(owner);
			return;
		}
		miner = bot;
		bot.setArenaBounds(arenaBounds);
		built = true;
		restoring = false;
		crops.capture(level, area); // the baseline must be the restored layer
		terminal().ifPresent(terminal -> {
			terminal.setProfile(profileId);
			terminal.link(bot.uuid());
		});
		markers.clear();
		refreshMarkers();
		var stamp = bot.run().orElse(null);
		// A Miner saved in a terminal state has nothing to resume, so its stamp is just dropped.
		if (bot.data().state().isTerminal()) bot.clearRun();
		else if (stamp != null) resumeRun(bot, stamp);
		// Running without a stamp: the run cannot be resumed and ends here.
		else {
			TelretraMod.LOGGER.warn("Mission {}: Miner of {} saved running without a run stamp (a crash, or a refused restore), run dropped",
				mission.id(), owner);
			bot.stop();
		}
		var player = player();
		// The owner is offline: tick() teleports him to the pad once player() finds him.
		if (player == null) { padPending = true; return; }
		if (!inArena(player)) teleportToPad(player);
		Compat.tell(player, Texts.translatable("ui.telretra.mission.resumed", title));
	}

	/** Rebuilds the live state of an interrupted run on top of the restored Miner. */
	private void resumeRun(MinerEntity bot, RunData stamp) {
		// Recompiling the saved project restores the line count and feature set that the
		// evaluation needs, since these are not part of the stamp.
		var report = ProgramCompiler.compile(bot.data().project().files(), "main.c",
			TelretraLocale.EN_US, profile);
		if (!report.success()) {
			TelretraMod.LOGGER.warn("Mission {}: the project of {} no longer compiles, run dropped",
				mission.id(), owner);
			bot.stop();
			return;
		}
		sourceLines = report.sourceLines();
		usedFeatures = report.usedFeatures();
		run = new MissionRun(mission, arena, targets, sourceLines, usedFeatures);
		state = State.RUNNING;
		// The run clock is rebuilt from the stamp so the elapsed count carries on. With a stamp of
		// 120 ticks and the scheduler at 5000, startTick becomes 4880, and the next evaluation
		// counts 121 ticks once the scheduler reaches 5001.
		startTick = automata().scheduler().tick() - stamp.ticks();
		// Feed only the stdin the owner had not consumed yet.
		LevelPlayerSession.clear(owner);
		LevelPlayerSession.preload(owner, stamp.stdin());
		bot.clearRun(); // stamp consumed
	}

	/** Builds blocks and Miner once the slot is ready, then sets up the terminal. */
	private void place() {
		var slots = ArenaSlots.of(level);
		if (!slots.isReady(owner)) return;
		MinerEntity spawned;
		try {
			ArenaBuilder.build(level, origin, arena);
			spawned = ArenaBuilder.spawnMiner(level, origin, arena, bot);
		} catch (IllegalStateException | IllegalArgumentException e) {
			TelretraMod.LOGGER.error("Cannot build {} for {}", arena.id(), owner, e);
			say(Texts.translatable("ui.telretra.mission.no_arena"));
			// Teardown goes through MissionSessions so the session is also dropped there, with the
			// player sent home.
			MissionSessions.of(server).end(owner, true);
			return;
		}
		var placed = terminal();
		if (placed.isPresent()) {
			var terminal = placed.get();
			terminal.setProfile(profileId);
			// A missing or unreadable starter never blocks the session.
			var text = starterText().orElse(null);
			// write() returns false when the Terminal refuses the file. The session goes on
			// without the starter.
			if (text != null && !terminal.write("main.c", text)) {
				TelretraMod.LOGGER.warn("Starter {} of {} refused by the Terminal", starter, mission.id());
			}
		}
		spawned.setModel(model);
		spawned.claim(owner, area);
		spawned.setArenaBounds(arenaBounds);
		if (placed.isPresent()) placed.get().link(spawned.uuid());
		miner = spawned;
		built = true;
		pristine = true;
		crops.capture(level, area); // the pristine baseline of the arena
		refreshMarkers();
		PlaytestLog.global().opened(levelTick(), owner, mission.id());
		var player = player();
		if (player != null) {
			teleportToPad(player);
			Compat.tell(player, Texts.translatable(STARTED_KEY, title));
		}
		markerLine().ifPresent(this::say);
	}

	/** The cell south of the terminal, facing it. */
	private void teleportToPad(ServerPlayer player) {
		// The +0.5 centres the player on the block, and yaw 180 faces north, back toward the
		// terminal.
		var pad = terminalPos.m_122019_();
		Compat.teleport(player, level, pad.m_123341_() + 0.5, pad.m_123342_(), pad.m_123343_() + 0.5, 180F, 0F);
	}

	private Optional<String> starterText() {
		if (starter == null) return Optional.empty();
		try {
			return Optional.of(Files.readString(starter, StandardCharsets.UTF_8));
		} catch (IOException e) {
			TelretraMod.LOGGER.warn("Cannot read the starter {} of {}", starter, mission.id(), e);
			return Optional.empty();
		}
	}

	private Optional<TerminalBlockEntity> terminal() {
		return level.m_7702_(terminalPos) instanceof TerminalBlockEntity terminal
			? Optional.of(terminal) : Optional.empty();
	}

	/** Reconciles the locator bars with the current objective state. */
	private void refreshMarkers() {
		var context = WorldSnapshot.capture(view, view, view, this::levelTick, arena.bounds());
		markers.refresh(ObjectiveDisplay.of(mission, arena, targets, context));
	}

	/** The marked kinds as one chat line, or nothing when nothing is marked. */
	private Optional<Component> markerLine() {
		var kinds = new ArrayList<String>();
		if (markers.ghosts() > 0) kinds.add("ghost");
		// Locale.ROOT keeps the lowercased key stable whatever the server's default locale. Ghosts
		// are always listed first.
		for (var kind : markers.kinds()) kinds.add(kind.name().toLowerCase(Locale.ROOT));
		if (kinds.isEmpty()) return Optional.empty();
		var list = Texts.empty();
		for (int i = 0; i < kinds.size(); i++) {
			if (i > 0) list.m_130946_(", ");
			list.m_7220_(Texts.translatable(MARKER_KEY_PREFIX + kinds.get(i)));
		}
		return Optional.of(Texts.translatable(MARKERS_KEY, list));
	}

	/** The automata of the session level; they exist once the level tick hook has run. */
	private LevelAutomata automata() {
		return LevelAutomata.existing(level).orElseThrow(() ->
			new IllegalStateException("The level tick hook has not run yet"));
	}

	/** The tick time of the session level. */
	long levelTick() { return LevelAutomata.tickOf(level); }

	/**
	 * Null while the owner is offline.
	 */
	private @Nullable ServerPlayer player() { return server.m_6846_().m_11259_(owner); }

	private void say(Component message) {
		var player = player();
		if (player != null) Compat.tell(player, message);
	}
}
