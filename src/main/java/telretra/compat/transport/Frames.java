package telretra.compat.transport;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import telretra.common.net.PayloadType;
import telretra.common.net.Payloads;
import telretra.common.net.Wire;

/**
 * The payload frame: a varint index into [Payloads#ALL], then the row's own
 * codec. The protocol string is derived from the table, so it changes whenever
 * the table does.
 */
public final class Frames {
    /** One decoded frame; [value] belongs to [type]'s codec. */
    public record Frame(PayloadType<?> type, Object value) {}

    /**
     * Each row's position in Payloads.ALL, built once when the class loads.
     */
    private static final Map<PayloadType<?>, Integer> INDEX = indexOfRows();

    private Frames() {}

    public static void write(ByteBuf buf, PayloadType<?> type, Object value) {
        Integer index = INDEX.get(type);
        if (index == null) {
            throw new IllegalArgumentException("Not in the payload table: " + type.id());
        }
        // The index goes first so that read can pick the row's codec before it decodes the body.
        Wire.writeVarInt(buf, index);
        type.encodeAny(buf, value);
    }

    /** Decodes one frame; the row must travel in the given direction. */
    public static Frame read(ByteBuf buf, boolean toServer) {
        int index = Wire.readVarInt(buf);
        List<PayloadType<?>> rows = Payloads.ALL;
        // A negative or out-of-range index is refused before any row lookup.
        if (index < 0 || index >= rows.size()) {
            throw new IllegalArgumentException("No payload row " + index);
        }
        PayloadType<?> type = rows.get(index);
        // A row arriving in the wrong direction is refused before its body is decoded.
        if (type.toServer() != toServer) {
            throw new IllegalArgumentException(type.id() + " does not travel that way");
        }
        return new Frame(type, type.decode(buf));
    }

    /** The protocol string — a hash of the table's ids, in order. */
    public static String protocol() {
        // The ids are joined in table order, so adding, removing, reordering or renaming a row
        // changes the string.
        String ids = Payloads.ALL.stream()
                .map(type -> type.id().toString())
                .collect(Collectors.joining(","));
        return "telretra-" + Integer.toHexString(ids.hashCode());
    }

    private static Map<PayloadType<?>, Integer> indexOfRows() {
        Map<PayloadType<?>, Integer> index = new HashMap<>();
        for (int i = 0; i < Payloads.ALL.size(); i++) {
            index.put(Payloads.ALL.get(i), i);
        }
        return index;
    }
}
