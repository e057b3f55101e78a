package telretra.common.automaton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.config.TelretraConfig;
import telretra.common.content.BuiltinContent;
import telretra.common.progression.TelretraAdvancements;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.content.ContentId;
import telretra.content.model.AutomatonDefinition;
import telretra.content.quest.QuestCheck;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.runtime.CpuTier;
import telretra.content.runtime.RamTier;
import telretra.content.runtime.SchedulerConfig;
import telretra.content.runtime.TickReport;
import telretra.content.runtime.TickScheduler;
import telretra.content.runtime.VmWorkers;
import telretra.content.world.BlockPos;
import telretra.content.world.NetworkChannel;
import telretra.content.world.WorldCommand;

/**
* Runs the automata of one level on one scheduler.
*/
public final class LevelAutomata {

/** Chat message keys sent to an automaton's owner. */
public static final String SAY_KEY = "ui.telretra.bot.say";

public static final String HALTED_KEY = "ui.telretra.bot.halted";

public static final String FAULTED_KEY = "ui.telretra.bot.faulted";

public static final String OVERHEATED_KEY = "ui.telretra.bot.overheated";

public static final String THROTTLED_KEY = "ui.telretra.bot.throttled";

/** Sent when an automaton is stopped for acting outside its zone. */
public static final String OUTSIDE_BEACON_KEY = "ui.telretra.bot.outside_beacon";

/** The default miner model. */
static final AutomatonModel MODEL = new AutomatonModel(
		new ContentId("telretra", "miner"),
		new AutomatonModel.Hardware(CpuTier.T1, RamTier.T3.bytes(), 8, 0));

/** The default builder model. */
static final AutomatonModel BUILDER_MODEL = new AutomatonModel(
		new ContentId("telretra", "builder"),
		new AutomatonModel.Hardware(CpuTier.T1,
				RamTier.T3.bytes(), 8, 0));

/** The farmer's model id. */
static final ContentId FARMER_ID = new ContentId("telretra", "farmer");

/**
 * A registered body with its automaton and the data generation it was registered at;
 * a changed generation makes the next tick register the body anew.
 */
private record Registered(MinerEntity entity, Automaton automaton, int generation) {}

/** A network channel that delivers nothing. */
private static final NetworkChannel NO_ANTENNA = new NetworkChannel() {
	@Override public boolean send(long sender, long recipient, String payload) {
		return false;
	}

	@Override public List<NetworkChannel.NetworkMessage> poll(long recipient) {
		return List.of();
	}
};

private static final Map<ServerLevel, LevelAutomata> INSTANCES = new HashMap<>();

/** The server's worker pool, the budget every level draws on, and the replay thread. */
private record ServerRuntime(ExecutorService pool, WallClockBudget budget,
		/** One thread for hidden replays. */
		ExecutorService replay) {}

/** One runtime per server. */
private static final Map<MinecraftServer, ServerRuntime> RUNTIMES =
		new HashMap<>();

/** The clock the budget reads; replaceable through {@link #setNanos}. */
private static LongSupplier nanos = () -> 0L;

private final ServerLevel level;
private final LevelWorldAccess world;
private final TickScheduler scheduler;
private final ExecutionUnitFactory factory;
private final Map<UUID, Registered> registered = new LinkedHashMap<>();
private @Nullable TickReport lastReport;

private LevelAutomata(ServerLevel level, ExecutionUnitFactory factory) {
	this.level = level;
	this.world = new LevelWorldAccess(level);
	// Every level of a server shares that server's worker pool, budget and replay thread.
	var runtime = runtime(Objects.requireNonNull(level.m_7654_()));
	var config = TelretraConfig.current();
	// The level access fills three roles. With NO_ANTENNA, sends always report false and polls are
	// always empty.
	this.scheduler = new TickScheduler(world, world, world, NO_ANTENNA,
			new SchedulerConfig(runtime.budget(), config.watchdogTicks()), runtime.budget());
	this.factory = factory;
}

private static ServerRuntime runtime(MinecraftServer server) {
	// This runs once per server until shutdown. The replay thread is a daemon, so it does not keep
	// the JVM alive.
	return RUNTIMES.computeIfAbsent(server, s -> {
		var config = TelretraConfig.current();
		var pool = VmWorkers.newPool(config.workerPoolSizeOrDefault());
		return new ServerRuntime(pool,
				new WallClockBudget(config.globalBudgetNanos(), nanos, pool),
				Executors.newSingleThreadExecutor(runnable -> {
					var thread = new Thread(runnable, "Telretra-Hidden-Replay");
					thread.setDaemon(true);
					return thread;
				}));
	});
}

/** The server's single replay worker. */
public static ExecutorService replayWorker(MinecraftServer server) {
	return runtime(server).replay();
}

/** Replaces the clock read by budgets created afterwards. */
public static void setNanos(LongSupplier clock) {
	// The runtime captures the clock when it is created, so an existing server's budget keeps its
	// old clock.
	nanos = clock;
}

/** The server's shared wall-clock budget. */
public static WallClockBudget budget(MinecraftServer server) {
	return runtime(server).budget();
}

/** Ends the server tick for the server's budget, if it has a runtime. */
public static void endServerTick(MinecraftServer server) {
	var runtime = RUNTIMES.get(server);
	if (runtime != null) {
		runtime.budget().endTick();
	}
}

/** The level's instance, created on first use with {@code factory}. */
public static LevelAutomata of(ServerLevel level, ExecutionUnitFactory factory) {
	// The factory is used only when the level has no instance yet; later calls get the existing
	// instance, whatever factory they pass.
	return INSTANCES.computeIfAbsent(level, l -> new LevelAutomata(l, factory));
}

/** The model id for an entity type. */
static ContentId modelIdOf(EntityType<?> type) {
	if (type.equals(TelretraContent.FARMER)) {
		return FARMER_ID;
	}
	return (type.equals(TelretraContent.BUILDER) ? BUILDER_MODEL : MODEL).type();
}

static AutomatonModel modelOf(ContentId id) {
	// Built-in content's model, else the builder or miner default.
	return BuiltinContent.automaton(id).map(LevelAutomata::modelOf)
			.orElse(id.equals(BUILDER_MODEL.type()) ? BUILDER_MODEL : MODEL);
}

/** The model a definition declares. */
static AutomatonModel modelOf(AutomatonDefinition definition) {
	return definition.model();
}

/** Inventory slots of a kind; 16 when it is not built-in content. */
static int slotsOf(ContentId id) {
	// Kinds that are not built-in content get 16 slots.
	return BuiltinContent.automaton(id)
			.map(AutomatonDefinition::inventorySlots)
			.orElse(16);
}

/** The most recent tick's report; empty when that tick had nothing registered. */
public Optional<TickReport> lastReport() {
	return Optional.ofNullable(lastReport);
}

/** The level's running scheduler, once one has been made — without making one. */
public static Optional<LevelAutomata> existing(ServerLevel level) {
	return Optional.ofNullable(INSTANCES.get(level));
}

/** Ticks the level's scheduler has run (0 while none exists). */
public static long tickOf(ServerLevel level) {
	// This reads the tick without creating an instance.
	return existing(level).map(automata -> automata.scheduler().tick()).orElse(0L);
}

/** Forgets a stopped server's levels and stops its worker threads. */
public static void shutdown(MinecraftServer server) {
	// The level instances are forgotten first. The pool and the replay thread are then stopped
	// with shutdownNow, which does not wait for running tasks.
	for (var level : server.m_129785_()) {
		INSTANCES.remove(level);
	}
	var runtime = RUNTIMES.remove(server);
	if (runtime != null) {
		runtime.pool().shutdownNow();
		runtime.replay().shutdownNow();
	}
}

public TickScheduler scheduler() {
	return scheduler;
}

/** The automaton registered for {@code miner}, if it is currently running. */
public Optional<Automaton> automatonOf(MinerEntity miner) {
	Registered entry = registered.get(miner.uuid());
	return Optional.ofNullable(entry == null ? null : entry.automaton());
}

/** One server tick: register newcomers, push control state down, run, pull state back. */
public void tick() {
	// This is cleared first, so a tick that returns early with nothing registered leaves no
	// report.
	lastReport = null;
	// The level's living miners, ordered by UUID.
	Map<UUID, MinerEntity> live = new LinkedHashMap<>();
	List<MinerEntity> miners = new ArrayList<>(
			Compat.entities(level, MinerEntity.class, e -> !e.m_213877_()));
	// Sorting fixes the registration order, and with it the order in which sequences are handed
	// out, whatever order the level returns entities in.
	miners.sort(Comparator.comparing(Entity::m_20148_));
	for (MinerEntity miner : miners) {
		live.put(miner.uuid(), miner);
	}
	// Stale entries are dropped before taken is built, so their sequences can be reused this tick.
	dropStale(live);
	// New sequences count up from the highest one among the live miners.
	long next = 0;
	Set<Long> taken = new HashSet<>();
	for (MinerEntity miner : miners) {
		// The highest saved sequence among all live miners counts, including ones not yet
		// registered, so fresh numbers start above any saved one.
		next = Math.max(next, miner.data().sequence());
	}
	for (var entry : registered.values()) {
		taken.add(entry.automaton().sequence());
	}
	for (MinerEntity miner : miners) {
		var current = registered.get(miner.uuid());
		// A miner already registered at its current generation keeps its automaton.
		if (current != null && current.generation() == miner.data().generation()) {
			continue;
		}
		// A miner without a unit is skipped this tick and tried again next tick.
		if (!miner.ensureUnit(factory)) {
			continue;
		}
		// A saved sequence is kept unless it is unset or already taken.
		long sequence = miner.data().sequence();
		// taken.add both tests and reserves a number. For example, two miners both saved at 3 with
		// next at 3: the first keeps 3 and the second gets 4. After Long.MAX_VALUE, numbering
		// restarts at 1 and probes upward past taken numbers.
		if (sequence == 0L || !taken.add(sequence)) {
			sequence = next < Long.MAX_VALUE ? ++next : 1L;
			while (!taken.add(sequence)) {
				sequence++;
			}
			// The new sequence is written back to the miner.
			miner.setSequence(sequence);
		}
		Automaton automaton = scheduler.register(miner.entityId(), miner.data().model(),
				miner.unit().orElseThrow(), sequence);
		registered.put(miner.uuid(), new Registered(miner, automaton, miner.data().generation()));
	}
	if (registered.isEmpty()) {
		return;
	}
	// Control state flows down before the tick; live state flows up after it.
	Map<UUID, AutomatonState> before = new LinkedHashMap<>();
	Set<UUID> throttledBefore = new HashSet<>();
	for (var entry : registered.values()) {
		// States and throttling are recorded before the run, so only transitions produce messages.
		before.put(entry.entity().uuid(), entry.automaton().state());
		if (entry.automaton().throttled()) {
			throttledBefore.add(entry.entity().uuid());
		}
		// Pause and bounds are pushed every tick; a missing arena clears the bounds. A step
		// request is consumed whether or not it is used.
		entry.automaton().setPaused(entry.entity().paused());
		entry.automaton().setBounds(entry.entity().arenaBounds().orElse(null));
		if (entry.entity().takeStepRequest()) {
			entry.automaton().requestStep();
		}
		entry.entity().armKeyframe(
				entry.entity().owner().map(LevelPlayerSession::editorOpen).orElse(false));
	}
	TickReport report = scheduler.runTick();
	lastReport = report;
	for (var entry : registered.values()) {
		entry.entity().flushMessages();
	}
	// Speech, emotes, block-change records and advancements all apply only to commands that
	// succeeded.
	for (var applied : report.commands()) {
		if (applied.command() instanceof WorldCommand.Say say && applied.succeeded()) {
			// Successful speech reaches the owner's chat and the speaking body.
			tellOwner(say.actor(), Texts.translatable(SAY_KEY, say.text()));
			// The long actor id is narrowed to int for the entity lookup.
			if (level.m_6815_((int) say.actor()) instanceof MinerEntity speaker) {
				speaker.say(say.text());
			}
		}
		// Emotes show only when the command succeeded.
		if (applied.command() instanceof WorldCommand.Emote emote && applied.succeeded()
				&& level.m_6815_((int) emote.actor()) instanceof MinerEntity performer) {
			emote(performer, emote.kind());
		}
		// Successful block changes are recorded on the acting body.
		BlockPos changed = QuestCheck.changedBy(applied.command());
		if (changed != null && applied.succeeded()
				&& level.m_6815_((int) applied.command().actor()) instanceof MinerEntity body) {
			body.recordChange(changed);
		}
		ServerPlayer actorOwner = applied.succeeded() ? ownerOf(applied.command().actor()) : null;
		if (actorOwner != null) {
			TelretraAdvancements.applied(actorOwner, applied.command());
		}
	}
	// Terminal transitions: one chat line each; the runs end once all are reported.
	List<MinerEntity> ended = new ArrayList<>();
	for (var entry : registered.values()) {
		MinerEntity miner = entry.entity();
		Automaton automaton = entry.automaton();
		miner.syncFrom(automaton);
		// This is told only on the tick the automaton becomes throttled, not on every throttled
		// tick.
		if (automaton.throttled() && !throttledBefore.contains(miner.uuid())) {
			tellOwner(miner.entityId(), Texts.translatable(THROTTLED_KEY, miner.gauge()));
		}
		AutomatonState prior = before.get(miner.uuid());
		// A message is sent only on a change into a terminal state. A fault without a code shows
		// "?". The switch treats RUNNABLE and BLOCKED as impossible here.
		if (prior != automaton.state() && automaton.state().isTerminal()) {
			Component message = switch (automaton.state()) {
				case HALTED -> Texts.translatable(HALTED_KEY, automaton.exitCode());
				case FAULTED -> Texts.translatable(FAULTED_KEY,
						automaton.faultCode().orElse("?"));
				case OVERHEATED -> Texts.translatable(OVERHEATED_KEY);
				case RUNNABLE, BLOCKED -> throw new IllegalStateException();
			};
			// Anything but a clean halt links to the box inspector command.
			if (automaton.state() != AutomatonState.HALTED) {
				// Clicking the message runs the box command for this entity id.
				String boxCommand = "/telretra box " + miner.entityId();
				message = message.m_6881_().m_130938_(style -> style.m_131142_(
						new ClickEvent(
								ClickEvent.Action.RUN_COMMAND,
								boxCommand)));
			}
			tellOwner(miner.entityId(), message);
			ServerPlayer owner = ownerOf(miner.entityId());
			if (owner != null) {
				TelretraAdvancements.ended(owner, automaton);
			}
			ended.add(miner);
		}
	}
	// Automata refused for acting outside their zone are stopped and their owners told.
	world.takeZoneRefusals().forEach((actorId, rejected) -> {
		if (level.m_6815_((int) (long) actorId) instanceof MinerEntity body) {
			body.emergencyStop();
			tellOwner(actorId, Texts.translatable(OUTSIDE_BEACON_KEY,
					rejected.m_123341_(), rejected.m_123342_(), rejected.m_123343_()));
		}
	});
	// Runs end last. Their registrations, now terminal, are dropped by dropStale on the next tick.
	ended.forEach(miner -> miner.endRun(true));
}

/** Drops registrations whose body is gone, replaced, re-provisioned or terminal. */
private void dropStale(Map<UUID, MinerEntity> live) {
	Iterator<Map.Entry<UUID, Registered>> iterator = registered.entrySet().iterator();
	while (iterator.hasNext()) {
		var entry = iterator.next();
		MinerEntity miner = live.get(entry.getKey());
		Registered current = entry.getValue();
		// An entry is also stale when its UUID now belongs to a different entity object or a new
		// data generation.
		boolean stale = miner == null
				|| !miner.equals(current.entity())
				|| miner.data().generation() != current.generation()
				|| current.automaton().state().isTerminal();
		if (stale) {
			// The body's crack goes with its registration.
			current.entity().clearCrack();
			scheduler.unregister(current.automaton());
			iterator.remove();
		}
	}
}

private void tellOwner(long entityId, Component message) {
	ServerPlayer owner = ownerOf(entityId);
	if (owner != null) {
		Compat.tell(owner, message);
	}
}

private @Nullable ServerPlayer ownerOf(long entityId) {
	if (level.m_6815_((int) entityId) instanceof MinerEntity miner) {
		return miner.owner().map(Objects.requireNonNull(level.m_7654_())
				.m_6846_()::m_11259_).orElse(null);
	}
	return null;
}

/**
 * Shows an emote: a particle burst over the body and a sound, both chosen by kind.
 */
private void emote(MinerEntity performer, int kind) {
	// Kinds 1 to 3 pick their own particle; any other kind falls back to the default.
	SimpleParticleType particle = switch (kind) {
		case 1 -> ParticleTypes.f_123750_;
		case 2 -> ParticleTypes.f_123815_;
		case 3 -> ParticleTypes.f_123758_;
		default -> ParticleTypes.f_123748_;
	};
	double bodyX = performer.m_20185_();
	double bodyY = performer.m_20186_() + performer.m_20206_() + 0.3;
	double bodyZ = performer.m_20189_();
	level.m_8767_(particle, bodyX, bodyY, bodyZ, 8, 0.3, 0.2, 0.3,
			kind == 2 ? 0.08 : 0.02);
	// Kind 3 plays its own sound and returns early. Every other kind picks one of two sounds, and
	// only kind 1 gets 1.5F in the last argument.
	if (kind == 3) {
		level.m_6263_(null, bodyX, bodyY, bodyZ, SoundEvents.f_12210_.m_203334_(),
				SoundSource.NEUTRAL, 1.0F, 1.2F);
		return;
	}
	SoundEvent sound = kind == 2 ? SoundEvents.f_11934_ : SoundEvents.f_144243_;
	level.m_6263_(null, bodyX, bodyY, bodyZ, sound,
			SoundSource.NEUTRAL, 1.0F, kind == 1 ? 1.5F : 1.0F);
}
}
