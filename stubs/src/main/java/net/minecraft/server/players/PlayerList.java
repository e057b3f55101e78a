// Stand-in for Minecraft's PlayerList: the players logged in, and their saved data.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;

import org.jspecify.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer m_7873_() {
        return server;
    }

    public List<ServerPlayer> m_11314_() {
        return List.copyOf(players);
    }

    public @Nullable ServerPlayer m_11259_(UUID id) {
        return players.stream().filter(p -> p.m_20148_().equals(id)).findFirst().orElse(null);
    }

    /**
     * Logs a player in: its saved data (position, inventory, level) is read if it played here before, its stats are
     * read, its advancements listen for their criteria, then it enters its level.
     */
    public void placeNewPlayer(ServerPlayer player) {
        Path file = playerFile(player);
        if (Files.exists(file)) {
            try {
                CompoundTag saved = NbtIo.readCompressed(file);
                player.m_20258_(saved);
                ResourceLocation dimension = new ResourceLocation(saved.getString("Dimension"));
                ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
                if (level != null) player.setLevel(level);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not load " + file, e);
            }
        }
        player.m_8951_().load(statsFile(player));
        players.add(player);
        player.m_8960_();
        ((ServerLevel) player.m_9236_()).addPlayer(player);
    }

    /** Writes every player's data. */
    public void saveAll() {
        players.forEach(this::save);
    }

    private void save(ServerPlayer player) {
        Path file = playerFile(player);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(player.m_20240_(new CompoundTag()), file);
            player.m_8960_().save();
            player.m_8951_().save(statsFile(player));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + file, e);
        }
    }

    private Path statsFile(ServerPlayer player) {
        return server.m_129843_(new LevelResource("stats")).resolve(player.m_20148_() + ".json");
    }

    private Path playerFile(ServerPlayer player) {
        return server.m_129843_(new LevelResource("playerdata")).resolve(player.m_20148_() + ".dat");
    }

    /** After the data packs are read again: each player's advancements listen anew, then the data is synced to all. */
    public void reloadResources() {
        players.forEach(player -> player.m_8960_().reload());
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, null));
    }

    /** Logs a player out; its data, stats and advancements are saved. */
    public void remove(ServerPlayer player) {
        save(player);
        player.m_8960_().stopListening();
        players.remove(player);
        player.m_284548_().removePlayer(player);
        player.m_146870_();
    }
}
