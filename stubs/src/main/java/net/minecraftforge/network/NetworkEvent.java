// Stand-in for Forge's network: the context a received message is handled in.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;

/** Network events; only the handling context is used here. */
public class NetworkEvent {
    private NetworkEvent() {
    }

    /** Where a message arrived: its sender on the server, and the receiving side's game thread. */
    public static class Context {
        private final ServerPlayer sender;
        private final Executor gameThread;

        public Context(ServerPlayer sender, Executor gameThread) {
            this.sender = sender;
            this.gameThread = gameThread;
        }

        /** The player who sent a message to the server; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs the work on the receiving side's game thread; what it throws is thrown there. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            gameThread.execute(() -> {
                work.run();
                done.complete(null);
            });
            return done;
        }

        /** Marks the message handled; nothing else would handle it here. */
        public void setPacketHandled(boolean packetHandled) {
        }
    }
}
