package telretra.common.playtest;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import telretra.common.progression.ProgressStore;

/**
 * The first-run rule: a player's first run is the join that finds no progression profile for them
 * on this server, readable or not.
 */
public final class FirstRun {

    private FirstRun() {
    }

    /** Whether the joining {@code player} starts their first run on {@code server}. */
    public static boolean applies(MinecraftServer server, ServerPlayer player) {
        return !ProgressStore.global().has(player);
    }
}
