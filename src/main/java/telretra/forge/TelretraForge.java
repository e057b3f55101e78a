package telretra.forge;

import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import telretra.common.TelretraContent;
import telretra.common.automaton.LevelAutomata;
import telretra.common.content.BuiltinContent;
import telretra.common.net.ServerNet;
import telretra.common.persistence.PlayerSlots;
import telretra.common.progression.ProgressStore;
import telretra.common.quest.QuestStore;
import telretra.common.server.CodeScrolls;
import telretra.common.server.TelretraServer;
import telretra.compat.events.ForgeEvents;
import telretra.forge.client.TelretraForgeClient;
import telretra.forge.net.TelretraPackets;

/**
 * Forge entry point: wires the common server, content, networking and stores into Forge's event
 * buses, and starts the client half on a physical client.
 */
@Mod("telretra")
public final class TelretraForge {

	public TelretraForge() {
		// Registration events use the mod bus. Game events are wired separately through
		// ForgeEvents.
		final var modBus = FMLJavaModLoadingContext.get().getModEventBus();

		// Config and game directories first, before anything else is set up.
		TelretraServer.initialize(FMLPaths.CONFIGDIR.get(), FMLPaths.GAMEDIR.get());

		// The core resource pack, resolved once from the mod file.
		final var pack = ModList.get().getModFileById("telretra").getFile()
				.findResource("resourcepacks/telretra-core");
		// The pack is located once here. The same path is also passed to builtinPack.
		BuiltinContent.locate(pack);

		ForgeEvents.builtinPack(modBus, pack);
		ForgeEvents.content(modBus, TelretraContent::register);
		// Both packet messages are registered before any connection exists. This also installs the
		// server sender.
		TelretraPackets.register();
		PlayerSlots.install(ForgeEvents.slots());
		ProgressStore.install(ProgressStore.onSlot(ServerNet::sendProgress));
		QuestStore.install(new QuestStore(ServerNet::sendQuests));
		// System.nanoTime is monotonic, which suits measuring elapsed time but not wall-clock
		// time.
		LevelAutomata.setNanos(System::nanoTime);
		ForgeEvents.levelTick(TelretraServer::tickLevel);
		ForgeEvents.serverTick(TelretraServer::tickServer);
		ForgeEvents.players(TelretraServer::joined, TelretraServer::left);
		ForgeEvents.creativeTab(modBus, TelretraServer::fillCreativeTab);
		ForgeEvents.loot(CodeScrolls::addLoot);
		ForgeEvents.server();

		// FMLEnvironment.dist is the physical side. A dedicated server never constructs the client
		// half.
		if (FMLEnvironment.dist == Dist.CLIENT)
			new TelretraForgeClient(modBus);
	}
}
