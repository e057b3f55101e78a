// Stand-in for Forge: a server lifecycle event, posted on the game bus.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the game bus when the server is started. */
public class ServerStartedEvent extends Event {
    private final MinecraftServer server;

    public ServerStartedEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
