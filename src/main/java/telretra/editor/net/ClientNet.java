package telretra.editor.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;

import telretra.common.TelretraMod;
import telretra.common.net.PayloadType;
import telretra.common.net.Payloads;

/**
 * Routes incoming payloads to their registered handlers by payload type, and
 * sends outgoing payloads through the sender the platform installs.
 */
public final class ClientNet {

    private ClientNet() {}

    /** What a handler gets alongside the payload: the client. */
    public record Context(Minecraft client) {}

    /** Decoded payload in, client context out. */
    @FunctionalInterface
    public interface Handler<T> {
        void handle(T payload, Context context);
    }

    /**
     * One handler per type; calling handle again for a type replaces the earlier one.
     */
    private static final Map<PayloadType<?>, BiConsumer<Object, Context>> HANDLERS =
        new ConcurrentHashMap<>();

    /**
     * Until the platform installs a sender, every send is logged and dropped.
     */
    private static BiConsumer<PayloadType<?>, Object> sender =
        (type, payload) -> TelretraMod.LOGGER.warn("No packet sender installed; {} dropped", type.id());

    /**
     * Answers false until the platform installs a predicate, so nothing is sent before then.
     */
    private static Predicate<PayloadType<?>> canSend = type -> false;

    /**
     * Route incoming {@code type}s to {@code handler}, casting each payload to
     * the type's kind.
     */
    public static <T> void handle(PayloadType<T> type, Handler<T> handler) {
        // The cast checks the payload against type.kind(), so a mismatched payload throws
        // ClassCastException before the handler runs.
        HANDLERS.put(type, (payload, context) ->
            handler.handle(type.kind().cast(payload), context));
    }

    /** Deliver a payload to its handler, or drop it if none is registered. */
    public static void receive(PayloadType<?> type, Object payload, Minecraft client) {
        BiConsumer<Object, Context> handler = HANDLERS.get(type);
        // Payloads of unregistered types are dropped without notice.
        if (handler != null) {
            handler.accept(payload, new Context(client));
        }
    }

    /**
     * Install the platform's packet sender.
     */
    public static void setSender(BiConsumer<PayloadType<?>, Object> newSender) {
        sender = newSender;
    }

    /**
     * Install the predicate {@link #canSend} answers with.
     */
    public static void setCanSend(Predicate<PayloadType<?>> newCanSend) {
        canSend = newCanSend;
    }

    /** Send {@code payload} over the installed sender. */
    public static void send(Object payload) {
        // The type is derived from the payload itself; canSend is not consulted here.
        sender.accept(Payloads.of(payload), payload);
    }

    /**
     * Whether the live connection will carry {@code type}.
     */
    public static boolean canSend(PayloadType<?> type) {
        return canSend.test(type);
    }
}
