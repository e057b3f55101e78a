/*
 * Stages Telretra's content entries and feeds them into the Forge registries as each
 * `RegisterEvent` fires. `create` hooks two listeners on the mod bus. The first is a
 * highest-priority listener that runs the content callback on the block registry event. The second
 * is `register`, which walks the staged list once per registry key. Because the callback runs
 * first, anything it stages through `registerAll` is already in `pending` when `register` handles
 * that same block event. Criterion triggers are registered separately, during common setup.
 */
package telretra.compat.loader;

import java.util.List;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.StatFormatter;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

import telretra.common.TelretraMod;
import telretra.compat.registry.BlockEntityFactory;
import telretra.compat.registry.Ledger;
import telretra.compat.registry.StatFormat;

/// Registers Telretra's content into the vanilla registries through Forge's `RegisterEvent`.
public final class Enlist {
    /// The vanilla custom stat registry.
    private static final ResourceKey<Registry<ResourceLocation>> CUSTOM_STAT =
            ResourceKey.m_135788_(new ResourceLocation("custom_stat"));

    /// Entries staged by `registerAll`, registered on each `RegisterEvent`.
    private static List<Ledger.Entry> pending = List.of();

    private Enlist() {
    }

    /// Run `content` first when the block registry's `RegisterEvent` fires, then register
    /// the staged entries.
    public static void create(Runnable content) {
        var bus = modBus();
        // HIGHEST priority puts this ahead of the default-priority `register` listener for the
        // same event, so content is staged before the block entries are read.
        bus.addListener(EventPriority.HIGHEST, (final RegisterEvent event) -> {
            // `RegisterEvent` fires once per registry, and only the block pass runs `content`, so
            // it runs once rather than for every registry.
            if (event.getRegistryKey().equals(ForgeRegistries.Keys.BLOCKS)) {
                content.run();
            }
        });
        // Added at default priority for every registry key; `register` itself picks the matching
        // pass.
        bus.addListener(Enlist::register);
    }

    /// A block-entity type built from `factory` for the given blocks.
    public static <T extends BlockEntity> BlockEntityType<T> blockEntityType(
            BlockEntityFactory<T> factory, Block... blocks) {
        // `factory::create` adapts the factory to the builder's constructor shape, and the listed
        // blocks are the ones the type is valid for.
        return BlockEntityType.Builder.m_155273_(factory::create, blocks).m_58966_(null);
    }

    /// Register the criterion trigger during common setup. `path` is not read here.
    public static void trigger(String path, CriterionTrigger<?> trigger) {
        // `enqueueWork` defers the registration to the main thread, since common setup listeners
        // may run in parallel across mods.
        modBus().addListener((final FMLCommonSetupEvent event) -> event.enqueueWork(
                () -> CriteriaTriggers.m_10595_(trigger)));
    }

    /// Stage the entries for the registry passes.
    public static void registerAll(List<Ledger.Entry> entries) {
        // `List.copyOf` takes an unmodifiable snapshot, so later edits to the caller's list have
        // no effect, and a null element throws. A second call replaces the staged entries rather
        // than adding to them.
        pending = List.copyOf(entries);
    }

    private static void register(RegisterEvent event) {
        // Read `pending` once so every registry pass of this event sees the same list.
        var entries = pending;
        // Each `event.register` call runs its body only when the event is for that registry key,
        // so one event does at most one of these passes.
        event.register(ForgeRegistries.Keys.BLOCKS, helper -> {
            for (var entry : entries) {
                if (entry.kind() == Ledger.Kind.BLOCK) {
                    // Values are cast by their kind, so an entry whose value doesn't match its
                    // kind fails with a ClassCastException here; ids are namespaced through
                    // `TelretraMod.id`.
                    helper.register(TelretraMod.id(entry.path()), (Block) entry.value());
                }
            }
        });
        event.register(ForgeRegistries.Keys.ITEMS, helper -> {
            for (var entry : entries) {
                if (entry.kind() == Ledger.Kind.ITEM) {
                    helper.register(TelretraMod.id(entry.path()), (Item) entry.value());
                }
            }
        });
        event.register(ForgeRegistries.Keys.BLOCK_ENTITY_TYPES, helper -> {
            for (var entry : entries) {
                if (entry.kind() == Ledger.Kind.BLOCK_ENTITY) {
                    helper.register(TelretraMod.id(entry.path()), (BlockEntityType<?>) entry.value());
                }
            }
        });
        event.register(ForgeRegistries.Keys.ENTITY_TYPES, helper -> {
            for (var entry : entries) {
                if (entry.kind() == Ledger.Kind.ENTITY) {
                    helper.register(TelretraMod.id(entry.path()), (EntityType<?>) entry.value());
                }
            }
        });
        // Each stat is also added to the custom stat type with its formatter.
        event.register(CUSTOM_STAT, helper -> {
            for (var entry : entries) {
                if (entry.kind() == Ledger.Kind.STAT) {
                    var id = TelretraMod.id(entry.path());
                    // The custom stat registry maps each stat id to itself.
                    helper.register(id, id);
                    // Entries whose value is `StatFormat.TIME` get one formatter and all other
                    // stats get another; the id is registered on the line above before it is
                    // looked up here.
                    Stats.f_12988_.m_12899_(id, entry.value() == StatFormat.TIME ? StatFormatter.f_12876_ : StatFormatter.f_12873_);
                }
            }
        });
    }

    private static IEventBus modBus() {
        // Looked up on each call rather than cached in a field.
        return FMLJavaModLoadingContext.get().getModEventBus();
    }
}
