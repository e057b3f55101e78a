package telretra.common.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;

/**
 * Registration of one wire payload: its id, payload class, explicit {@link Wire.Codec}
 * and, for serverbound payloads, the handler. Handling a clientbound payload fails fast.
 */
public final class PayloadType<T> {
    private final ResourceLocation id;
    private final Class<T> kind;
    private final Wire.Codec<T> codec;
    /**
     * Stored as given and only handed back through sample(); encode and decode never use it.
     */
    private final T sample;
    private final @Nullable ServerHandler<T> handler;

    private PayloadType(String name, Class<T> kind, Wire.Codec<T> codec, T sample,
            @Nullable ServerHandler<T> handler) {
        this.id = TelretraMod.id(name);
        this.kind = kind;
        this.codec = codec;
        this.sample = sample;
        this.handler = handler;
    }

    /** Serverbound payload with the handler that receives it. */
    public static <T> PayloadType<T> toServer(String name, Class<T> kind, Wire.Codec<T> codec,
            T sample, ServerHandler<T> handler) {
        return new PayloadType<>(name, kind, codec, sample, handler);
    }

    /** Clientbound: no server handler, so {@link #handler} is null ({@link #toServer} false). */
    public static <T> PayloadType<T> toClient(String name, Class<T> kind, Wire.Codec<T> codec,
            T sample) {
        return new PayloadType<>(name, kind, codec, sample, null);
    }

    public ResourceLocation id() {
        return id;
    }

    /** True when this payload travels client → server. */
    public boolean toServer() {
        // Direction follows from the handler alone: toServer always passes one, and toClient
        // always passes null.
        return handler != null;
    }

    public Class<T> kind() {
        return kind;
    }

    public T sample() {
        return sample;
    }

    public void encode(ByteBuf buf, T payload) {
        codec.write(buf, payload);
    }

    public T decode(ByteBuf buf) {
        return codec.read(buf);
    }

    /** Untyped bridge for callers that only hold the payload as {@code Object}. */
    public void encodeAny(ByteBuf buf, Object payload) {
        // The cast throws ClassCastException for a payload of another class, before the codec sees
        // it.
        encode(buf, kind.cast(payload));
    }

    /** Hand a decoded serverbound packet to its single handler. */
    public void handle(ServerPlayer player, Object payload) {
        ServerHandler<T> h = this.handler;
        // A clientbound payload reaching the server handler throws here rather than being dropped
        // silently.
        if (h == null) {
            throw new IllegalStateException(id + " is a clientbound payload");
        }
        // Same cast check as encodeAny, so the handler only ever receives a T.
        h.handle(player, kind.cast(payload));
    }

    /** One handler body per serverbound payload. */
    @FunctionalInterface
    public interface ServerHandler<T> {
        void handle(ServerPlayer player, T payload);
    }
}
