// Stand-in for Minecraft's ServerGamePacketListenerImpl: a logged-in player's connection, here a sink for messages.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer f_9743_;
    private final Consumer<Component> messages;

    public ServerGamePacketListenerImpl(ServerPlayer player, Consumer<Component> messages) {
        this.f_9743_ = player;
        this.messages = messages;
    }

    /** A system message arrives at the player's chat. */
    public void message(Component message) {
        messages.accept(message);
    }
}
