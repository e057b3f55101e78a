// Stand-in for Forge: a server lifecycle event, posted on the game bus.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the game bus before the server loads its levels. */
public class ServerStartingEvent extends Event {
    private final MinecraftServer server;

    public ServerStartingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
