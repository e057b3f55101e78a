package telretra.compat.events;

import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.resource.PathPackResources;

import telretra.common.persistence.PlayerSlot;
import telretra.common.persistence.SavedSlots;
import telretra.common.server.TelretraCommands;
import telretra.common.server.TelretraServer;
import telretra.compat.loader.Enlist;

/// The Forge bridge for game and server events. Every method wraps the listener
/// registrations for one concern; the callbacks take `telretra.*` and vanilla types only.
public final class ForgeEvents {
    /// The vanilla creative tab the mod's items are added to.
    private static final ResourceKey<CreativeModeTab> REDSTONE_TAB =
            ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation("redstone_blocks"));

    private ForgeEvents() {
    }

    /// Hook content registration into the registry events (see `Enlist.create`).
    public static void content(IEventBus modBus, Runnable register) {
        // `modBus` is not used: `Enlist` looks up the mod bus on its own.
        Enlist.create(register);
    }

    public static void levelTick(Consumer<ServerLevel> sink) {
        MinecraftForge.EVENT_BUS.addListener((final TickEvent.LevelTickEvent event) -> {
            // The event fires in both START and END phases, and for client levels too; only a
            // server level's END reaches `sink`, once per level per tick.
            if (event.phase == TickEvent.Phase.END
                    && event.level instanceof ServerLevel level) {
                sink.accept(level);
            }
        });
    }

    public static void serverTick(Consumer<MinecraftServer> sink) {
        MinecraftForge.EVENT_BUS.addListener((final TickEvent.ServerTickEvent event) -> {
            // Filtering to END keeps `sink` to one call per server tick instead of two.
            if (event.phase == TickEvent.Phase.END) {
                sink.accept(event.getServer());
            }
        });
    }

    public static void players(BiConsumer<ServerPlayer, MinecraftServer> joined,
                               BiConsumer<ServerPlayer, MinecraftServer> left) {
        MinecraftForge.EVENT_BUS.addListener((final PlayerEvent.PlayerLoggedInEvent event) -> {
            // Entities that are not a `ServerPlayer` are skipped, so neither callback sees them.
            if (event.getEntity() instanceof ServerPlayer player) {
                joined.accept(player, player.f_8924_);
            }
        });
        MinecraftForge.EVENT_BUS.addListener((final PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                left.accept(player, player.f_8924_);
            }
        });
    }

    /// Expose the pack at `root` as a required built-in pack.
    public static void builtinPack(IEventBus modBus, Path root) {
        // The name is taken once, here, and reused for every pack type.
        String name = TelretraServer.CORE_PACK.toString();
        modBus.addListener((final AddPackFindersEvent event) -> {
            // The finder is offered for each pack type, so the same `root` serves as whichever
            // type the event asks for.
            PackType type = event.getPackType();
            event.addRepositorySource(consumer -> consumer.accept(Pack.m_245429_(name, Component.m_237113_(name),
                    /* required */ true, id -> new PathPackResources(id, true, root),
                    type, Pack.Position.TOP, PackSource.f_10528_)));
        });
    }

    /// Let `fill` add the mod's items to the redstone blocks creative tab.
    public static void creativeTab(IEventBus modBus, Consumer<Consumer<ItemLike>> fill) {
        modBus.addListener((final BuildCreativeModeTabContentsEvent event) -> {
            // This event fires for every tab; every tab but the redstone one is left alone.
            if (REDSTONE_TAB.equals(event.getTabKey())) {
                // `event.accept` takes a supplier here, so each item is wrapped in one that
                // returns it.
                fill.accept(item -> event.accept(() -> item));
            }
        });
    }

    /// Hand every loaded loot table to `hook`, which may add pools to it.
    public static void loot(LootHook hook) {
        // The builtin flag is always `true` here. Each builder passed to the injector is built at
        // once and added to the table.
        MinecraftForge.EVENT_BUS.addListener((final LootTableLoadEvent event) -> hook.table(
                event.getName().toString(),
                true,
                pool -> event.getTable().addPool(pool.m_79082_())));
    }

    /// The Forge `PlayerSlot` factory.
    public static PlayerSlot.Factory slots() {
        // Each call returns a new `SavedSlots`.
        return new SavedSlots();
    }

    /// Mount the server-lifecycle listeners, binding each to the `TelretraServer` call that
    /// owns the behavior. Content reloads on a datapack sync sent to all players (no single
    /// player), not on a sync for a joining player.
    public static void server() {
        var bus = MinecraftForge.EVENT_BUS;
        bus.addListener((final RegisterCommandsEvent event) -> TelretraCommands.register(event.getDispatcher()));
        bus.addListener((final ServerStartingEvent event) -> TelretraServer.starting(event.getServer()));
        bus.addListener((final ServerStartedEvent event) -> TelretraServer.started(event.getServer()));
        bus.addListener((final OnDatapackSyncEvent event) -> {
            // A sync for one joining player carries that player and is skipped, so logins never
            // trigger a content reload.
            if (event.getPlayer() == null) {
                TelretraServer.reloadContent(event.getPlayerList().m_7873_());
            }
        });
        bus.addListener((final ServerStoppingEvent event) -> TelretraServer.stopping(event.getServer()));
        bus.addListener((final ServerStoppedEvent event) -> TelretraServer.stopped(event.getServer()));
    }
}
