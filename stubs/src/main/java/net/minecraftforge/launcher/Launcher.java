// Stand-in for Forge's and Minecraft's launch: loads the mod as Forge does, runs one integrated server and one client, and reads a player's typed lines.
package net.minecraftforge.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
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
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.resource.PathPackResources;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the game with the one mod on the classpath: reads its {@code META-INF/mods.toml}, constructs
 * the class annotated {@code @Mod} with its id, posts the registry and lifecycle events on the mod bus
 * and the game bus in the loader's order, starts an integrated server over a world folder with the
 * overworld and the dimensions the mod's data declares, logs one player in on the server and the
 * client, and then plays that player from typed lines (see {@link #HELP}).
 *
 * <p>The game advances one tick (server, then client) after each line, and {@code tick n} passes n
 * more: nothing runs between lines, so the same input gives the same output.
 */
public final class Launcher {
    static {
        // The log goes to standard output with the game's own lines, in the order they happen, at INFO for the
        // loader and the mod even where the JVM's default level is quieter (as under mvn -q exec:java).
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null)
            System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        if (System.getProperty("org.slf4j.simpleLogger.showThreadName") == null)
            System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        if (System.getProperty("org.slf4j.simpleLogger.showShortLogName") == null)
            System.setProperty("org.slf4j.simpleLogger.showShortLogName", "true");
        for (String name : List.of("net.minecraftforge", "telretra")) {
            if (System.getProperty("org.slf4j.simpleLogger.log." + name) == null)
                System.setProperty("org.slf4j.simpleLogger.log." + name, "info");
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(Launcher.class);

    /** The words read from input, as {@code help} prints them. */
    public static final String HELP = """
            Lines read (one tick passes after each):
              /<command> [args]     run a chat command as the player, e.g. /telretra missions, /reload
              give <item> [count]   put items in the inventory (ids as telretra:terminal, or just terminal)
              slot [0-8]            select a hotbar slot; without a number, list the hotbar
              place <x> <y> <z>     place the held block at x y z (clicks the top of the block below it)
              use <x> <y> <z>       right-click the block at x y z (its own use first, then the held item's)
              useon <x> <y> <z>     sneak and right-click the block at x y z: the held item acts on it
              useitem               right-click in the air with the held item
              loot <table> <x> <y> <z>  world generation puts a chest at x y z that the loot table fills
                                    when first opened (minecraft:chests/simple_dungeon, or just
                                    chests/simple_dungeon); use x y z opens it
              interact [id|type]    right-click an entity by its id, or the nearest of a type (miner);
                                    without an argument, list the entities near the player
              sneakinteract <id|type>  sneak and right-click an entity
              attack <id|type>      left-click an entity
              menu [slot|close]     the open menu (a chest's, a miner's inventory): list its slots;
                                    with a slot number, shift-click it (its stack moves to the other
                                    side); close closes it
              tick [n]              let n ticks pass (1 if omitted; 20 ticks are one second)
              type <text>           type characters into the open screen (\\n presses Enter, \\t Tab,
                                    \\\\ types one backslash)
              key <name> [n]        press a key n times, in the open screen or, with none open, in the game:
                                    ENTER, ESCAPE, TAB, BACKSPACE, DELETE, UP, DOWN, LEFT, RIGHT, HOME, END,
                                    PAGE_UP, PAGE_DOWN, SPACE, F1-F12, A-Z, 0-9; with modifiers as ctrl+S,
                                    shift+TAB, alt+UP
              click <x> <y> [button]  click in the open screen at x y (button 0 left, 1 right)
              screen                print what the open screen shows: its widgets with their areas, its text
              hud                   print what the HUD shows over the world (overlays, toasts)
              look <x> <y> <z>      print the text a block shows in the world (a console screen's lines)
              gamemode <mode>       switch the player to survival or creative (creative places without using up)
              lang <code>           choose the game's language in the options (en_us, fr_fr)
              save                  save the world
              help                  print this list
              quit                  save, log out and stop (end of input does the same)""";

    private static final Gson GSON = new Gson();

    /** The vanilla creative tabs, in the creative inventory's order. */
    private static final List<String> CREATIVE_TABS = List.of("building_blocks", "colored_blocks", "natural_blocks",
            "functional_blocks", "redstone_blocks", "tools_and_utilities", "combat", "food_and_drinks", "ingredients",
            "spawn_eggs");

    private final PrintStream out;
    private final Minecraft client;
    private final IntegratedServer server;
    private final ServerPlayer player;
    private final List<RegisterGuiOverlaysEvent.Entry> overlays;
    /** Where the client's language files are found: the mod file, then its resource packs. */
    private Path modRoot;
    private List<Pack> resourcePacks = List.of();
    /** The block-entity renderers the mods registered, by type. */
    private Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockRenderers = Map.of();
    /** World generation's random, which fills the chests; seeded by the world's seed. */
    private final RandomSource chests;
    private boolean running = true;
    private int messagesShown;
    private Screen screenShown;
    private AbstractContainerMenu menuShown;
    private int mouseX = -1;
    private int mouseY = -1;

    private Launcher(PrintStream out, Minecraft client, IntegratedServer server, ServerPlayer player,
                     List<RegisterGuiOverlaysEvent.Entry> overlays) {
        this.out = out;
        this.client = client;
        this.server = server;
        this.player = player;
        this.overlays = overlays;
        this.menuShown = player.f_36095_;
        this.chests = RandomSource.m_216335_(server.m_129910_().seed());
    }

    /** Starts the game over the world folder given (default {@code run/world}), then reads lines from standard input. */
    public static void main(String[] args) throws IOException {
        Path world = Path.of(args.length > 0 ? args[0] : "run/world");
        Launcher game = boot(world, System.out);
        boolean echo = System.console() == null;
        game.out.println("Type help for the list of words.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (echo) game.out.println("> " + line);
            if (!game.handle(line)) break;
        }
        if (game.running) game.stop();
        // The game ends the process when it stops, background workers included.
        System.exit(0);
    }

    /**
     * Loads the mod, starts the server over the world folder (the game folder is the folder holding
     * it) and logs the player in, as the game does from its title screen to the first tick in the world.
     */
    public static Launcher boot(Path worldFolder, PrintStream out) throws IOException {
        Path world = worldFolder.toAbsolutePath().normalize();
        Path gameDir = world.getParent();
        Files.createDirectories(world);
        FMLPaths.loadAbsolutePaths(gameDir);

        // The loader: the mod file, its metadata, its @Mod class.
        Path modRoot = modRoot(Launcher.class.getClassLoader());
        ModsToml toml = ModsToml.read(modRoot.resolve("META-INF/mods.toml"));
        // Only the first mod that the toml lists is read and constructed. Forge loads every
        // [[mods]] entry of a mod file.
        Map<String, String> info = toml.mods().getFirst();
        String modId = info.get("modId");
        LOGGER.info("Found mod file {} with mod {} ({} {})", modRoot, modId, info.get("displayName"), info.get("version"));
        ModList.get().add(new ModContainer(modId, modRoot, Optional.ofNullable(info.get("modUrl")).map(Launcher::url)));
        Class<?> modClass = modClass(modRoot, modId);

        // The client exists before any mod is constructed.
        Minecraft client = new Minecraft(gameDir.toFile());
        LOGGER.info("Constructing mod {}: {}", modId, modClass.getName());
        construct(modClass);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Registries, blocks first.
        fill(modBus, modId, ForgeRegistries.Keys.BLOCKS, BuiltInRegistries.f_256975_);
        fill(modBus, modId, ForgeRegistries.Keys.ITEMS, BuiltInRegistries.f_257033_);
        fill(modBus, modId, ForgeRegistries.Keys.BLOCK_ENTITY_TYPES, BuiltInRegistries.BLOCK_ENTITY_TYPE);
        fill(modBus, modId, ForgeRegistries.Keys.ENTITY_TYPES, BuiltInRegistries.f_256780_);
        fill(modBus, modId, ResourceKey.m_135788_(new ResourceLocation("custom_stat")), BuiltInRegistries.CUSTOM_STAT);

        // The client's resource packs: the mod's own resources, then the packs the mods add.
        List<Pack> resourcePacks = packs(modBus, PackType.CLIENT_RESOURCES);
        modBus.post(new RegisterKeyMappingsEvent(client.f_91066_));
        // The two setup events are posted one after the other on this thread, so work queued with
        // enqueueWork runs at once. Forge dispatches these events in parallel on worker threads
        // and runs queued work later on the main thread.
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        loadLanguage(client.f_91066_.f_92075_, modRoot, resourcePacks);
        RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent(modId);
        modBus.post(overlays);
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(renderers);

        // The integrated server: its data packs, its commands, its levels.
        String name = "Player";
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        List<Pack> dataPacks = packs(modBus, PackType.SERVER_DATA);
        IntegratedServer server = new IntegratedServer(world, profile);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        for (ResourceLocation id : BuiltInLootTables.all()) {
            // Each built-in table reaches LootTableLoadEvent empty, and only the vanilla ids get
            // the event. The game posts the event with the table it has read from the data packs'
            // JSON, and it does so for every table it loads, mods' tables included.
            LootTable table = new LootTable();
            MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(id, table));
            server.addLootTable(id, table);
        }
        List<Path> dataRoots = new ArrayList<>(List.of(modRoot));
        for (Pack pack : dataPacks) {
            if (pack.open() instanceof PathPackResources path) dataRoots.add(path.resolve());
        }
        server.loadDataPacks(dataRoots);
        LOGGER.info("Loaded {} advancements", server.m_129889_().m_136028_().size());
        for (ResourceKey<Level> dimension : dimensions(modRoot, dataPacks)) {
            server.addLevel(dimension);
            LOGGER.info("Added level {}", dimension.m_135782_());
        }
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        LOGGER.info("Server started over {} with levels {}", world, levelNames(server));

        // Creative tabs are built when the player joins.
        for (String tab : CREATIVE_TABS) {
            // The items the listeners add are only counted and then dropped. In the game they
            // become the tab's contents in the creative inventory.
            List<Object> items = new ArrayList<>();
            modBus.post(new BuildCreativeModeTabContentsEvent(ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation(tab)), items::add));
            if (!items.isEmpty()) LOGGER.info("Creative tab {}: {} items added by mods", tab, items.size());
        }

        // The player joins: the server side, then the client's world and player, then the join events.
        ServerLevel overworld = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, overworld, profile);
        // The player starts at 0.5 0 0.5 in the overworld, not at the level's spawn point as in
        // the game.
        player.m_6034_(0.5, 0.0, 0.5);
        // What the server sends the player goes straight into the client player's chat, with no
        // connection or packets between them. The game's integrated server talks to its client
        // over a local connection.
        player.f_8906_ = new ServerGamePacketListenerImpl(player, message -> client.f_91074_.m_5661_(message, false));
        server.m_6846_().placeNewPlayer(player);
        client.f_91073_ = new ClientLevel(player.m_284548_());
        client.f_91074_ = new LocalPlayer(client.f_91073_, profile, new ClientPacketListener(client, player));
        client.f_91074_.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        LOGGER.info("{} joined the game in {} at {} {} {}", name, player.m_9236_().m_46472_().m_135782_(), player.m_20185_(), player.m_20186_(), player.m_20189_());
        // The server sends the advancements to the client.
        server.m_129889_().m_136028_().forEach(client.m_91403_().m_105145_().m_104396_()::add);
        Launcher game = new Launcher(out, client, server, player, overlays.overlays);
        game.modRoot = modRoot;
        game.resourcePacks = resourcePacks;
        game.blockRenderers = renderers.blockEntities;
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), player));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        game.tick(1);
        return game;
    }

    /** Handles one typed line, then lets one tick pass; false once the game has stopped. */
    public boolean handle(String line) {
        String text = line.strip();
        if (text.isEmpty()) return true;
        String[] words = text.split("\\s+");
        String word = words[0].toLowerCase(Locale.ROOT);
        try {
            if (text.startsWith("/")) {
                // The command runs directly on the server with the player's command source. The
                // game's client sends it to the server as a chat-command packet.
                server.m_129892_().m_230957_(player.m_20203_(), text);
            } else {
                switch (word) {
                    case "help" -> out.println(HELP);
                    case "give" -> give(words);
                    case "slot" -> slot(words);
                    case "place" -> place(pos(words, 1));
                    case "use" -> use(pos(words, 1), false);
                    case "useon" -> use(pos(words, 1), true);
                    // Only the server's side of the right-click runs here. The game's client also
                    // runs the item's use itself before sending the packet.
                    case "useitem" -> out.println("useitem: " + player.f_8941_.useItem(InteractionHand.MAIN_HAND));
                    case "interact" -> interact(words, false);
                    case "sneakinteract" -> interact(words, true);
                    case "attack" -> attack(words);
                    case "menu" -> menu(words);
                    case "loot" -> loot(words);
                    case "tick" -> {
                        tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                        return true;
                    }
                    case "type" -> type(line.stripLeading().substring(words[0].length()).replaceFirst("^ ", ""));
                    case "key" -> key(words);
                    case "click" -> click(words);
                    case "screen" -> printScreen();
                    case "hud" -> printHud();
                    case "look" -> look(pos(words, 1));
                    case "gamemode" -> gameMode(words);
                    case "lang" -> language(words);
                    case "save" -> {
                        server.saveAll();
                        out.println("Saved the world.");
                    }
                    case "quit", "exit" -> {
                        stop();
                        return false;
                    }
                    default -> out.println("Unknown word '" + words[0] + "'; type help for the list.");
                }
            }
        } catch (UsageException e) {
            out.println(e.getMessage());
        } catch (NumberFormatException e) {
            out.println("Not a number: " + e.getMessage().replaceFirst("^For input string: ", ""));
        } catch (RuntimeException e) {
            out.println("Error: " + e);
            LOGGER.error("While handling '{}'", text, e);
        }
        tick(1);
        return true;
    }

    /** Logs the player out and stops the server, as leaving the world does; the world is saved. */
    public void stop() {
        running = false;
        // The client leaves first: its screen closes and it logs out; the server takes what it last sent, then
        // lets the player go.
        client.m_91152_(null);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        client.f_91074_ = null;
        client.f_91073_ = null;
        server.tickServer();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().remove(player);
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.saveAll();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        LOGGER.info("Server stopped; world saved");
    }

    /** Lets ticks pass: each one the server's, then the client's and a frame; what the player receives is printed as it arrives. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Server and client advance in lockstep, one server tick then one client tick, and
            // only when asked. In the game the integrated server ticks on its own thread at 20
            // ticks a second while the client draws frames on its own.
            server.tickServer();
            showMessages();
            client.tick();
            showMessages();
            // A frame follows each tick: the open screen draws itself.
            if (client.f_91080_ != null) client.f_91080_.m_280264_(new GuiGraphics(client), mouseX, mouseY, 0.0F);
        }
    }

    private void showMessages() {
        LocalPlayer local = client.f_91074_;
        if (local != null) {
            List<LocalPlayer.Message> messages = local.messages;
            for (; messagesShown < messages.size(); messagesShown++) {
                LocalPlayer.Message message = messages.get(messagesShown);
                out.println((message.actionBar() ? "[action bar] " : "[chat] ") + message.text());
            }
        }
        if (player.f_36096_ != menuShown) {
            if (menuShown != player.f_36095_) out.println("[menu closed]");
            menuShown = player.f_36096_;
            if (menuShown != player.f_36095_) out.println("[menu opened] " + player.menuTitle.getString() + "; type menu to see it");
        }
        Screen screen = client.f_91080_;
        if (screen != screenShown) {
            if (screen == null) out.println("[screen closed]");
            else out.println("[screen opened] " + screen.m_96636_().getString() + " (" + screen.getClass().getSimpleName() + "); type screen to see it");
            screenShown = screen;
        }
    }

    private void give(String[] words) {
        if (words.length < 2) throw new UsageException("give <item> [count]");
        Item item = item(words[1]);
        int count = words.length > 2 ? Integer.parseInt(words[2]) : 1;
        player.m_150109_().m_150079_(new ItemStack(item, count));
        out.println("Gave " + count + " " + BuiltInRegistries.f_257033_.m_7981_(item) + "; slot " + player.m_150109_().f_35977_ + " holds " + describe(player.m_150109_().m_36056_()));
    }

    private static Item item(String id) {
        if (id.contains(":")) {
            return BuiltInRegistries.f_257033_.m_6612_(new ResourceLocation(id))
                    .orElseThrow(() -> new UsageException("No item " + id));
        }
        List<Item> matches = new ArrayList<>();
        for (Item item : BuiltInRegistries.f_257033_) {
            if (BuiltInRegistries.f_257033_.m_7981_(item).m_135815_().equals(id)) matches.add(item);
        }
        if (matches.size() != 1) throw new UsageException(matches.isEmpty() ? "No item " + id : "Several items are named " + id + "; give its namespace too");
        return matches.getFirst();
    }

    private void slot(String[] words) {
        Inventory inventory = player.m_150109_();
        if (words.length > 1) {
            int slot = Integer.parseInt(words[1]);
            if (slot < 0 || slot > 8) throw new UsageException("slot <0-8>");
            inventory.f_35977_ = slot;
        }
        for (int slot = 0; slot < 9; slot++) {
            out.println((slot == inventory.f_35977_ ? "* " : "  ") + slot + ": " + describe(inventory.m_8020_(slot)));
        }
    }

    private static String describe(ItemStack stack) {
        return stack.m_41619_() ? "(empty)" : stack.m_41613_() + " " + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
    }

    private void place(BlockPos pos) {
        BlockPos below = pos.m_7918_(0, -1, 0);
        InteractionResult result = player.f_8941_.useItemOn(InteractionHand.MAIN_HAND, topOf(below));
        out.println("place: " + result + "; at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + " is " + blockAt(pos));
    }

    private void use(BlockPos pos, boolean sneaking) {
        BlockHitResult hit = topOf(pos);
        boolean was = player.m_36341_();
        player.m_20260_(sneaking);
        try {
            // The client acts first, as the game's does: the block's own use on the client's side.
            if (!(sneaking && !player.m_21120_(InteractionHand.MAIN_HAND).m_41619_())) {
                BlockState state = client.f_91073_.m_8055_(pos);
                state.m_60734_().m_6227_(state, client.f_91073_, pos, client.f_91074_, InteractionHand.MAIN_HAND, hit);
            }
            out.println((sneaking ? "useon " : "use ") + blockAt(pos) + ": " + player.f_8941_.useItemOn(InteractionHand.MAIN_HAND, hit));
        } finally {
            player.m_20260_(was);
        }
    }

    /** A click on the top face of the block at the position. */
    private static BlockHitResult topOf(BlockPos pos) {
        return new BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5), Direction.UP, pos, false);
    }

    private String blockAt(BlockPos pos) {
        return BuiltInRegistries.f_256975_.m_7981_(player.m_284548_().m_8055_(pos).m_60734_()).toString();
    }

    private void loot(String[] words) {
        if (words.length < 5) throw new UsageException("loot <table> <x> <y> <z>, e.g. loot chests/simple_dungeon 4 0 4");
        ResourceLocation id = new ResourceLocation(words[1].contains(":") ? words[1] : "minecraft:" + words[1]);
        BlockPos pos = pos(words, 2);
        ServerLevel level = player.m_284548_();
        level.m_7731_(pos, Blocks.CHEST.m_49966_(), 3);
        if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity chest) {
            chest.setLootTable(id, chests.m_188503_(Integer.MAX_VALUE));
        }
        out.println("A chest of " + id + " is at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + ".");
    }

    private void interact(String[] words, boolean sneaking) {
        if (sneaking && words.length < 2) throw new UsageException("sneakinteract <id|type>");
        List<Entity> near = new ArrayList<>();
        for (Entity entity : player.m_284548_().entities()) {
            if (entity != player) near.add(entity);
        }
        near.sort(Comparator.comparingDouble(e -> e.m_20182_().m_82531_(player.m_20185_(), player.m_20186_(), player.m_20189_())));
        if (words.length < 2) {
            if (near.isEmpty()) out.println("No entities near the player.");
            for (Entity entity : near) {
                Vec3 at = entity.m_20182_();
                out.printf(Locale.ROOT, "  %d %s at %.1f %.1f %.1f%n", entity.m_19879_(), BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()), at.f_82479_, at.f_82480_, at.f_82481_);
            }
            return;
        }
        Entity entity = entity(words[1], near);
        boolean was = player.m_36341_();
        player.m_20260_(sneaking);
        try {
            out.println(words[0] + " " + entity + ": " + player.f_8941_.interact(entity, InteractionHand.MAIN_HAND));
        } finally {
            player.m_20260_(was);
        }
    }

    /** The entity with the id, or the nearest of the type. */
    private Entity entity(String target, List<Entity> near) {
        Entity entity;
        if (target.chars().allMatch(Character::isDigit)) {
            entity = player.m_284548_().m_6815_(Integer.parseInt(target));
        } else {
            entity = near.stream().filter(e -> {
                ResourceLocation type = BuiltInRegistries.f_256780_.m_7981_(e.m_6095_());
                return type.toString().equals(target) || type.m_135815_().equals(target);
            }).findFirst().orElse(null);
        }
        if (entity == null) throw new UsageException("No entity " + target + "; type interact to list them");
        return entity;
    }

    private void attack(String[] words) {
        if (words.length < 2) throw new UsageException("attack <id|type>");
        List<Entity> near = new ArrayList<>(player.m_284548_().entities());
        near.remove(player);
        near.sort(Comparator.comparingDouble(e -> e.m_20182_().m_82531_(player.m_20185_(), player.m_20186_(), player.m_20189_())));
        Entity entity = entity(words[1], near);
        player.f_8941_.attack(entity);
        out.println("attack " + entity + (entity.m_213877_() ? ": it is gone" : ""));
    }

    private void menu(String[] words) {
        if (!(player.f_36096_ instanceof ChestMenu menu)) throw new UsageException("No menu is open.");
        if (words.length > 1 && words[1].equalsIgnoreCase("close")) {
            player.m_6915_();
            return;
        }
        if (words.length > 1) {
            int slot = Integer.parseInt(words[1]);
            if (slot < 0 || slot >= menu.slotCount()) throw new UsageException("menu <0-" + (menu.slotCount() - 1) + ">");
            ItemStack moved = menu.m_7648_(player, slot);
            out.println(moved.m_41619_() ? "Nothing moved from slot " + slot + "." : "Moved " + describe(moved) + " from slot " + slot + ".");
        }
        out.println("Menu " + player.menuTitle.getString() + " (" + menu.rows() + " rows; then the inventory, then the hotbar):");
        for (int slot = 0; slot < menu.slotCount(); slot++) {
            ItemStack stack = menu.stackAt(slot);
            if (!stack.m_41619_()) out.println("  " + slot + ": " + describe(stack));
        }
    }

    private void type(String text) {
        Screen screen = openScreen();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char next = i + 1 < text.length() ? text.charAt(i + 1) : 0;
            if (c == '\\' && (next == 'n' || next == 't')) {
                i++;
                if (client.f_91080_ == screen) press(next == 'n' ? GLFW.GLFW_KEY_ENTER : GLFW.GLFW_KEY_TAB, 0);
            } else if (c == '\\' && next == '\\') {
                i++;
                if (client.f_91080_ == screen) client.f_91068_.m_90889_(0L, c, 0);
            } else {
                int codePoint = text.codePointAt(i);
                if (Character.isSupplementaryCodePoint(codePoint)) i++;
                if (client.f_91080_ == screen) client.f_91068_.m_90889_(0L, codePoint, 0);
            }
        }
    }

    private void key(String[] words) {
        if (words.length < 2) throw new UsageException("key <name> [times], e.g. key ENTER, key ctrl+S");
        int mods = 0;
        List<Integer> held = new ArrayList<>();
        String[] parts = words[1].toUpperCase(Locale.ROOT).split("\\+");
        for (int i = 0; i < parts.length - 1; i++) {
            switch (parts[i]) {
                case "CTRL", "CONTROL" -> {
                    mods |= GLFW.GLFW_MOD_CONTROL;
                    held.add(GLFW.GLFW_KEY_LEFT_CONTROL);
                }
                case "SHIFT" -> {
                    mods |= GLFW.GLFW_MOD_SHIFT;
                    held.add(GLFW.GLFW_KEY_LEFT_SHIFT);
                }
                case "ALT" -> {
                    mods |= GLFW.GLFW_MOD_ALT;
                    held.add(GLFW.GLFW_KEY_LEFT_ALT);
                }
                default -> throw new UsageException("Unknown modifier " + parts[i] + " (ctrl, shift, alt)");
            }
        }
        Integer key = KEYS.get(parts[parts.length - 1]);
        if (key == null) throw new UsageException("Unknown key " + parts[parts.length - 1] + "; type help for the names");
        int times = words.length > 2 ? Integer.parseInt(words[2]) : 1;
        for (int hold : held) client.f_91068_.m_90893_(0L, hold, 0, 1, mods);
        for (int i = 0; i < times; i++) press(key, mods);
        for (int hold : held) client.f_91068_.m_90893_(0L, hold, 0, 0, 0);
    }

    private void press(int key, int mods) {
        client.f_91068_.m_90893_(0L, key, 0, 1, mods);
        client.f_91068_.m_90893_(0L, key, 0, 0, mods);
    }

    private void click(String[] words) {
        if (words.length < 3) throw new UsageException("click <x> <y> [button]");
        Screen screen = openScreen();
        mouseX = Integer.parseInt(words[1]);
        mouseY = Integer.parseInt(words[2]);
        int button = words.length > 3 ? Integer.parseInt(words[3]) : 0;
        boolean taken = screen.m_6375_(mouseX, mouseY, button);
        if (client.f_91080_ == screen) screen.m_6348_(mouseX, mouseY, button);
        if (!taken) out.println("Nothing to click at " + mouseX + " " + mouseY + ".");
    }

    private Screen openScreen() {
        Screen screen = client.f_91080_;
        if (screen == null) throw new UsageException("No screen is open.");
        return screen;
    }

    private void printScreen() {
        Screen screen = openScreen();
        GuiGraphics graphics = new GuiGraphics(client);
        screen.m_280264_(graphics, mouseX, mouseY, 0.0F);
        out.println("Screen " + screen.m_96636_().getString() + " (" + screen.getClass().getSimpleName() + "), " + client.guiWidth + "x" + client.guiHeight + ":");
        List<String> widgets = new ArrayList<>();
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof AbstractWidget widget && !widget.f_93624_) continue;
            ScreenRectangle area = child.m_264198_();
            String label = child instanceof EditBox box ? box.m_94155_()
                    : child instanceof AbstractWidget widget ? widget.m_6035_().getString() : "";
            if (label.isEmpty()) label = textIn(graphics, area);
            label = label.isEmpty() ? "" : " \"" + label + "\"";
            String state = child.m_93696_() ? " (focused)" : "";
            widgets.add("  [" + area.left() + "," + area.top() + " " + area.width() + "x" + area.height() + "] "
                    + child.getClass().getSimpleName() + label + state);
        }
        if (!widgets.isEmpty()) {
            out.println(" widgets [x,y width x height]:");
            widgets.forEach(out::println);
        }
        out.println(" text:");
        printTexts(graphics);
    }

    /** The text drawn inside the area, in reading order: what a widget shows on itself. */
    private static String textIn(GuiGraphics graphics, ScreenRectangle area) {
        List<String> inside = new ArrayList<>();
        graphics.texts.stream()
                .filter(t -> t.x() >= area.left() && t.y() >= area.top() && t.x() < area.left() + area.width() && t.y() < area.top() + area.height())
                .sorted(Comparator.comparingInt(GuiGraphics.Text::y).thenComparingInt(GuiGraphics.Text::x))
                .forEach(t -> inside.add(t.text()));
        return String.join(" ", inside);
    }

    private void printHud() {
        GuiGraphics graphics = new GuiGraphics(client);
        ForgeGui gui = new ForgeGui();
        for (RegisterGuiOverlaysEvent.Entry entry : overlays) {
            // Only the overlays that mods registered are drawn, followed by the toasts. The game's
            // HUD also draws its own elements, such as the hotbar, health and chat.
            entry.overlay().render(gui, graphics, 0.0F, client.guiWidth, client.guiHeight);
        }
        client.m_91300_().render(graphics);
        if (graphics.texts.isEmpty()) out.println("The HUD shows nothing over the world.");
        else printTexts(graphics);
    }

    private void gameMode(String[] words) {
        if (words.length < 2) throw new UsageException("gamemode <survival|creative>");
        GameType mode = switch (words[1].toLowerCase(Locale.ROOT)) {
            case "survival" -> GameType.SURVIVAL;
            case "creative" -> GameType.CREATIVE;
            default -> throw new UsageException("gamemode <survival|creative>");
        };
        player.m_143403_(mode);
        out.println("Game mode: " + mode.name().toLowerCase(Locale.ROOT));
    }

    /** Renders the block entity at pos as the client draws it in the world and prints the text it shows. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void look(BlockPos pos) {
        BlockEntity entity = client.f_91073_.m_7702_(pos);
        BlockEntityRendererProvider provider = entity == null ? null : blockRenderers.get(entity.m_58903_());
        if (provider == null) {
            out.println("Nothing is drawn at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + ".");
            return;
        }
        BlockEntityRenderer renderer = provider.create(new BlockEntityRendererProvider.Context());
        client.f_91062_.drawnInWorld.clear();
        // Every render type gets null in place of a vertex consumer here, unlike the game's buffer
        // source, so only the text the font records is read back.
        renderer.m_6922_(entity, 0.0F, new PoseStack(), type -> null, 0xF000F0, 0);
        if (client.f_91062_.drawnInWorld.isEmpty()) out.println("The block shows no text.");
        else client.f_91062_.drawnInWorld.forEach(text -> out.println("  " + text));
    }

    private void printTexts(GuiGraphics graphics) {
        List<GuiGraphics.Text> texts = new ArrayList<>(graphics.texts);
        texts.sort(Comparator.comparingInt(GuiGraphics.Text::y).thenComparingInt(GuiGraphics.Text::x));
        for (GuiGraphics.Text text : texts) out.println("  (" + text.x() + "," + text.y() + ") " + text.text());
    }

    private static BlockPos pos(String[] words, int from) {
        if (words.length < from + 3) throw new UsageException(words[0] + " <x> <y> <z>");
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    // ---- Loading ----

    /** The root of the mod file on the class path: the folder or jar holding META-INF/mods.toml. */
    private static Path modRoot(ClassLoader loader) throws IOException {
        URL toml = loader.getResource("META-INF/mods.toml");
        if (toml == null) throw new IOException("No META-INF/mods.toml on the class path");
        try {
            URI uri = toml.toURI();
            if (uri.getScheme().equals("jar")) {
                String jar = uri.toString().substring("jar:".length(), uri.toString().indexOf("!/"));
                return FileSystems.newFileSystem(Path.of(URI.create(jar))).getPath("/");
            }
            return Path.of(uri).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** The class of the mod file annotated {@code @Mod(modId)}. */
    private static Class<?> modClass(Path root, String modId) throws IOException {
        // Forge finds @Mod classes from the annotation data its scanner reads from class files.
        // Here a class file is a candidate only if its raw bytes contain the annotation's
        // descriptor. Candidates are loaded without initialization, and the first whose value
        // equals the id is returned.
        byte[] descriptor = ("L" + Mod.class.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                if (!contains(Files.readAllBytes(file), descriptor)) continue;
                String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
                name = name.substring(0, name.length() - ".class".length());
                Class<?> type = Class.forName(name, false, Launcher.class.getClassLoader());
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) return type;
            }
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        throw new IOException("No class annotated @Mod(\"" + modId + "\") in " + root);
    }

    private static boolean contains(byte[] bytes, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= bytes.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (bytes[i + j] != part[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    private static void construct(Class<?> modClass) {
        try {
            modClass.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("The mod failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The mod could not be constructed", e);
        }
    }

    private static URL url(String text) {
        try {
            return URI.create(text).toURL();
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalStateException("Bad modUrl " + text, e);
        }
    }

    /** Posts the registry's RegisterEvent; what the listeners register goes into the registry. */
    @SuppressWarnings("unchecked")
    private static <T> void fill(IEventBus modBus, String modId, ResourceKey<? extends Registry<?>> key, DefaultedRegistry<T> registry) {
        int[] added = {0};
        BiConsumer<ResourceLocation, Object> sink = (id, value) -> {
            registry.register(id, (T) value);
            if (id.m_135827_().equals(modId)) added[0]++;
        };
        modBus.post(new RegisterEvent(key, sink));
        LOGGER.info("Registry {}: {} entries from {}", key.m_135782_(), added[0], modId);
    }

    /** Posts AddPackFindersEvent for the pack type and loads the packs the sources offer. */
    private static List<Pack> packs(IEventBus modBus, PackType type) {
        List<Pack> packs = new ArrayList<>();
        modBus.post(new AddPackFindersEvent(type, source -> source.loadPacks(packs::add)));
        for (Pack pack : packs) {
            try (PackResources resources = pack.open()) {
                String where = resources instanceof PathPackResources path ? " from " + path.resolve() : "";
                LOGGER.info("Loaded {} pack {} ({}, {}{}){}", type == PackType.SERVER_DATA ? "data" : "resource", pack.id(),
                        pack.source(), pack.required() ? "required, " : "", pack.defaultPosition(), where);
            }
        }
        return packs;
    }

    /** The language: the mods' resources, then each resource pack above them; en_us first, the chosen language over it. */
    private static void loadLanguage(String code, Path modRoot, List<Pack> packs) throws IOException {
        List<Path> roots = new ArrayList<>();
        roots.add(modRoot);
        // Only packs backed by a folder path are read for language files here. The game reads them
        // from every enabled resource pack, however the pack is stored.
        for (Pack pack : packs) {
            if (pack.open() instanceof PathPackResources path) roots.add(path.resolve());
        }
        Map<String, String> translations = new HashMap<>();
        List<String> codes = code.equals("en_us") ? List.of("en_us") : List.of("en_us", code);
        for (String language : codes) {
            for (Path root : roots) {
                Path assets = root.resolve("assets");
                if (!Files.isDirectory(assets)) continue;
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path namespace : namespaces.sorted().toList()) {
                        Path file = namespace.resolve("lang").resolve(language + ".json");
                        if (!Files.isRegularFile(file)) continue;
                        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                            Map<String, String> entries = GSON.fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
                            translations.putAll(entries);
                        }
                    }
                }
            }
        }
        Language.inject(new Language(translations));
        LOGGER.info("Language {}: {} translations", code, translations.size());
    }

    /** What the options' language list does: the language code changes and the client's translations reload. */
    private void language(String[] words) {
        if (words.length < 2) throw new UsageException("lang <code>, e.g. lang fr_fr; now " + client.f_91066_.f_92075_);
        client.f_91066_.f_92075_ = words[1].toLowerCase(Locale.ROOT);
        try {
            loadLanguage(client.f_91066_.f_92075_, modRoot, resourcePacks);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out.println("Language: " + client.f_91066_.f_92075_);
    }

    /** The dimensions the mod's data and the data packs declare (data/namespace/dimension/path.json). */
    private static List<ResourceKey<Level>> dimensions(Path modRoot, List<Pack> packs) throws IOException {
        List<Path> roots = new ArrayList<>();
        roots.add(modRoot);
        for (Pack pack : packs) {
            if (pack.open() instanceof PathPackResources path) roots.add(path.resolve());
        }
        Map<ResourceLocation, ResourceKey<Level>> found = new LinkedHashMap<>();
        for (Path root : roots) {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path namespace : namespaces.sorted().toList()) {
                    Path folder = namespace.resolve("dimension");
                    if (!Files.isDirectory(folder)) continue;
                    try (Stream<Path> files = Files.list(folder)) {
                        for (Path file : files.sorted().toList()) {
                            String fileName = file.getFileName().toString();
                            if (!fileName.endsWith(".json")) continue;
                            ResourceLocation id = new ResourceLocation(namespace.getFileName().toString().replace("/", ""),
                                    fileName.substring(0, fileName.length() - ".json".length()));
                            found.putIfAbsent(id, ResourceKey.m_135785_(Registries.f_256858_, id));
                        }
                    }
                }
            }
        }
        return List.copyOf(found.values());
    }

    private static String levelNames(MinecraftServer server) {
        List<String> names = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) names.add(level.m_46472_().m_135782_().toString());
        return String.join(", ", names);
    }

    /** GLFW's key codes by the names typed. */
    private static final Map<String, Integer> KEYS = keys();

    private static Map<String, Integer> keys() {
        Map<String, Integer> keys = new HashMap<>();
        for (char c = 'A'; c <= 'Z'; c++) keys.put(String.valueOf(c), GLFW.GLFW_KEY_A + (c - 'A'));
        for (char c = '0'; c <= '9'; c++) keys.put(String.valueOf(c), GLFW.GLFW_KEY_0 + (c - '0'));
        for (int f = 1; f <= 12; f++) keys.put("F" + f, GLFW.GLFW_KEY_F1 + f - 1);
        keys.put("ENTER", GLFW.GLFW_KEY_ENTER);
        keys.put("RETURN", GLFW.GLFW_KEY_ENTER);
        keys.put("ESCAPE", GLFW.GLFW_KEY_ESCAPE);
        keys.put("ESC", GLFW.GLFW_KEY_ESCAPE);
        keys.put("TAB", GLFW.GLFW_KEY_TAB);
        keys.put("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE);
        keys.put("INSERT", GLFW.GLFW_KEY_INSERT);
        keys.put("DELETE", GLFW.GLFW_KEY_DELETE);
        keys.put("RIGHT", GLFW.GLFW_KEY_RIGHT);
        keys.put("LEFT", GLFW.GLFW_KEY_LEFT);
        keys.put("DOWN", GLFW.GLFW_KEY_DOWN);
        keys.put("UP", GLFW.GLFW_KEY_UP);
        keys.put("PAGE_UP", GLFW.GLFW_KEY_PAGE_UP);
        keys.put("PAGE_DOWN", GLFW.GLFW_KEY_PAGE_DOWN);
        keys.put("HOME", GLFW.GLFW_KEY_HOME);
        keys.put("END", GLFW.GLFW_KEY_END);
        keys.put("SPACE", GLFW.GLFW_KEY_SPACE);
        return keys;
    }

    /** A line that does not fit its word; its message says how to write it. */
    private static final class UsageException extends RuntimeException {
        UsageException(String message) {
            super(message);
        }
    }

    /** The integrated server, posting Forge's tick events from its tick. */
    private static final class IntegratedServer extends MinecraftServer {
        IntegratedServer(Path world, GameProfile owner) {
            super(world, owner);
        }

        @Override
        protected void onTick(boolean end) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(end ? TickEvent.Phase.END : TickEvent.Phase.START, this));
        }

        @Override
        protected void onLevelTick(ServerLevel level, boolean end) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(end ? TickEvent.Phase.END : TickEvent.Phase.START, level));
        }
    }
}
