package telretra.forge.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.ClientHooks;
import telretra.compat.events.ForgeClientEvents;
import telretra.editor.client.QuestTracker;
import telretra.editor.client.TelretraClient;
import telretra.forge.net.ClientPackets;

/**
 * The client half of Telretra's Forge integration, wiring {@link TelretraClient} into Forge's client
 * events. Only constructed on a physical client.
 */
public final class TelretraForgeClient {

	public TelretraForgeClient(IEventBus modBus) {
		// The contact URL is passed as a method reference, so it is looked up only when asked for.
		TelretraClient.install(TelretraForgeClient::contact);
		ForgeClientEvents.renderers(modBus);
		ForgeClientEvents.hud(modBus, new QuestTracker());
		ForgeClientEvents.keys(modBus, TelretraClient.keys());
		// Client packets register at client setup; item properties go through enqueued work.
		modBus.addListener((final FMLClientSetupEvent e) -> {
			ClientPackets.register();
			// Client setup may run off the main thread. enqueueWork runs the registration on the
			// main thread afterwards.
			e.enqueueWork(ClientHooks::registerItemProperties);
		});
		MinecraftForge.EVENT_BUS.addListener((final TickEvent.ClientTickEvent e) -> {
			// Client tick events fire at START and END of each tick. Filtering to END runs
			// TelretraClient.tick once per tick.
			if (e.phase == TickEvent.Phase.END) TelretraClient.tick(Minecraft.m_91087_());
		});
		ForgeClientEvents.connection(TelretraClient::joined, TelretraClient::disconnected);
	}

	/** The mod's URL from its metadata, if it has one. */
	private static @Nullable String contact() {
		// This is null when the mod container or its URL is absent.
		return ModList.get().getModContainerById("telretra")
				.flatMap(mod -> mod.getModInfo().getModURL())
				.map(Object::toString).orElse(null);
	}
}
