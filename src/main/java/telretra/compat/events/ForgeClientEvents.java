package telretra.compat.events;

import java.util.Collection;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.compat.canvas.ClientHooks;
import telretra.compat.canvas.GuiCanvas;
import telretra.editor.client.BotModel;
import telretra.editor.client.ConsoleScreenRenderer;
import telretra.editor.client.MarkerClient;
import telretra.editor.client.MinerRenderer;
import telretra.editor.client.QuestTracker;

/// Client-only Forge event wiring. The visual work (HUD drawing, renderers, key handling)
/// stays in `telretra.editor.client`; this file only hooks it into the Forge events.
public final class ForgeClientEvents {
    private ForgeClientEvents() {
    }

    /// Register the key mappings and give the program disk its `has_data` item property,
    /// hooked on the mod bus.
    public static void keys(IEventBus modBus, Collection<KeyMapping> keys) {
        // `keys` is read when the event fires, not at this call, so mappings added to it before
        // then are registered too.
        modBus.addListener((final RegisterKeyMappingsEvent event) -> keys.forEach(event::register));
        // Queued with `enqueueWork` so the property is registered on the main thread rather than
        // on a parallel setup worker.
        modBus.addListener((final FMLClientSetupEvent event) -> event.enqueueWork(() -> ItemProperties.register(TelretraContent.PROGRAM_DISK, TelretraMod.id("has_data"),
                (stack, level, entity, seed) -> ClientHooks.hasData(stack))));
    }

    /// Draw the quest tracker under the boss bar, through a `GuiCanvas` wrapping the
    /// overlay's graphics.
    public static void hud(IEventBus modBus, QuestTracker tracker) {
        // Each frame gets a fresh `GuiCanvas` over that frame's graphics; the tick, width and
        // height are not passed on.
        modBus.addListener((final RegisterGuiOverlaysEvent event) -> event.registerBelow(VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(), "quest_tracker",
                (gui, graphics, partialTick, width, height) -> tracker.draw(new GuiCanvas(graphics))));
    }

    /// Run `joined` when the client logs in to a world and `left` when it logs out.
    public static void connection(Runnable joined, Runnable left) {
        // These are game-bus events, so this method takes no mod bus.
        MinecraftForge.EVENT_BUS.addListener((final ClientPlayerNetworkEvent.LoggingIn event) -> joined.run());
        MinecraftForge.EVENT_BUS.addListener((final ClientPlayerNetworkEvent.LoggingOut event) -> left.run());
    }

    /// Register the model layer and all entity and block-entity renderers on the mod bus.
    public static void renderers(IEventBus modBus) {
        modBus.addListener((final EntityRenderersEvent.RegisterLayerDefinitions event) -> event.registerLayerDefinition(BotModel.LAYER, BotModel::createLayer));
        modBus.addListener((final EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerEntityRenderer(TelretraContent.MINER, MinerRenderer::new);
            // The builder and farmer reuse the miner renderer.
            event.registerEntityRenderer(TelretraContent.BUILDER, MinerRenderer::new);
            event.registerEntityRenderer(TelretraContent.FARMER, MinerRenderer::new);
            // `MarkerClient` gets the registration method itself and registers its own renderers
            // through it.
            MarkerClient.register(event::registerEntityRenderer);
            event.registerBlockEntityRenderer(TelretraContent.SCREEN_BLOCK_ENTITY, ConsoleScreenRenderer::new);
        });
    }
}
