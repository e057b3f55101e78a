/*
 * Holds sent messages in per-recipient queues until that recipient polls, which hands over and
 * drains its queue.
 */
package telretra.content.sim;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import telretra.content.world.NetworkChannel;

/** A {@link NetworkChannel} held in memory, delivered when polled. */
public final class InMemoryNetworkChannel implements NetworkChannel {

    /**
     * Keyed by recipient entity id; each list keeps its messages in send order.
     */
    private final TreeMap<Long, List<NetworkMessage>> queues = new TreeMap<>();

    @Override
    public boolean send(long senderEntity, long recipientEntity, String message) {
        queues.computeIfAbsent(recipientEntity, id -> new ArrayList<>())
            .add(new NetworkMessage(senderEntity, recipientEntity, message));
        return true;
    }

    @Override
    public List<NetworkMessage> poll(long recipientEntity) {
        // Removing the entry delivers each message once, so a second poll without new sends gets
        // an empty list.
        var waiting = queues.remove(recipientEntity);
        return waiting == null ? List.of() : List.copyOf(waiting);
    }
}
