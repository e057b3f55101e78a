package telretra.common.automaton;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

import telretra.common.Numbers;
import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.debug.BlackBoxData;
import telretra.common.persistence.AreaData;
import telretra.common.persistence.Kept;
import telretra.common.persistence.ProjectData;
import telretra.common.persistence.RunData;
import telretra.common.persistence.VmSnapshotData;
import telretra.common.progression.TelretraAdvancements;
import telretra.compat.base.TelretraEntity;
import telretra.compat.base.SyncedData;
import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;
import telretra.content.ContentId;
import telretra.content.exec.VmExecutionUnit;
import telretra.content.model.Quest;
import telretra.content.quest.QuestCheck;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.world.Direction;
import telretra.content.world.Region;
import telretra.content.world.WorldCommand;

/**
 * A programmable automaton in the world: it runs a program as a {@link PersistentExecutionUnit},
 * carries an inventory, and takes module kits and hardware upgrades. Right-click opens the
 * program editor, shift-right-click opens the inventory, and a left-click picks it up.
 */
public final class MinerEntity extends TelretraEntity {

	/** The miner's default storage, in slots. */
	public static final int INVENTORY_SLOTS = 16;
	/**
	 * Entry i is the chest menu with i + 1 rows; menu() picks entries by row count.
	 */
	private static final List<MenuType<ChestMenu>> CHEST_MENUS = List.of(
		MenuType.f_39957_, MenuType.f_39958_, MenuType.f_39959_,
		MenuType.f_39960_, MenuType.f_39961_, MenuType.f_39962_);

	/** How long a speech bubble shows, in ticks. */
	public static final int BUBBLE_TICKS = 60;
	/** Ticks the compiling flash shows after a successful start. */
	public static final int COMPILING_TICKS = 10;
	/** Base ticks a move takes on screen, before the motor tier scales it. */
	public static final int MOVE_TICKS = 4;

	public static final String BOX_COMMAND = "/telretra box";

	/** The longest bubble text, in chars. */
	public static final int BUBBLE_MAX_CHARS = 256;
	/**
	 * Translation keys of a finished free-run's report, which lists at most
	 * {@link #REPORT_STACKS} gained stacks.
	 */
	public static final String RUN_REPORT_KEY = "ui.telretra.bot.run_report";
	public static final String RUN_REPORT_BARE_KEY = "ui.telretra.bot.run_report_bare";
	public static final int REPORT_STACKS = 4;
	/**
	 * The item tag key that holds the stored body's uuid as a string.
	 */
	public static final String STORED_KEY = "telretra_stored";

	/** The cap on block changes one free-run records; past it only a count is kept. */
	public static final int MAX_CHANGES = 4096;
	/**
	 * The module kits a body can install, on top of its model's own. Stored as bit indices into
	 * this list in {@link #DATA_KITS} and broadcast to the client.
	 */
	public static final List<ContentId> KITS = List.of(
		new ContentId("telretra", "miner"),
		new ContentId("telretra", "builder"),
		new ContentId("telretra", "farmer"));
	/**
	 * Used for both the picked-up item's tag and the entity's saved data.
	 */
	public static final String KITS_KEY = "telretra_kits";
	private static final String DATA_KEY = "telretra";
	private static final String INVENTORY_KEY = "telretra_inventory";
	private static final String DATA_UNREADABLE_KEY = "ui.telretra.bot.data_unreadable";
	private static final String REFUSED_ARENA_KEY = "ui.telretra.bot.refused.arena";
	private static final String REFUSED_RUNNING_KEY = "ui.telretra.bot.refused.running";
	private static final String NOT_OWNER_KEY = "ui.telretra.terminal.not_owner";
	private static final String MODULE_INSTALLED_KEY = "ui.telretra.bot.module.installed";
	private static final String MODULE_ALREADY_KEY = "ui.telretra.bot.module.already";
	private static final String MODULE_REFUSED_KEY = "ui.telretra.bot.module.refused";
	private static final String UPGRADE_INSTALLED_KEY = "ui.telretra.bot.upgrade.installed";
	private static final String UPGRADE_ALREADY_KEY = "ui.telretra.bot.upgrade.already";
	private static final String UPGRADE_REFUSED_KEY = "ui.telretra.bot.upgrade.refused";
	private static final String SLOTS_KEY = "telretra_slots";
	/** Upper bound on the slot count a save may declare. */
	private static final int MAX_SAVED_SLOTS = 256;
	/** How far the inventory menu reaches. */
	private static final double MENU_REACH = 4.0;
	/** Told to the owner when a unit's snapshot exceeds its RAM tier. */
	private static final String SNAPSHOT_TOO_LARGE_KEY = "ui.telretra.bot.snapshot_too_large";
	/** Keeps saved data that cannot be decoded as raw instead of dropping it. */
	private static final Codec<Kept<AutomatonData>> KEPT = Kept.codec(
		AutomatonData.CODEC,
		reason -> { });

	/** The visual state id, synced to the client renderer. */
	private static final EntityDataAccessor<Byte> DATA_VISUAL = SynchedEntityData.m_135353_(
		MinerEntity.class, EntityDataSerializers.f_135027_);
	/** The bubble text, empty when there is none. */
	private static final EntityDataAccessor<String> DATA_BUBBLE = SynchedEntityData.m_135353_(
		MinerEntity.class, EntityDataSerializers.f_135030_);
	/** The CPU gauge reading, 0 when the unit is not throttled. */
	private static final EntityDataAccessor<Integer> DATA_GAUGE = SynchedEntityData.m_135353_(
		MinerEntity.class, EntityDataSerializers.f_135028_);
	/** Whether the unit waits on input. */
	private static final EntityDataAccessor<Boolean> DATA_AWAITING_INPUT = SynchedEntityData.m_135353_(
		MinerEntity.class, EntityDataSerializers.f_135035_);
	/** The installed module kits as a bitmask over {@link #KITS}. */
	private static final EntityDataAccessor<Byte> DATA_KITS = SynchedEntityData.m_135353_(
		MinerEntity.class, EntityDataSerializers.f_135027_);
	/** Whether the body cheers after a run that halted cleanly. */
	private static final EntityDataAccessor<Boolean> DATA_CHEERED = SynchedEntityData.m_135353_(
		MinerEntity.class, EntityDataSerializers.f_135035_);
	/** The installed hardware tiers, packed by {@link Upgrade#pack}. */
	private static final EntityDataAccessor<Integer> DATA_HARDWARE = SynchedEntityData.m_135353_(
		MinerEntity.class, EntityDataSerializers.f_135028_);

	/**
	 * How the editor opens, installed by the layer that owns the screens
	 * (a null default would NPE on a premature call).
	 */
	private static BiConsumer<ServerPlayer, MinerEntity> opener =
		(player, miner) -> TelretraMod.LOGGER.warn("No editor opener installed; the miner {} does nothing", miner);

	/** Hands a built black box to the owner's client, installed by the layer that owns the wire. */
	private static BiConsumer<ServerPlayer, BlackBoxData> blackBoxSender = (player, box) -> { };

	/**
	 * Replaced rather than resized whenever the slot count changes, which closes any open menu.
	 */
	private SimpleContainer inventory;
	private AutomatonData data = AutomatonData.empty();

