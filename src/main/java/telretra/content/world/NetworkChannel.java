package telretra.content.world;

import java.util.List;

/** Messages between entities; delivery timing is the implementation's. */
public interface NetworkChannel {

    /** Whether the message was accepted for delivery. */
    boolean send(long sender, long recipient, String payload);

    List<NetworkMessage> poll(long recipient);

    /**
     * Carries both ids, so whoever polls can see who sent each payload.
     */
    record NetworkMessage(long sender, long recipient, String payload) {}
}
