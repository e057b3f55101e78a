// Stand-in for Forge: the event posted when data packs are sent to players.
package net.minecraftforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the game bus when data is synced: to one joining player, or to all (player null) after a reload. */
public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    private final ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList playerList, ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The joining player, or null for a sync to every player. */
    public ServerPlayer getPlayer() {
        return player;
    }
}
