// Stand-in for Forge: the tick events, posted on the game bus at the start and end of each tick.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import net.minecraftforge.eventbus.api.Event;

/** A tick, in one of its two phases. */
public class TickEvent extends Event {
    public enum Phase {
        START, END
    }

    public final Phase phase;

    /**
     * Only the phase is kept; Forge's also carry a type and logical side.
     */
    public TickEvent(Phase phase) {
        this.phase = phase;
    }

    /** One tick of one level. */
    public static class LevelTickEvent extends TickEvent {
        public final Level level;

        public LevelTickEvent(Phase phase, Level level) {
            super(phase);
            this.level = level;
        }
    }

    /** One tick of the server. */
    public static class ServerTickEvent extends TickEvent {
        private final MinecraftServer server;

        public ServerTickEvent(Phase phase, MinecraftServer server) {
            super(phase);
            this.server = server;
        }

        public MinecraftServer getServer() {
            return server;
        }
    }

    /** One tick of the client. */
    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }
}
