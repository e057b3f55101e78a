package telretra.compat.render;

import org.jspecify.annotations.Nullable;

import telretra.common.automaton.VisualState;

/** Remembers each bot's visual state between frames — pure logic, no engine
 *  types — so animations can time themselves from the last change. */
public final class BotMemory {
    /** A gap longer than this many ticks starts a fresh memory. */
    public static final float FORGET_TICKS = 10.0F;
    /** Ticks over which the walk animation fades out after the last move. */
    public static final float WALK_FADE_TICKS = 3.0F;

    private VisualState visual;
    private boolean cheered;
    private float seenAt;
    /**
     * These start at the lowest float, so a fresh memory reads as long ago: the sinceChange and
     * sinceCheer values are huge, and walk clamps to 0.
     */
    private float changedAt = -Float.MAX_VALUE;
    private float cheeredAt = -Float.MAX_VALUE;
    private float movedAt = -Float.MAX_VALUE;

    private BotMemory(VisualState visual, boolean cheered, float age) {
        this.visual = visual;
        this.cheered = cheered;
        this.seenAt = age;
    }

    /** Fold this frame's snapshot into the memory — a fresh memory when there is
     *  none, a continuation otherwise. A gap past [#FORGET_TICKS], or an age that
     *  went backwards, means the old memory is dead. */
    public static BotMemory next(@Nullable BotMemory last, float age, VisualState visual, boolean cheered, boolean moved) {
        // A fresh memory already holds this frame's visual and cheer, so its first frame counts as
        // neither a change nor a cheer.
        BotMemory memory = last == null || age < last.seenAt || age - last.seenAt > FORGET_TICKS
                ? new BotMemory(visual, cheered, age) : last;
        if (memory.visual != visual) {
            memory.visual = visual;
            memory.changedAt = age;
        }
        // Only the frame where cheering starts records its age; a cheer held over many frames
        // keeps that first age.
        if (cheered && !memory.cheered) memory.cheeredAt = age;
        memory.cheered = cheered;
        if (moved) memory.movedAt = age;
        memory.seenAt = age;
        return memory;
    }

    public VisualState visual() {
        return visual;
    }

    public float sinceChange(float age) {
        return age - changedAt;
    }

    public float sinceCheer(float age) {
        return age - cheeredAt;
    }

    /** How much walking to show: 1 right after a move, easing to 0 once the bot
     *  has been still for [#WALK_FADE_TICKS]. */
    public float walk(float age) {
        // Example: a move at age 10 gives 0.5 at age 11.5 and 0 from age 13 on.
        float walk = 1.0F - (age - movedAt) / WALK_FADE_TICKS;
        return walk < 0.0F ? 0.0F : Math.min(walk, 1.0F);
    }
}
