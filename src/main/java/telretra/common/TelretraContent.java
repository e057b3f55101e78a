package telretra.common;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;

import telretra.common.automaton.AutomatonItem;
import telretra.common.automaton.ConstructionBeaconBlock;
import telretra.common.automaton.ConstructionBeaconBlockEntity;
import telretra.common.automaton.MinerEntity;
import telretra.common.automaton.Upgrade;
import telretra.common.automaton.UpgradeItem;
import telretra.common.progression.CodexBlock;
import telretra.common.progression.MissionBoardBlock;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.progression.SkillTreeBlock;
import telretra.common.server.CodeScrolls;
import telretra.common.terminal.ConsoleScreenBlock;
import telretra.common.terminal.ConsoleScreenBlockEntity;
import telretra.common.terminal.ProgramDisk;
import telretra.common.terminal.TerminalBlock;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.common.workshop.WorkshopBeaconBlock;
import telretra.compat.marker.Markers;
import telretra.compat.registry.BlockSettings;
import telretra.compat.registry.EntitySettings;
import telretra.compat.registry.ItemSettings;
import telretra.compat.registry.Registrar;
import telretra.compat.registry.Tint;
import telretra.content.ContentId;

/**
 * Registries shared by every loader.
 */
public final class TelretraContent {
    /** The mining automaton. */
    public static final EntityType<MinerEntity> MINER = Registrar.entity("miner", MinerEntity::new,
            EntitySettings.sized(0.9F, 0.9F));

    /** The building automaton. */
    public static final EntityType<MinerEntity> BUILDER = Registrar.entity("builder", MinerEntity::new,
            EntitySettings.sized(0.9F, 0.9F));

    /** The farming automaton. */
    public static final EntityType<MinerEntity> FARMER = Registrar.entity("farmer", MinerEntity::new,
            EntitySettings.sized(0.9F, 0.9F));

    /** The terminal block. */
    public static final TerminalBlock TERMINAL = Registrar.block("terminal", TerminalBlock::new,
            BlockSettings.of(Tint.METAL));

    /** The terminal block entity type. */
    public static final BlockEntityType<TerminalBlockEntity> TERMINAL_BLOCK_ENTITY = Registrar.blockEntity("terminal",
            TerminalBlockEntity::new, TERMINAL);

    /** The terminal's item form. */
    public static final BlockItem TERMINAL_ITEM = Registrar.blockItem("terminal", TERMINAL);

    /** A program disk; stacks to 16. */
    public static final ProgramDisk PROGRAM_DISK = Registrar.item("program_disk", ProgramDisk::new,
            ItemSettings.stacking(16));

    /** The skill tree block. */
    public static final SkillTreeBlock SKILL_TREE = Registrar.block("skill_tree", SkillTreeBlock::new,
            BlockSettings.of(Tint.COLOR_GREEN));

    /** The skill tree's item form. */
    public static final BlockItem SKILL_TREE_ITEM = Registrar.blockItem("skill_tree", SKILL_TREE);

    /** The mission board block. */
    public static final MissionBoardBlock MISSION_BOARD = Registrar.block("mission_board", MissionBoardBlock::new,
            BlockSettings.of(Tint.WOOD));

    /** The mission board's item form. */
    public static final BlockItem MISSION_BOARD_ITEM = Registrar.blockItem("mission_board", MISSION_BOARD);

    /** The codex block. */
    public static final CodexBlock CODEX = Registrar.block("codex", CodexBlock::new,
            BlockSettings.of(Tint.WOOD));

    /** The codex's item form. */
    public static final BlockItem CODEX_ITEM = Registrar.blockItem("codex", CODEX);

    /** The workshop beacon block. */
    public static final WorkshopBeaconBlock WORKSHOP_BEACON = Registrar.block("workshop_beacon",
            WorkshopBeaconBlock::new, BlockSettings.of(Tint.DIAMOND));

    /** The workshop beacon's item form. */
    public static final BlockItem WORKSHOP_BEACON_ITEM = Registrar.blockItem("workshop_beacon", WORKSHOP_BEACON);

    /** The console screen block. */
    public static final ConsoleScreenBlock SCREEN = Registrar.block("screen", ConsoleScreenBlock::new,
            BlockSettings.of(Tint.COLOR_BLACK));

    /** The screen's block entity type. */
    public static final BlockEntityType<ConsoleScreenBlockEntity> SCREEN_BLOCK_ENTITY = Registrar.blockEntity("screen",
            ConsoleScreenBlockEntity::new, SCREEN);

    /** The screen's item form. */
    public static final BlockItem SCREEN_ITEM = Registrar.blockItem("screen", SCREEN);

    /** The construction beacon block. */
    public static final ConstructionBeaconBlock CONSTRUCTION_BEACON = Registrar.block("construction_beacon",
            ConstructionBeaconBlock::new, BlockSettings.of(Tint.COLOR_ORANGE));

    /** The construction beacon's block entity type. */
    public static final BlockEntityType<ConstructionBeaconBlockEntity> CONSTRUCTION_BEACON_BLOCK_ENTITY = Registrar
            .blockEntity("construction_beacon", ConstructionBeaconBlockEntity::new, CONSTRUCTION_BEACON);

