package telretra.editor.client;

import java.util.Map;
import java.util.WeakHashMap;

import telretra.common.automaton.MinerEntity;
import telretra.compat.render.BotMemory;

/**
 * Remembers each bot's recent look on the client; entities that go away
 * take their memories with them.
 */
public final class BotWatch {
    /* Squared distance from the previous tick's position below which the
       bot counts as standing still. */
    private static final double MOVED_SQR = 1.0e-6;

    /**
     * Entries are held weakly, so a bot that is no longer referenced elsewhere drops out without
     * explicit removal.
     */
    private final Map<MinerEntity, BotMemory> memories = new WeakHashMap<>();

    /** The bot's current look, written into the caller's reused instance. */
    public BotLook look(MinerEntity entity, float age, BotLook into) {
        // A threshold of 1.0e-6 squared is a distance of 0.001 blocks.
        boolean moved = entity.m_20182_()
                .m_82531_(entity.f_19854_, entity.f_19855_, entity.f_19856_) > MOVED_SQR;
        // For a bot seen for the first time, remove returns null, and next receives null as the
        // prior memory.
        BotMemory memory = BotMemory.next(memories.remove(entity), age,
                entity.visual(), entity.cheered(), moved);
        memories.put(entity, memory);
        // The same instance is reused across calls, so its values last only until the next look.
        into.age = age;
        into.visual = memory.visual();
        into.sinceChange = memory.sinceChange(age);
        into.sinceCheer = memory.sinceCheer(age);
        into.walk = memory.walk(age);
        into.kits = BotLook.Kit.of(entity.kits());
        return into;
    }
}