	/** The live unit; null when nothing runs. */
	private @Nullable PersistentExecutionUnit unit;

	/** The session owning this unit's console. */
	private @Nullable LevelPlayerSession session;

	/** What the executed state implies on screen; transient visuals overlay it and expire. */
	private VisualState derived = VisualState.IDLE;
	private @Nullable BlockPos crackAt;
	/**
	 * -1 means no crack is shown.
	 */
	private int crackStage = -1;
	/**
	 * While positive, the flash on screen holds and refreshVisual() leaves it alone.
	 */
	private int visualHoldTicks;
	private int bubbleTicks;
	/** A user pause: freezes execution and is saved with the data. */
	private boolean paused;
	/** Set when the saved unit failed to restore; cleared by a start or a stop. */
	private boolean restoreRefused;
	/** Saved data this build could not decode: kept raw and written back untouched. While set,
	 * the body is inert and every mutation refuses. */
	private Kept.@Nullable Raw<AutomatonData> undecodable;
	/** A single queued step for a paused body. */
	private boolean stepRequested;
	/** Whether the owner was told the snapshot is too large; reset per unit. */
	private boolean snapshotWarned;
	/** Breakpoints by source path, re-applied to each new unit. */
	private final Map<String, Set<Integer>> breakpoints = new HashMap<>();
	/** The unit that just ended, kept so {@link #debugUnit} can still inspect it. */
	private @Nullable PersistentExecutionUnit postMortem;
	/** The last black box sent to the owner. */
	private @Nullable BlackBoxData lastBox;
	/** The run tick of the last box sent for a debug stop. */
	private long boxedTick;

	/** The open free-run window; null when none. */
	private @Nullable FreeRun freeRun;
	/** Changes dropped past the cap (folded into {@link #runReport}'s block count). */
	private int changesPastCap;

	/** The arena bounds, if set. */
	private @Nullable Region arenaBounds;

	/** A free run's start: where and how it began, the inventory counts, and the blocks it changed. */
	public record FreeRun(telretra.content.world.BlockPos start, Direction facing,
			Map<ContentId, Integer> items, Set<telretra.content.world.BlockPos> changed, long startTick) { }

	public MinerEntity(EntityType<? extends MinerEntity> type, Level level) {
		super(type, level, MOVE_TICKS);
		this.data = fresh(); // model resolved from the registered type (sizes the inventory)
		this.inventory = new SimpleContainer(modelSlots());
		m_20242_(true);
	}

	/** The slot count of this body's model. */
	private int modelSlots() {
		return LevelAutomata.slotsOf(LevelAutomata.modelIdOf(m_6095_()));
	}

	/** Clear the inventory and resize it to hold at least {@code slots}, never fewer than the
	 * model's own. */
	private void emptyInventory(int slots) {
		// Example: a model with 16 slots asked for 9 keeps 16; asked for 24, it gets 24.
		int size = Math.max(modelSlots(), slots);
		// When the size already matches, the same container is cleared in place. An open menu on
		// it therefore stays valid and shows it emptied.
		inventory.m_6211_();
		if (inventory.m_6643_() != size) {
			inventory = new SimpleContainer(size);
		}
	}

	/** Empty data wearing this body's model. */
	private AutomatonData fresh() {
		return AutomatonData.empty().withModel(LevelAutomata.modelOf(LevelAutomata.modelIdOf(this.m_6095_())));
	}

	public static void setOpener(BiConsumer<ServerPlayer, MinerEntity> newOpener) {
		opener = newOpener;
	}

	public static void setBlackBoxSender(BiConsumer<ServerPlayer, BlackBoxData> sender) {
		blackBoxSender = sender;
	}

	@Override
	public InteractionResult interacted(Player player, InteractionHand hand) {
		// Off-hand interactions pass, so only the main-hand item is checked against upgrades, kits
		// and the disk.
		if (hand != InteractionHand.MAIN_HAND) {
			return InteractionResult.PASS;
		}
		if (player instanceof ServerPlayer serverPlayer) {
			var held = player.m_21120_(hand);
			// hardware upgrades first, then module kits, then the program disk
			if (held.m_41720_() instanceof UpgradeItem upgrade) {
				upgrade(serverPlayer, held, upgrade);
				return InteractionResult.CONSUME;
			}
			var kit = telretra.common.TelretraContent.moduleKit(held.m_41720_());
			if (kit.isPresent()) {
				install(serverPlayer, held, kit.get());
				return InteractionResult.CONSUME;
			}
			if (held.m_41720_() == telretra.common.TelretraContent.PROGRAM_DISK) {
				return telretra.common.terminal.ProgramDisk.onMiner(serverPlayer, this, held);
			}
			if (player.m_36341_()) {
				var refused = refusal(player.m_20148_());
				if (refused.isPresent()) {
					telretra.compat.world.Compat.tell(serverPlayer,
						telretra.compat.text.Texts.translatable(refused.get()));
				} else {
					serverPlayer.m_5893_(new SimpleMenuProvider(
						(id, inv, p) -> menu(id, inv),
						m_5446_()));
				}
				return InteractionResult.CONSUME;
			}
			opener.accept(serverPlayer, this);
			return InteractionResult.CONSUME;
		}
		// The client returns SUCCESS without acting; all effects happen on the server.
		return InteractionResult.SUCCESS;
	}

	/** Consume one item from a right-click stack, honoring creative infinity. */
	private static void useUp(ItemStack stack, Player player) {
		if (!player.m_150110_().f_35937_) {
			stack.m_41774_(1);
		}
	}

	/** Empty when {@code player} may take the body; otherwise the refusal's translation key. */
	public Optional<String> refusal(UUID player) {
		// The order decides which message the player gets. Unreadable data comes first, because
		// canControl is also false then. A work area refuses even the owner. The running check
		// comes last.
		if (undecodable != null) return Optional.of(DATA_UNREADABLE_KEY);
		if (data.area().isPresent()) return Optional.of(REFUSED_ARENA_KEY);
		// only the owner may take the body (unclaimed bodies stay open)
		if (!canControl(player)) return Optional.of(NOT_OWNER_KEY);
		if (!data.state().isTerminal()) return Optional.of(REFUSED_RUNNING_KEY);
		return Optional.empty();
	}

