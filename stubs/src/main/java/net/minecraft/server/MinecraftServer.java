// Stand-in for Minecraft's MinecraftServer: the levels, the players, the command dispatcher and the tick loop.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

import org.jspecify.annotations.Nullable;

/**
 * An integrated server over a world folder. It starts with the overworld (a flat stone floor below y=0);
 * {@link #addLevel} adds more. Subclasses hook the tick with {@link #onTick} and {@link #onLevelTick}.
 */
public class MinecraftServer {
    private final Path worldFolder;
    private final @Nullable GameProfile owner;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final WorldData worldData = new WorldData(GameType.SURVIVAL, 0L);
    private final StructureTemplateManager structures = new StructureTemplateManager();
    private final Map<ResourceLocation, LootTable> lootTables = new LinkedHashMap<>();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private List<Path> dataRoots = List.of();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread serverThread = Thread.currentThread();
    private int tickCount;

    public MinecraftServer(Path worldFolder, @Nullable GameProfile owner) {
        this.worldFolder = worldFolder;
        this.owner = owner;
        ServerLevel overworld = new ServerLevel(this, Level.f_46428_, DimensionType.OVERWORLD, 0, worldFolder.resolve("data"));
        levels.put(Level.f_46428_, overworld);
        overworld.loadChunks();
    }

    /** Adds an empty level (no floor) whose data lives under dimensions/namespace/path/data. */
    public ServerLevel addLevel(ResourceKey<Level> key) {
        Path data = worldFolder.resolve("dimensions").resolve(key.m_135782_().m_135827_()).resolve(key.m_135782_().m_135815_()).resolve("data");
        ServerLevel level = new ServerLevel(this, key, DimensionType.OVERWORLD, Integer.MIN_VALUE, data);
        levels.put(key, level);
        level.loadChunks();
        return level;
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public Iterable<ServerLevel> m_129785_() {
        return List.copyOf(levels.values());
    }

    public @Nullable ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public Commands m_129892_() {
        return commands;
    }

    public WorldData m_129910_() {
        return worldData;
    }

    public StructureTemplateManager m_236738_() {
        return structures;
    }

    /** The advancements loaded with the data packs. */
    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    /** Reads what the data packs at the roots declare, in order: their advancements. */
    public void loadDataPacks(List<Path> roots) throws IOException {
        dataRoots = List.copyOf(roots);
        advancements.load(dataRoots);
    }

    /** What /reload does: the data packs are read again, then synced to every player. */
    public void reloadResources() {
        try {
            loadDataPacks(dataRoots);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not reload the data packs", e);
        }
        playerList.reloadResources();
    }

    /** Keeps a loot table loaded with the data packs. */
    public void addLootTable(ResourceLocation id, LootTable table) {
        lootTables.put(id, table);
    }

    /** The loot table loaded under the id; an unknown id is an empty table. */
    public LootTable lootTable(ResourceLocation id) {
        return lootTables.getOrDefault(id, new LootTable());
    }

    public Path m_129843_(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public int m_129921_() {
        return tickCount;
    }

    public int m_129803_(ServerLevel level) {
        return 10;
    }

    public boolean m_129792_() {
        return owner != null;
    }

    public boolean m_6982_() {
        return false;
    }

    public boolean m_6992_() {
        return false;
    }

    public @Nullable GameProfile m_236731_() {
        return owner;
    }

    public boolean m_7779_(GameProfile profile) {
        return owner != null && owner.getId().equals(profile.getId());
    }

    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues work for the next tick. */
    public void m_6937_(TickTask task) {
        tasks.add(task);
    }

    /** One tick: queued work, then every level (time and entities), then the hooks. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        onTick(false);
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            onLevelTick(level, false);
            level.tickBlocks();
            level.tickEntities();
            onLevelTick(level, true);
        }
        tickCount++;
        onTick(true);
    }

    /** Called at the start (end false) and the end (end true) of each tick. */
    protected void onTick(boolean end) {
    }

    /** Called before (end false) and after (end true) each level ticks. */
    protected void onLevelTick(ServerLevel level, boolean end) {
    }

    /** Writes the players, then every level's blocks, entities and changed saved data to their files. */
    public void saveAll() {
        playerList.saveAll();
        levels.values().forEach(level -> {
            level.saveChunks();
            level.m_8895_().m_78151_();
        });
    }

    /** Tells every player something. */
    public void broadcast(Component message) {
        playerList.m_11314_().forEach(player -> player.m_213846_(message));
    }
}
