// Stand-in for Minecraft's ServerPlayer: a logged-in player on the server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer f_8924_;
    public @Nullable ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private @Nullable PlayerAdvancements advancements;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /** The player's advancements, read from the world's advancements folder on first use. */
    public PlayerAdvancements m_8960_() {
        if (advancements == null) {
            advancements = new PlayerAdvancements(f_8924_, this,
                    f_8924_.m_129843_(new LevelResource("advancements")).resolve(m_20148_() + ".json"));
        }
        return advancements;
    }

    public ServerStatsCounter m_8951_() {
        return stats;
    }

    @Override
    public void m_6278_(Stat<?> stat, int amount) {
        stats.increment(stat, amount);
    }

    /** Each tick, a menu the player can no longer use closes. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) {
            m_6915_();
        }
    }

    /** Sends a message to the player's chat. */
    public void m_213846_(Component message) {
        if (f_8906_ != null) {
            f_8906_.message(message);
        }
    }

    /** Sets the game mode; creative players build without using up items. */
    public boolean m_143403_(GameType mode) {
        m_150110_().f_35937_ = mode == GameType.CREATIVE;
        return true;
    }

    /** Moves the player, to another level if needed. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        if (level != m_9236_()) {
            m_284548_().removePlayer(this);
            setLevel(level);
            level.addPlayer(this);
        }
        m_7678_(x, y, z, yaw, pitch);
    }

    /** A command source acting as this player. */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(f_8924_, this, message -> m_213846_(message));
    }

    @Override
    public String toString() {
        return "ServerPlayer[" + m_36316_().getName() + "]";
    }
}
