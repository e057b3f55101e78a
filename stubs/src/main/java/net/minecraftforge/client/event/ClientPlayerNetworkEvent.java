// Stand-in for Forge's client: the events of the client's player joining and leaving a world.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** The client's player and its connection. */
public class ClientPlayerNetworkEvent extends Event {
    /** Posted on the game bus when the client has joined a world. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    /** Posted on the game bus when the client leaves its world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
