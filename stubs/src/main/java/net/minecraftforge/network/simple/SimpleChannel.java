// Stand-in for Forge's network: a channel of indexed messages between the client and the integrated server.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A channel of registered message types. Sending encodes the message to bytes, its index first; the
 * bytes reach the other side of the one client's connection to the integrated server, are decoded
 * there and handed to the message's handler, whose queued work runs on that side's game thread.
 */
public class SimpleChannel {
    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                              Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final String version;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAcceptedVersions,
                         Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        Message<M> message = new Message<>(index, type, encoder, decoder, handler, direction);
        byIndex.put(index, message);
        byType.put(type, message);
    }

    /** Sends from the client to the server; dropped when the client is not connected. */
    public <M> void sendToServer(M message) {
        Minecraft client = Minecraft.m_91087_();
        ClientPacketListener listener = client == null ? null : client.m_91403_();
        if (listener == null) return;
        ServerPlayer sender = listener.m_104910_().player();
        MinecraftServer server = sender.f_8924_;
        Executor serverThread = task -> server.m_6937_(new TickTask(server.m_129921_(), task));
        receive(encode(message, NetworkDirection.PLAY_TO_SERVER),
                new NetworkEvent.Context(sender, serverThread));
    }

    /** Sends from the server to the clients of the target's players that are connected. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Minecraft client = Minecraft.m_91087_();
        ClientPacketListener listener = client == null ? null : client.m_91403_();
        for (ServerPlayer player : target.players()) {
            if (listener != null && listener.m_104910_().player() == player) {
                receive(encode(message, NetworkDirection.PLAY_TO_CLIENT),
                        new NetworkEvent.Context(null, client::execute));
            }
        }
    }

    /** Whether the server at the other end has this channel in a version both sides accept. */
    public boolean isRemotePresent(ClientPacketListener.Connection connection) {
        return clientAcceptedVersions.test(version) && serverAcceptedVersions.test(version);
    }

    private <M> ByteBuf encode(M message, NetworkDirection direction) {
        @SuppressWarnings("unchecked")
        Message<M> type = (Message<M>) byType.get(message.getClass());
        if (type == null) throw new IllegalArgumentException("Unregistered message on " + name + ": " + message.getClass());
        if (type.direction().isPresent() && type.direction().get() != direction)
            throw new IllegalStateException("Message " + type.type().getSimpleName() + " may not travel " + direction);
        ByteBuf raw = Unpooled.buffer();
        raw.writeByte(type.index());
        type.encoder().accept(message, new FriendlyByteBuf(raw));
        byte[] bytes = new byte[raw.readableBytes()];
        raw.readBytes(bytes);
        return Unpooled.wrappedBuffer(bytes);
    }

    private void receive(ByteBuf bytes, NetworkEvent.Context context) {
        int index = bytes.readUnsignedByte();
        handle(byIndex.get(index), new FriendlyByteBuf(bytes), context);
    }

    private static <M> void handle(Message<M> type, FriendlyByteBuf buf, NetworkEvent.Context context) {
        M message = type.decoder().apply(buf);
        type.handler().accept(message, () -> context);
    }
}