	/**
	 * Install a disk's module kit: adds its API functions to this body, broadcast via
	 * {@link #DATA_KITS}. A kit already present is reported and the disk kept; bodies with a
	 * work area or a foreign owner refuse.
	 */
	private void install(ServerPlayer player, ItemStack stack, ContentId kit) {
		// Unlike refusal(), this does not check for a running program, so a kit can go into a
		// working body. An undecodable body is refused through canControl.
		if (data.area().isPresent() || !canControl(player.m_20148_())) {
			telretra.compat.world.Compat.tell(player, telretra.compat.text.Texts.translatable(MODULE_REFUSED_KEY));
			return;
		}
		// the disk's own item id, for the quest event
		var item = LevelWorldAccess.idOf(
			net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
		// Java masks shift counts to five bits, so a kit missing from KITS gives 1 << 31. The byte
		// cast below turns that into 0 and leaves the mask as it was.
		int bit = 1 << KITS.indexOf(kit);
		// kits() includes the model's own kit, so installing that kit is reported as already
		// present and the disk is kept.
		if (kits().contains(kit)) {
			telretra.compat.world.Compat.tell(player, telretra.compat.text.Texts.translatable(MODULE_ALREADY_KEY));
		} else {
			Component name = stack.m_41786_(); // the title BEFORE the item is spent
			f_19804_.m_135381_(DATA_KITS, (byte) (f_19804_.m_135370_(DATA_KITS) | bit));
			useUp(stack, player);
			String added = telretra.lang.api.ApiFunctions.ALL.stream()
				.filter(fn -> fn.models().contains(kit.path()))
				.map(telretra.lang.api.ApiFunctionInfo::name).sorted()
				.collect(Collectors.joining(", "));
			telretra.compat.world.Compat.tell(player,
				telretra.compat.text.Texts.translatable(MODULE_INSTALLED_KEY, name, added));
			// a chirp and a puff where it happened
			var level = telretra.compat.world.Levels.of(player);
			level.m_5594_(null, blockPos(), net.minecraft.sounds.SoundEvents.f_12471_,
				net.minecraft.sounds.SoundSource.NEUTRAL, 1.0F, 1.0F);
			level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123748_,
				m_20185_(), m_20186_() + m_20206_(), m_20189_(), 12, 0.4, 0.3, 0.4, 0.0);
			telretra.common.playtest.PlaytestLog.global()
				.sandbox(level.m_46467_(), player.m_20148_(), "hardware_installed");
		}
		// the quest and advancement beats fire whether or not the kit was new
		telretra.common.quest.Quests.event(player, Quest.Event.INSTALL, item);
		TelretraAdvancements.fire(player, "module_installed:" + kit.path(), 1);
		// Masked with 0xFF because the byte widens with sign extension; with bit 7 set, bitCount
		// would otherwise count 24 extra ones.
		TelretraAdvancements.fire(player, "modules", Integer.bitCount(f_19804_.m_135370_(DATA_KITS) & 0xFF));
	}

	/** This body's kits: the model's own plus the installed ones, as an unmodifiable sorted set. */
	public Set<ContentId> kits() {
		Set<ContentId> kits = new TreeSet<>();
		kits.add(LevelAutomata.modelIdOf(m_6095_())); // the model's own kit
		int mask = f_19804_.m_135370_(DATA_KITS);
		for (int bit = 0; bit < KITS.size(); bit++) {
			if ((mask & (1 << bit)) != 0) kits.add(KITS.get(bit));
		}
		return java.util.Collections.unmodifiableSet(kits);
	}

	/**
	 * Install a hardware upgrade or a cargo bay. A higher tier installs and returns the replaced
	 * part; an equal or lower tier is reported and the item kept. Refused like {@link #refusal}.
	 */
	private void upgrade(ServerPlayer player, ItemStack stack, UpgradeItem disk) {
		if (refusal(player.m_20148_()).isPresent()) {
			telretra.compat.world.Compat.tell(player, telretra.compat.text.Texts.translatable(UPGRADE_REFUSED_KEY));
			return;
		}
		// the item's own id, for the quest event and the advancement
		var piece = LevelWorldAccess.idOf(
			net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
		Upgrade kind = disk.kind();
		// Cargo is installed by growing the inventory instead of changing the model, so the slot
		// count is passed alongside the hardware.
		int installed = kind.tierOf(data.hardware(), inventory.m_6643_());
		// An equal or lower tier changes nothing and spends nothing.
		if (disk.tier() <= installed) {
			// nothing to gain: say so and keep the item; the quest event still fires
			telretra.compat.world.Compat.tell(player, telretra.compat.text.Texts.translatable(
				UPGRADE_ALREADY_KEY, kind.line(installed)));
			telretra.common.quest.Quests.event(
				player, Quest.Event.INSTALL, piece);
			return;
		}
		if (kind == Upgrade.CARGO) {
			growInventory(kind.value(disk.tier()));
		} else {
			data = data.withModel(new AutomatonModel(
				data.type(), kind.install(data.hardware(), disk.tier())));
		}
		Component name = stack.m_41786_(); // the title BEFORE the item is spent
		useUp(stack, player);
		// the replaced part goes back to the player
		telretra.common.TelretraContent.upgradeItem(kind, installed)
			.ifPresent(part -> player.m_150109_().m_150079_(
				new net.minecraft.world.item.ItemStack(part)));
		telretra.compat.world.Compat.tell(player, telretra.compat.text.Texts.translatable(
			UPGRADE_INSTALLED_KEY, name, kind.line(disk.tier())));
		// a chirp and a puff where it happened
		var level = telretra.compat.world.Levels.of(player);
		level.m_5594_(null, blockPos(), net.minecraft.sounds.SoundEvents.f_12471_,
			net.minecraft.sounds.SoundSource.NEUTRAL, 1.0F, 1.0F);
		level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123748_,
			m_20185_(), m_20186_() + m_20206_(), m_20189_(), 12, 0.4, 0.3, 0.4, 0.0);
		telretra.common.playtest.PlaytestLog.global()
			.sandbox(level.m_46467_(), player.m_20148_(), "hardware_installed");
		telretra.common.quest.Quests.event(
			player, Quest.Event.INSTALL, piece);
		TelretraAdvancements.fire(player, "upgrade_installed", 1);
		TelretraAdvancements.fire(player, "upgrade_installed:" + piece.path(), 1);
	}

	/** Grow the inventory to at least {@code slots}, keeping every item in its slot. */
	private void growInventory(int slots) {
		// Never shrinks: a cargo value below the current slot count keeps the current size.
		SimpleContainer grown = new SimpleContainer(Math.max(inventory.m_6643_(), slots));
		for (int i = 0; i < inventory.m_6643_(); i++) {
			grown.m_6836_(i, inventory.m_8016_(i));
		}
		inventory = grown;
	}

	/** The installed hardware tiers, packed by {@link Upgrade#pack}. */
	public int hardwareTiers() {
		return f_19804_.m_135370_(DATA_HARDWARE);
	}

	/** Set the installed kit bitmask. */
	void setInstalledKits(byte kits) {
		f_19804_.m_135381_(DATA_KITS, kits);
	}

	private ChestMenu menu(int id, Inventory inv) {
		// Captured at open time so that the validity check can tell when growInventory or
		// emptyInventory has replaced the container.
		SimpleContainer held = inventory;
		// the chest menus top out at six rows
		int size = held.m_6643_();
		// Example: 16 slots give (16 + 10) / 9 = 2 rows, 18 slots with 2 filler slots; 17 slots
		// give 3 rows with 10 filler slots. From 53 slots on, the result is capped at six rows.
		// Rows is never below 1, so the index below stays in range.
		int rows = Math.min(CHEST_MENUS.size(), (size + 2 + 8) / 9); // (size + 2) rounded up to rows
		// filler slots pad the inventory to whole rows
		SimpleContainer spare = new SimpleContainer(Math.max(0, rows * 9 - size));
		return new ChestMenu(CHEST_MENUS.get(rows - 1), id, inv,
			new CompoundContainer(held, spare), rows) {
			@Override public boolean m_6875_(Player player) {
				// closes once the inventory is replaced or the body can no longer be taken
				return MinerEntity.this.m_6084_()
					&& held.equals(MinerEntity.this.inventory)
					&& MinerEntity.this.refusal(player.m_20148_()).isEmpty()
					&& MinerEntity.this.reaches(player, MENU_REACH);
			}

			@Override public void m_6877_(Player player) {
				super.m_6877_(player);
				// Only the filler container is passed here; the miner's own inventory is never
				// handed over on close.
				this.m_150411_(player, spare);
			}
		};
	}