    /** The construction beacon's item form. */
    public static final BlockItem CONSTRUCTION_BEACON_ITEM = Registrar.blockItem("construction_beacon",
            CONSTRUCTION_BEACON);

    /** The miner's spawn egg. */
    public static final Item MINER_EGG = Registrar.spawnEgg("miner_spawn_egg", MINER);

    /** The builder's spawn egg. */
    public static final Item BUILDER_EGG = Registrar.spawnEgg("builder_spawn_egg", BUILDER);

    /** The farmer's spawn egg. */
    public static final Item FARMER_EGG = Registrar.spawnEgg("farmer_spawn_egg", FARMER);

    /** The miner's item form. */
    public static final AutomatonItem MINER_ITEM = Registrar.item("miner", p -> new AutomatonItem(MINER, p),
            ItemSettings.stacking(1));

    /** The builder's item form. */
    public static final AutomatonItem BUILDER_ITEM = Registrar.item("builder", p -> new AutomatonItem(BUILDER, p),
            ItemSettings.stacking(1));

    /** The farmer's item form. */
    public static final AutomatonItem FARMER_ITEM = Registrar.item("farmer", p -> new AutomatonItem(FARMER, p),
            ItemSettings.stacking(1));

    /** The builder's module kit; see {@link #moduleKit}. */
    public static final Item BUILDER_MODULE = Registrar.item("builder_module", Item::new, ItemSettings.DEFAULT);

    /** The farmer's module kit; see {@link #moduleKit}. */
    public static final Item FARMER_MODULE = Registrar.item("farmer_module", Item::new, ItemSettings.DEFAULT);

    /** Upgrade cards, by kind and tier. */
    public static final List<UpgradeItem> UPGRADES = List.of(
            upgrade("cpu_t2", Upgrade.CPU, 2),
            upgrade("cpu_t3", Upgrade.CPU, 3),
            upgrade("cpu_t4", Upgrade.CPU, 4),
            upgrade("cpu_t5", Upgrade.CPU, 5),
            upgrade("motor_t2", Upgrade.MOTOR, 2),
            upgrade("motor_t3", Upgrade.MOTOR, 3),
            upgrade("motor_t4", Upgrade.MOTOR, 4),
            upgrade("sensor_module", Upgrade.SENSOR, 2),
            upgrade("cargo_t2", Upgrade.CARGO, 2),
            upgrade("cargo_t3", Upgrade.CARGO, 3));

    private TelretraContent() {
    }

    /**
     * Every upgrade card stacks to 16 and carries its registry path, kind and tier.
     */
    private static UpgradeItem upgrade(String path, Upgrade kind, int tier) {
        return Registrar.item(path, p -> new UpgradeItem(p, path, kind, tier), ItemSettings.stacking(16));
    }

    /** The upgrade card of the given kind and tier, if one is registered. */
    public static java.util.Optional<UpgradeItem> upgradeItem(Upgrade kind, int tier) {
        // Scans the list in order and returns the first match. Empty for a pair with no card, such
        // as CPU tier 1 or SENSOR tier 3.
        return UPGRADES.stream().filter(i -> i.kind() == kind && i.tier() == tier).findFirst();
    }

    /** The automaton whose kit this item is. Empty for any other item. */
    public static java.util.Optional<telretra.content.ContentId> moduleKit(Item item) {
        // Only the two kit items map to an automaton. Every other item, including the automaton
        // items themselves, gives empty.
        if (item.equals(BUILDER_MODULE)) {
            // These paths are ones automatonType accepts, so a kit always resolves to an entity
            // type.
            return java.util.Optional.of(new telretra.content.ContentId("telretra", "builder"));
        }
        if (item.equals(FARMER_MODULE)) {
            return java.util.Optional.of(new telretra.content.ContentId("telretra", "farmer"));
        }
        return java.util.Optional.empty();
    }

    /**
     * Matches on the path alone; the namespace is not checked. Throws IllegalArgumentException for
     * any path but miner, builder or farmer.
     */
    public static EntityType<MinerEntity> automatonType(telretra.content.ContentId id) {
        return switch (id.path()) {
            case "miner" -> MINER;
            case "builder" -> BUILDER;
            case "farmer" -> FARMER;
            default -> throw new IllegalArgumentException("No entity type for automaton " + id);
        };
    }

    /** The item form of this automaton entity type; throws for any other type. */
    public static AutomatonItem automatonItem(EntityType<?> type) {
        // All three types share MinerEntity, so only equality on the type itself tells them apart.
        if (type.equals(MINER)) {
            return MINER_ITEM;
        }
        if (type.equals(BUILDER)) {
            return BUILDER_ITEM;
        }
        if (type.equals(FARMER)) {
            return FARMER_ITEM;
        }
        throw new IllegalArgumentException("No item for entity type " + type);
    }

    /** Register everything. Touching {@link CodeScrolls#ITEM} forces that class to load and
     *  register before {@link Registrar#registerAll}. */
    public static void register() {
        // Runs before registerAll, as does the CodeScrolls read below.
        Markers.register();
        TelretraAdvancements.register();

        // Java does not accept a bare field read as a statement, so the read goes through
        // requireNonNull; its value is discarded.
        Objects.requireNonNull(CodeScrolls.ITEM);
        // All static fields of this class were initialised when it loaded, before this method
        // could run. Their registrations therefore all precede this call.
        Registrar.registerAll();
    }
}
