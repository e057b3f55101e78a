// Stand-in for Minecraft's client: the client's side of its connection to the integrated server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/**
 * The client's connection while in a world. The server here runs in the same process, so the
 * connection leads straight to the player the server made for this client.
 */
public class ClientPacketListener {
    /** The link to the server: the server-side player at its other end. */
    public record Connection(ServerPlayer player) {
    }

    private final Connection connection;
    private final ClientAdvancements advancements;

    public ClientPacketListener(Minecraft minecraft, ServerPlayer player) {
        this.connection = new Connection(player);
        this.advancements = new ClientAdvancements(minecraft);
    }

    /** Get connection. */
    public Connection m_104910_() {
        return connection;
    }

    /** Get advancements. */
    public ClientAdvancements m_105145_() {
        return advancements;
    }
}