	/**
	 * Pick the miner up into its item: the data and the inventory are stored on the server
	 * under this body's id, and the item carries that id and the installed kits.
	 */
	private void pickUp(ServerPlayer player, ServerLevel level) {
		var refused = refusal(player.m_20148_());
		if (refused.isPresent()) {
			telretra.compat.world.Compat.tell(player, telretra.compat.text.Texts.translatable(refused.get()));
			return;
		}
		int size = inventory.m_6643_();
		List<ItemStack> items = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			items.add(inventory.m_8016_(i));
		}
		StoredAutomata.of(Objects.requireNonNull(level.m_7654_()))
			.put(uuid(), new StoredAutomata.Stored(persisted().withSequence(0L), items));
		ItemStack item = new ItemStack(TelretraContent.automatonItem(m_6095_()));
		// the stack carries the installed kits, so a re-placed body keeps them
		byte kits = f_19804_.m_135370_(DATA_KITS);
		telretra.compat.stack.StackData.edit(item, tag -> {
			tag.putString(STORED_KEY, uuid().toString());
			// A mask of 0 writes no kit tag.
			if (kits != 0) tag.putByte(KITS_KEY, kits);
		});
		player.m_150109_().m_150079_(item);
		// The body is removed only after its data is stored and the item is handed over.
		m_146870_();
		telretra.common.playtest.PlaytestLog.global().sandbox(level.m_46467_(), player.m_20148_(), "automaton_stored");
	}

	/** Restore a stored unit onto this fresh miner: its data and a copy of its inventory. */
	void restore(StoredAutomata.Stored stored) {
		data = stored.data();
		// Sized to the stored items, but never below the model's own slot count.
		emptyInventory(stored.items().size());
		for (int i = 0; i < stored.items().size(); i++) {
			inventory.m_6836_(i, stored.items().get(i).m_41777_());
		}
		m_146922_(toYaw(data.facing()));
		// The stored pause flag is not carried over; a restored body starts unpaused.
		paused = false;
		show(VisualState.of(data.state(), null));
	}

	/** The current visual state, as written by the server tick (client-readable). */
	public VisualState visual() {
		return VisualState.of(f_19804_.m_135370_(DATA_VISUAL));
	}

	/** The CPU gauge reading: 0 when not throttled, else the cycles of the last slice. */
	public int gauge() {
		return f_19804_.m_135370_(DATA_GAUGE);
	}

	/** Whether the unit waits on input. */
	public boolean awaitingInput() {
		return f_19804_.m_135370_(DATA_AWAITING_INPUT);
	}

	/** Whether the body cheers ({@link #DATA_CHEERED}). */
	public boolean cheered() {
		return f_19804_.m_135370_(DATA_CHEERED);
	}

	/** Start cheering; a new start clears it. */
	public void cheer() {
		f_19804_.m_135381_(DATA_CHEERED, true);
	}

	/** The current speech bubble, if one is showing. */
	public Optional<String> bubble() {
		String text = f_19804_.m_135370_(DATA_BUBBLE);
		return text.isEmpty() ? Optional.empty() : Optional.of(text);
	}

	/**
	 * Show {@code text} above the miner for {@link #BUBBLE_TICKS}, cut to
	 * {@link #BUBBLE_MAX_CHARS}.
	 */
	public void say(String text) {
		int end = Math.min(text.length(), BUBBLE_MAX_CHARS);
		// The cut only happens when the text is longer than the limit, so end is 256 here and end
		// - 1 is always a valid index. Example: a high surrogate at index 255 leaves a 255-char
		// bubble.
		if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
			end--; // never sever a surrogate pair
		}
		f_19804_.m_135381_(DATA_BUBBLE, text.substring(0, end));
		bubbleTicks = BUBBLE_TICKS;
	}

	private void setVisual(VisualState visual) {
		f_19804_.m_135381_(DATA_VISUAL, visual.id());
	}

	/** Record the executed state's visual and show it at once, ending any held flash. */
	private void show(VisualState visual) {
		derived = visual;
		visualHoldTicks = 0;
		refreshVisual();
	}

	/** Show the executed state, except that a paused body reads as paused unless its restore
	 * was refused. A held flash is left alone. */
	private void refreshVisual() {
		if (visualHoldTicks == 0) {
			// A refused restore shows its FAULTED state rather than PAUSED.
			setVisual(paused && !restoreRefused ? VisualState.PAUSED : derived);
		}
	}

	public boolean paused() {
		return paused;
	}

	/** Freeze the running unit; it resumes where it stopped. */
	public void pause() {
		// With no unit, paused stays false.
		if (unit == null) return; // nothing runs, nothing to freeze
		paused = true;
		visualHoldTicks = 0; // the held compiling flash ends
		refreshVisual();
	}

	public void resume() {
		paused = false;
		stepRequested = false; // resuming withdraws a pending step request
		refreshVisual();
	}

	/** Queue one step for a paused body; the body stays paused after it. */
	public void requestStep() {
		// Ignored unless the body is paused.
		if (paused) stepRequested = true;
	}

	/** One-shot: does the next tick owe a single step? Reading clears it. */
	boolean takeStepRequest() {
		boolean step = stepRequested;
		stepRequested = false;
		return step;
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// The client only animates and then returns; the timers and synced writes below run on the
		// server alone.
		if (telretra.compat.world.Levels.of(this).m_5776_()) {
			// the glide length follows the motor tier
			glider().setLength(AutomatonModel.Hardware.scaleTicks(
				MOVE_TICKS, Upgrade.MOTOR.value(Upgrade.MOTOR.tier(hardwareTiers()))));
			glider().interpolate();
			VisualState v = visual();
			if (v == VisualState.OVERHEATED) {
				telretra.compat.world.Levels.of(this).m_7106_(
					net.minecraft.core.particles.ParticleTypes.f_123762_,
					m_20208_(0.5), m_20186_() + 1.2, m_20262_(0.5), 0.0, 0.05, 0.0);
			} else if (v == VisualState.FAULTED && f_19796_.m_188503_(4) == 0) {
				// a faint spark about every fourth tick
				telretra.compat.world.Levels.of(this).m_7106_(net.minecraft.core.particles.ParticleTypes.f_175830_,
					m_20208_(0.8), m_20187_(), m_20262_(0.8), 0.0, 0.0, 0.0);
			}
			return;
		}
		// The bubble is cleared by writing "" once its timer runs out.
		if (bubbleTicks > 0 && --bubbleTicks == 0) {
			f_19804_.m_135381_(DATA_BUBBLE, "");
		}
		if (visualHoldTicks > 0 && --visualHoldTicks == 0) {
			refreshVisual();
		}
		// synced values are only written when they change
		boolean awaiting = unit != null && unit.awaitingInput();
		if (awaiting != f_19804_.m_135370_(DATA_AWAITING_INPUT)) {
			f_19804_.m_135381_(DATA_AWAITING_INPUT, awaiting);
		}
		// The slot count is packed in as well, so the client learns the cargo tier.
		int packed = Upgrade.pack(data.hardware(), inventory.m_6643_());
		if (packed != f_19804_.m_135370_(DATA_HARDWARE)) {
			f_19804_.m_135381_(DATA_HARDWARE, packed);
		}
	}

	public SimpleContainer inventory() {
		return inventory;
	}

	public AutomatonData data() {
		return data;
	}

	public Direction facing() {
		return data.facing();
	}

	public void setFacing(Direction facing) {
		data = data.withFacing(facing);
		m_146922_(toYaw(facing));
	}

	public void setModel(AutomatonModel model) {
		data = data.withModel(model);
	}

	void setSequence(long sequence) {
		data = data.withSequence(sequence);
	}

	public Optional<UUID> owner() {
		return data.owner();
	}

	/**
	 * May {@code player} control this unit? The owner may; an unowned unit is open to anyone;
	 * an undecodable body refuses everyone.
	 */
	public boolean canControl(UUID player) {
		// Unowned bodies are open to anyone; undecodable ones are closed to everyone.
		return undecodable == null && data.owner().map(player::equals).orElse(true);
	}

	/** The work area, if this unit has one. */
	public Optional<Region> area() {
		return data.area().map(AreaData::region);
	}

	public Optional<Region> arenaBounds() {
		return Optional.ofNullable(arenaBounds);
	}

	public void setArenaBounds(Region bounds) {
		this.arenaBounds = bounds;
	}

	/** Claim this body and its work area together. */
	public void claim(UUID owner, Region area) {
		data = data.claimedBy(owner, new AreaData(area));
	}

	public void claim(UUID owner) {
		data = data.withOwner(owner);
	}

	Optional<PersistentExecutionUnit> unit() {
		return Optional.ofNullable(unit);
	}

	/**
	 * The VM of the live unit, or of the last one after it ended, so a finished program can
	 * still be inspected. Empty for units that are not VM units.
	 */
	public Optional<VmExecutionUnit> debugUnit() {
		// The live unit is preferred; postMortem is used only after it has ended.
		PersistentExecutionUnit u = unit != null ? unit : postMortem;
		return u instanceof ExecutionUnitFactory.VmUnit vm
			? Optional.of(vm.unit())
			: Optional.empty();
	}

	/** The last black box sent to the owner. */
	public Optional<BlackBoxData> lastBox() {
		return Optional.ofNullable(lastBox);
	}

	/** Arm or disarm the live VM's keyframe recorder, bounded by the RAM tier's snapshot size. */
	void armKeyframe(boolean armed) {
		if (unit instanceof ExecutionUnitFactory.VmUnit vm) {
			vm.unit().armKeyframe(armed ? telretra.common.persistence.VmSnapshotData
				.maxBytes(data.hardware().ramBytes()) : 0L);
		}
	}

	/**
	 * One debugger action from the client. Anything that cannot apply is a no-op.
	 */
	public void debugControl(telretra.common.debug.DebugOp op, String path, int line) {
		// decoding a recording and toggling breakpoints also work on a finished unit
		switch (op) {
			case REWIND, FORWARD, SNAPSHOT -> {
				var viewed = debugUnit();
				if (viewed.isEmpty()) return;
				VmExecutionUnit vm = viewed.get();
				try {
					if (op == telretra.common.debug.DebugOp.REWIND) vm.rewind(line);
					else if (op == telretra.common.debug.DebugOp.FORWARD) vm.forward(line);
					// SNAPSHOT only re-sends the box below
				} catch (IllegalStateException refused) {
					TelretraMod.LOGGER.error("Miner {}: rewind refused: {}", uuid(), refused.getMessage());
					return;
				}
				sendBox(causeOf(vm));
				return;
			}
			case BREAKPOINT_TOGGLE -> {
				toggleBreakpoint(path, line);
				return;
			}
			default -> { /* the control actions below need a live unit */ }
		}
		// The step, slow and continue actions need a live unit; once the unit has ended they do
		// nothing.
		if (unit == null) return;
		var vm = debugUnit();
		switch (op) {
			case STEP_OVER, STEP_OUT, STEP_INTO -> {
				vm.ifPresent(u -> u.stepMode(switch (op) {
					case STEP_OVER -> telretra.lang.vm.debug.DebugSession.Mode.STEP_OVER;
					case STEP_OUT -> telretra.lang.vm.debug.DebugSession.Mode.STEP_OUT;
					default -> telretra.lang.vm.debug.DebugSession.Mode.STEP_INTO;
				}));
				// pause() must come first, because requestStep() only queues a step on a paused
				// body. The check above guarantees a unit, so pause() takes effect.
				pause();
				requestStep();
			}
			case SLOW_TOGGLE -> {
				if (vm.isEmpty()) return;
				// engaging slow motion pauses the body and queues a step
				if (vm.get().toggleSlow()) {
					// Same order as the steps above: pause, then queue, or the step request is
					// dropped.
					pause();
					requestStep();
				}
			}
			case CONTINUE -> resume();
			default -> { }
		}
	}

	/**
	 * Toggle one breakpoint. With a VM present, the line is resolved against its sources first;
	 * an unknown file or a line with no code is ignored.
	 */
	private void toggleBreakpoint(String path, int line) {
		var vm = debugUnit();
		// Without a VM the raw line is stored, and it is resolved when the next unit applies the
		// breakpoints.
		int resolved = line;
		if (vm.isPresent()) {
			var sources = vm.get().sources();
			var file = sources == null
				? java.util.Optional.<telretra.lang.source.SourceFile>empty()
				: sources.find(path);
			if (file.isEmpty()) return; // a file the unit does not know
			resolved = vm.get().debugger().toggleBreakpoint(file.get().id(), line);
			if (resolved < 0) return; // no code on this line
		}
		var lines = breakpoints.computeIfAbsent(path, p -> new HashSet<>());
		// Toggles in the stored set to mirror the toggle just made in the VM.
		if (!lines.remove(resolved)) lines.add(resolved);
		if (vm.isPresent()) sendBox(causeOf(vm.get()));
	}

	/** Register every remembered breakpoint in a new VM, keeping the lines they resolve to;
	 * two that resolve to the same line collapse into one. */
	private void applyBreakpoints(VmExecutionUnit vm) {
		var sources = vm.sources();
		if (sources == null) {
			return; // no sources to resolve against
		}
		Map<String, Set<Integer>> resolved = new java.util.HashMap<>();
		for (var entry : breakpoints.entrySet()) {
			var file = sources.find(entry.getKey());
			if (file.isEmpty()) {
				continue; // the program no longer has this file: the breakpoints are dropped
			}
			Set<Integer> lines = new HashSet<>();
			for (int line : entry.getValue()) {
				int at = vm.debugger().toggleBreakpoint(file.get().id(), line);
				if (at >= 0 && !lines.add(at)) {
					// already set by another line: toggling again would clear it, so set it back
					vm.debugger().toggleBreakpoint(file.get().id(), at);
				}
			}
			resolved.put(entry.getKey(), lines);
		}
		// The stored lines are replaced by the lines they resolved to, so later toggles match the
		// VM's own lines.
		breakpoints.clear();
		breakpoints.putAll(resolved);
	}

	/** Why the box is sent: a fault first, then overheating, then the debugger's last stop. */
	private BlackBoxData.Cause causeOf(VmExecutionUnit vm) {
		if (vm.vm().status() == telretra.lang.vm.VmStatus.FAULTED) return BlackBoxData.Cause.FAULTED;
		if (data.state() == telretra.content.runtime.AutomatonState.OVERHEATED) {
			return BlackBoxData.Cause.OVERHEATED;
		}
		return switch (vm.debugger().lastStop()) {
			case BREAKPOINT -> BlackBoxData.Cause.BREAKPOINT;
			case STEP -> BlackBoxData.Cause.STEP;
			case NONE -> BlackBoxData.Cause.SNAPSHOT;
		};
	}

	/** Build the black box and hand it to the owner's client if they are online. */
	private void sendBox(BlackBoxData.Cause cause) {
		var player = onlineOwner();
		var vm = debugUnit();
		// With no owner online, or nothing to inspect, lastBox keeps its old value.
		if (player == null || vm.isEmpty()) return;
		lastBox = telretra.common.debug.BlackBoxes.build(vm.get(), cause);
		blackBoxSender.accept(player, lastBox);
	}

	/** The owner, if online (null for an unowned unit or an offline owner). */
	private @Nullable ServerPlayer onlineOwner() {
		return telretra.compat.world.Levels.of(this) instanceof ServerLevel level
			? data.owner().map(level.m_7654_().m_6846_()::m_11259_).orElse(null) : null;
	}

	/** The console output so far. */
	public String console() {
		return session == null ? "" : session.console();
	}

	/** Flush the session's pending messages. */
	void flushMessages() {
		if (session != null) session.flush();
	}

	/** Start this miner's unit from a single source file. Returns whether it runs. */
	public boolean start(String source, @Nullable UUID owner, ExecutionUnitFactory factory) {
		// A single source is run as a one-file project named main.c.
		return start(Map.of("main.c", source), owner, factory);
	}

	/**
	 * Start this miner's unit from a project of source files. Returns whether it runs; on a
	 * failed build the compile error state is shown.
	 */
	public boolean start(Map<String, String> files, @Nullable UUID owner, ExecutionUnitFactory factory) {
		if (undecodable != null) {
			tellOwner(owner, DATA_UNREADABLE_KEY);
			return false;
		}
		// close whatever free-run was open, unreported
		endRun(false);
		f_19804_.m_135381_(DATA_CHEERED, false);
		ProjectData project = ProjectData.of(files);
		// an unowned body is claimed by whoever starts it
		UUID effective = data.owner().orElse(owner);
		// session() throws off the server, so nothing below this line runs on a client.
		this.session = session(effective);
		this.paused = false;
		this.stepRequested = false;
		this.restoreRefused = false;
		this.snapshotWarned = false;
		this.postMortem = null;
		this.lastBox = null;
		this.boxedTick = 0;
		long seed = factory.seedFor(
			telretra.compat.world.Levels.of(this) instanceof ServerLevel level ? level.m_7328_() : 0,
			this.uuid());
		// An empty factory result leaves unit null, which produces the HALTED state and the
		// compile error below.
		this.unit = factory.create(files, data.hardware(), seed, session, session.locale()).orElse(null);
		this.changesPastCap = 0;
		// a free-run window opens only when a unit was built and the body has no work area
		this.freeRun = unit != null && area().isEmpty()
			? new FreeRun(
				LevelWorldAccess.fromLevel(blockPos()), facing(),
				LevelWorldAccess.inventoryOf(inventory).counts(),
				new HashSet<>(), telretra.compat.world.Levels.of(this) instanceof ServerLevel sl
					? LevelAutomata.tickOf(sl) : 0L)
			: null;
		// Runs after the unit exists, so remembered breakpoints carry over to each new run.
		debugUnit().ifPresent(this::applyBreakpoints);
		this.data = data.withProgram(Optional.ofNullable(effective), project,
			unit == null ? AutomatonState.HALTED : AutomatonState.RUNNABLE);
		if (unit == null) {
			show(VisualState.COMPILE_ERROR);
		} else {
			show(VisualState.RUNNING);
			// The order matters: show() zeroes the hold, so the hold is set after it. COMPILING is
			// then written directly, and once the hold runs out refreshVisual() brings back the
			// RUNNING state that show() recorded.
			visualHoldTicks = COMPILING_TICKS; // flash the compiling state first
			setVisual(VisualState.COMPILING);
		}
		return unit != null;
	}

	/** Tell {@code owner} the keyed message if they are in this level. Returns whether anyone heard. */
	private boolean tellOwner(@Nullable UUID owner, String key) {
		boolean heard = false;
		if (owner != null
				&& telretra.compat.world.Levels.of(this) instanceof ServerLevel level) {
			for (ServerPlayer player : level.m_8795_(p -> p.m_20148_().equals(owner))) {
				telretra.compat.world.Compat.tell(player, telretra.compat.text.Texts.translatable(key));
				heard = true;
			}
		}
		return heard;
	}

	/** A new session for this miner's unit; server only. */
	private LevelPlayerSession session(@Nullable UUID owner) {
		if (telretra.compat.world.Levels.of(this) instanceof ServerLevel level) {
			return new LevelPlayerSession(owner, level, this.uuid());
		}
		throw new IllegalStateException("Miners run on the server only");
	}

	/** Stop the unit, close and report the free-run window, and show the body idle. */
	public void stop() {
		// endRun runs while the data still holds the state the program reached. So a manual stop
		// of a running unit does not count as HALTED for the ran_ticks beat; only a program that
		// halted on its own does.
		endRun(true);
		if (undecodable != null) return; // an undecodable body keeps its saved state untouched
		this.unit = null;
		this.postMortem = null;
		this.lastBox = null;
		this.boxedTick = 0;
		this.paused = false;
		this.stepRequested = false;
		this.restoreRefused = false; // no unit, no refusal to show
		this.snapshotWarned = false; // the next unit gets a fresh warning
		this.data = data.withProgram(data.owner(), data.project(), AutomatonState.HALTED);
		f_19804_.m_135381_(DATA_GAUGE, 0);
		show(VisualState.IDLE);
	}

	/** Like {@link #stop}, but without a run report and showing the emergency stop state. */
	public void emergencyStop() {
		// Clearing the window first leaves endRun nothing to close, so an emergency stop sends
		// neither a report nor a run to the quests.
		freeRun = null;
		stop();
		// Shown after stop(), replacing the IDLE state that stop() set.
		show(VisualState.EMERGENCY_STOP);
	}

	/**
	 * Close this body's free-run window: award the run time to the online owner, optionally tell
	 * them the run report, and pass the run to the quests.
	 */
	public void endRun(boolean report) {
		FreeRun ended = freeRun;
		freeRun = null;
		// The field is cleared before the server check, so the window closes on either side.
		if (ended == null || !(telretra.compat.world.Levels.of(this) instanceof ServerLevel level)) {
			return; // no open window, or not on the server
		}
		// freeze the changed set for the report and the quests
		FreeRun run = new FreeRun(ended.start(), ended.facing(), ended.items(), Set.copyOf(ended.changed()),
			ended.startTick());
		@Nullable ServerPlayer owner = data.owner()
			.map(level.m_7654_().m_6846_()::m_11259_).orElse(null);
		if (owner != null) {
			// The tick difference is a long. It is clamped into int range, and a negative
			// difference becomes 0.
			int runTime = Numbers.clamp(
				LevelAutomata.tickOf(level) - run.startTick(), 0, Integer.MAX_VALUE);
			TelretraAdvancements.award(
				owner, TelretraAdvancements.AUTOMATON_RUN_TIME, runTime);
			if (report) {
				if (data.state() == telretra.content.runtime.AutomatonState.HALTED) {
					TelretraAdvancements.fire(owner, "ran_ticks", runTime);
				}
				telretra.compat.world.Compat.tell(owner, runReport(run, runTime));
			}
		}
		telretra.common.quest.Quests.runEnded(this, run);
	}

	/** The run report: the run's duration, the blocks it changed, and up to
	 * {@link #REPORT_STACKS} gained stacks. */
	private Component runReport(FreeRun run, int ticks) {
		// Example: 30 ticks give "1.5". Locale.ROOT keeps the decimal point a dot.
		String seconds = String.format(Locale.ROOT, "%.1f", ticks / 20.0);
		List<Component> stacks = new ArrayList<>();
		for (var gained : QuestCheck.gained(run.items(),
				LevelWorldAccess.inventoryOf(inventory).counts()).entrySet()) {
			if (stacks.size() == REPORT_STACKS) break;
			ContentId id = gained.getKey();
			// Ids missing from the item registry are skipped and do not count toward the cap.
			BuiltInRegistries.f_257033_.m_6612_(new net.minecraft.resources.ResourceLocation(
					id.namespace(), id.path())).ifPresent(item -> stacks.add(
				telretra.compat.text.Texts.translatable(
					"ui.telretra.quest.stack", item.m_7626_(new net.minecraft.world.item.ItemStack(item)),
					gained.getValue())));
		}
		int changed = run.changed().size() + changesPastCap;
		return stacks.isEmpty()
			? telretra.compat.text.Texts.translatable(RUN_REPORT_BARE_KEY, seconds, changed)
			: telretra.compat.text.Texts.translatable(RUN_REPORT_KEY, seconds, changed,
				net.minecraft.network.chat.ComponentUtils.m_178433_(
					stacks, net.minecraft.network.chat.ComponentUtils.f_178421_));
	}

	/** Record one changed block in the open run. Past {@link #MAX_CHANGES} only new positions
	 * are counted. */
	public void recordChange(telretra.content.world.BlockPos pos) {
		// Read once into a local so the window cannot be swapped between the check and the use.
		FreeRun run = freeRun;
		if (run == null) return; // no open run
		// Positions past the cap are never added to the set, so the same new position changed
		// twice is counted twice.
		if (run.changed().size() < MAX_CHANGES) {
			run.changed().add(pos);
		} else if (!run.changed().contains(pos)) {
			changesPastCap++;
		}
	}

	/**
	 * Make sure a unit exists, restoring it from the saved snapshot if needed. Nothing is
	 * restored for a refused restore, a terminal state or a pending run window; a failed
	 * restore marks the body refused and shows it faulted.
	 */
	boolean ensureUnit(ExecutionUnitFactory factory) {
		if (unit != null) return true;
		// A pending run window blocks a restore as well. A refused restore stays refused until
		// start, stop or a reload clears it.
		if (restoreRefused || data.state().isTerminal() || data.run().isPresent()) return false;
		this.session = session(data.owner().orElse(null));
		Optional<PersistentExecutionUnit> restored = factory.restore(
			data.project().files(), data.snapshot(), data.hardware(), session, session.locale());
		if (restored.isEmpty()) {
			// the saved state stays as it is, nothing runs
			this.restoreRefused = true;
			show(VisualState.FAULTED);
			TelretraMod.LOGGER.warn("Miner {}: saved unit refused on restore ({} bytes, {}); kept as saved, not running",
				this.uuid(), data.snapshot().unit().remaining(), data.hardware());
			return false;
		}
		this.unit = restored.get();
		// the console shows what the unit printed before it was saved
		session.seedConsole(restored.get().forwardedConsole());
		debugUnit().ifPresent(this::applyBreakpoints);
		return true;
	}

	/** Reflect the automaton's state after a tick onto the data record and the visuals. */
	void syncFrom(Automaton automaton) {
		data = data.withState(automaton.state(),
			automaton.pendingAction().map(Automaton.PendingAction::remainingTicks).orElse(0));
		// a debugger stop pauses the body; in slow motion the next step is queued at once
		boolean stopped = unit != null && unit.debugStopped();
		if (stopped) {
			paused = true;
			// In slow motion, each stop queues the next step so that stepping goes on by itself.
			if (debugUnit().map(VmExecutionUnit::slow).orElse(false)) stepRequested = true;
		}
		// a terminal state drops the unit but keeps it for inspection
		boolean terminal = automaton.state().isTerminal();
		if (terminal) {
			// postMortem keeps the ended unit so that debugUnit() and the rewind actions still
			// reach it.
			postMortem = unit;
			unit = null;
			paused = false;
			// Bodies with a work area never cheer.
			if (automaton.state() == AutomatonState.HALTED && area().isEmpty()) {
				cheer();
			}
		}
		if (automaton.state() == AutomatonState.FAULTED) {
			sendBox(BlackBoxData.Cause.FAULTED);
		} else if (automaton.state() == AutomatonState.OVERHEATED) {
			sendBox(BlackBoxData.Cause.OVERHEATED);
		} else if (stopped && !terminal && automaton.ticksRun() != boxedTick) {
			// only once per stop, not again every tick the body stays stopped
			boxedTick = automaton.ticksRun();
			sendBox(debugUnit().map(this::causeOf).orElse(BlackBoxData.Cause.PAUSED));
		}
		// Set directly rather than through show(), so a held flash keeps running.
		this.derived = VisualState.of(automaton.state(),
			automaton.pendingAction().map(Automaton.PendingAction::command).orElse(null),
			automaton.throttled());
		showCrack(automaton.pendingAction().orElse(null));
		// the gauge shows the last slice's cycles only while throttled
		int gauge = automaton.throttled()
			? (int) Math.min(Integer.MAX_VALUE, automaton.lastSliceCycles())
			: 0;
		if (gauge != f_19804_.m_135370_(DATA_GAUGE)) {
			f_19804_.m_135381_(DATA_GAUGE, gauge);
		}
		refreshVisual();
	}

	/**
	 * Show a pending dig as the block-crack overlay on its target, advanced by the elapsed
	 * fraction. Any other pending action clears the overlay. Server only.
	 */
	private void showCrack(Automaton.@Nullable PendingAction pending) {
		if (!(pending != null && pending.command() instanceof WorldCommand.DigBlock dig)) {
			clearCrack();
			return;
		}
		var at = LevelWorldAccess.toLevel(dig.pos());
		if (telretra.compat.world.Levels.of(this).m_8055_(at)
				.m_60800_(telretra.compat.world.Levels.of(this), at) == 0.0F) {
			clearCrack(); // instantly broken blocks show no crack
			return;
		}
		int total = pending.durationTicks();
		// Elapsed fraction mapped onto stages 0 to 9. Example: 20 ticks total with 5 remaining
		// gives 10 * 15 / 20 = 7. It is computed in long so that 10 times the elapsed ticks cannot
		// overflow.
		int stage = (int) Math.min(9L, 10L * (total - pending.remainingTicks()) / total);
		// The overlay is sent only when its stage or target changes, not every tick.
		if (stage != crackStage || !Objects.equals(at, crackAt)) {
			((ServerLevel) telretra.compat.world.Levels.of(this)).m_6801_(
				entityId(), at, stage);
			crackAt = at;
			crackStage = stage;
		}
	}

	/** Remove the crack overlay this miner shows, if any. */
	void clearCrack() {
		if (crackAt != null && telretra.compat.world.Levels.of(this) instanceof ServerLevel level) {
			// Stage -1 removes the overlay for this entity id.
			level.m_6801_(entityId(), crackAt, -1);
		}
		crackAt = null;
		crackStage = -1;
	}

	/** The data as it should be saved, with the pause flag and the unit's snapshot. A snapshot
	 * larger than the RAM tier allows is not saved: the body is saved halted and the owner is
	 * told once. */
	AutomatonData persisted() {
		// The pause flag lives in the live field and is folded into the data only when saving.
		AutomatonData base = data.withPaused(paused);
		if (unit == null) return base;
		VmSnapshotData snapshot = new VmSnapshotData(
			ExecutionUnitFactory.BYTECODE_FORMAT, java.nio.ByteBuffer.wrap(unit.saveState()),
			data.pendingTicks(), unit.seed());
		// Only the saved copy is halted; the live unit keeps running in memory.
		if (!snapshot.fits(data.hardware())) {
			TelretraMod.LOGGER.warn("Miner {}: unit snapshot of {} bytes exceeds the {} of its RAM tier; saved stopped",
				this.uuid(), snapshot.unit().remaining(), VmSnapshotData.maxBytes(data.hardware().ramBytes()));
			if (!snapshotWarned) {
				// Set only when the owner was actually told, so an owner outside this level is
				// tried again at the next save.
				snapshotWarned = tellOwner(data.owner().orElse(null), SNAPSHOT_TOO_LARGE_KEY);
			}
			return base.withState(AutomatonState.HALTED, 0);
		}
		return base.withSnapshot(snapshot);
	}

	/** Open a run window of {@code ticks} with the given input lines; ignored for a terminal state. */
	public void suspendRun(long ticks, List<String> stdin) {
		if (data.state().isTerminal()) return;
		this.data = data.withRun(Optional.of(new RunData(ticks, stdin)));
	}

	/** The open run window, if any. */
	public Optional<RunData> run() {
		return data.run();
	}

	/** Close the run window. */
	public void clearRun() {
		this.data = data.withRun(Optional.empty());
	}

	/** Whether the saved unit failed to restore. */
	public boolean restoreRefused() {
		return restoreRefused;
	}

	/** Whether this body holds saved data this build could not decode. */
	public boolean undecodable() {
		return undecodable != null;
	}

	/** Place in the world at the block's center, facing {@code facing}. */
	public void placeAt(BlockPos pos, Direction facing) {
		setFacing(facing);
		this.snapTo(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, toYaw(facing), 0.0F);
	}

	/** The yaw a {@link Direction} faces (north = 180°, south = 0°, east = 270°, west = 90°). */
	private static float toYaw(Direction facing) {
		return switch (facing) {
			case NORTH -> 180.0F;
			case SOUTH -> 0.0F;
			case EAST -> 270.0F;
			case WEST -> 90.0F;
		};
	}

	@Override
	public void defineData(SyncedData synced) {
		synced.define(DATA_VISUAL, VisualState.IDLE.id());
		synced.define(DATA_BUBBLE, "");
		synced.define(DATA_GAUGE, 0);
		synced.define(DATA_AWAITING_INPUT, false);
		synced.define(DATA_KITS, (byte) 0);
		synced.define(DATA_CHEERED, false);
		// the base model's hardware with the default slot count, until the first tick syncs it
		synced.define(DATA_HARDWARE, Upgrade.pack(LevelAutomata.MODEL.hardware(), INVENTORY_SLOTS));
	}

	@Override
	public void loadData(DataIn input) {
		// A save without this key loads as a fresh body of this model.
		var kept = input.get(DATA_KEY, KEPT).orElseGet(() -> Kept.of(fresh()));
		this.undecodable = kept instanceof Kept.Raw<AutomatonData> raw ? raw : null;
		if (undecodable != null) {
			TelretraMod.LOGGER.warn("Miner {} at {}: saved data kept raw, inert until a build that reads it: {}",
				this.uuid(), this.blockPos(), undecodable.reason());
		}
		// Falls back to fresh data when no decoded value is present.
		this.data = kept.value().orElse(fresh());
		// size for the saved items or the declared slot count, whichever is larger (the
		// declared count capped at MAX_SAVED_SLOTS)
		emptyInventory(Math.max(input.itemSlots(INVENTORY_KEY),
			Math.min(input.getInt(SLOTS_KEY, 0), MAX_SAVED_SLOTS)));
		var saved = net.minecraft.core.NonNullList.m_122780_(inventory.m_6643_(),
			net.minecraft.world.item.ItemStack.f_41583_);
		input.getItems(INVENTORY_KEY, saved);
		for (int i = 0; i < saved.size(); i++) {
			inventory.m_6836_(i, saved.get(i));
		}
		f_19804_.m_135381_(DATA_KITS, input.getByte(KITS_KEY, (byte) 0));
		m_146922_(toYaw(data.facing()));
		// A unit from before the load would be stale; ensureUnit rebuilds it from the snapshot.
		this.unit = null; // any live unit is stale
		this.postMortem = null;
		this.lastBox = null;
		this.boxedTick = 0;
		this.restoreRefused = false;
		// A terminal state never loads as paused.
		this.paused = data.paused() && !data.state().isTerminal();
		// an undecodable body shows FAULTED, not the state its data claims
		show(undecodable != null ? VisualState.FAULTED : VisualState.of(data.state(), null));
	}

	@Override
	public void saveData(DataOut output) {
		// an undecodable body writes back exactly what it read
		output.put(DATA_KEY, KEPT, undecodable != null ? undecodable : Kept.of(persisted()));
		var held = net.minecraft.core.NonNullList.m_122780_(inventory.m_6643_(),
			net.minecraft.world.item.ItemStack.f_41583_);
		for (int i = 0; i < held.size(); i++) {
			held.set(i, inventory.m_8020_(i));
		}
		output.putItems(INVENTORY_KEY, held);
		output.putByte(KITS_KEY, f_19804_.m_135370_(DATA_KITS)); // the installed kits
		// Saved so that a grown cargo inventory is resized to match on load.
		output.putInt(SLOTS_KEY, inventory.m_6643_()); // the slot count, for sizing on load
	}

	@Override
	public boolean m_7313_(Entity attacker) {
		// a left-click by a player picks the miner up
		if (attacker instanceof ServerPlayer player && telretra.compat.world.Levels.of(this) instanceof ServerLevel level) {
			pickUp(player, level);
		}
		// Returning true consumes the attack, so the body never takes damage from it.
		return true; // consume the attack; never damage the machine
	}

	@Override
	public boolean damaged(DamageSource source, float amount) {
		return false; // never damage the machine
	}

	/** Can be targeted by the crosshair. */
	public boolean m_6087_() {
		return true;
	}

	public boolean m_6094_() {
		return false; // not pushed by other entities
	}
}
