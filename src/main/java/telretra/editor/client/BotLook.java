package telretra.editor.client;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import telretra.common.automaton.VisualState;
import telretra.content.ContentId;

/**
 * Everything the bot's pose and face are drawn from, as plain data.
 */
public final class BotLook {

    /** The bot's current visual state. */
    public VisualState visual = VisualState.IDLE;

    /** Animation age in render ticks — drives the continuous motions. */
    public float age;

    /** Ticks since the visual state last changed; drives the error shiver. */
    public float sinceChange = Float.MAX_VALUE;

    /** Ticks since the bot last cheered. */
    public float sinceCheer = Float.MAX_VALUE;

    /** How much the bot is walking; scales the gait. */
    public float walk;

    /** Which kits are fitted. */
    public Set<Kit> kits = EnumSet.noneOf(Kit.class);

    /** How long a reaction lasts, in ticks. */
    public static final float REACTION_TICKS = 16f;

    /** Whether something that happened {@code since} ticks ago is still being reacted to. */
    static boolean reacting(float since) {
        // Negative ages never count. The MAX_VALUE defaults mean no reaction is running before the
        // first event.
        return since >= 0 && since < REACTION_TICKS;
    }

    /** The bot cheers only while idle. */
    public boolean cheering() {
        // A cheer that falls in a non-idle state is not shown, even while its reaction time runs.
        return visual == VisualState.IDLE && reacting(sinceCheer);
    }

    public enum Kit {
        MINER, BUILDER, FARMER;

        /** The kits whose lower-case name matches the path of one of the ids. */
        public static Set<Kit> of(Collection<ContentId> gear) {
            var worn = EnumSet.noneOf(Kit.class);
            for (var id : gear) for (var kit : values())
                if (kit.name().toLowerCase(java.util.Locale.ROOT).equals(id.path())) worn.add(kit);
            return worn;
        }
    }

    public enum Face {
        HAPPY(0, 24), BLINK(8, 24), JOY(16, 24), FOCUS(24, 24), LOAD_1(32, 24), LOAD_2(40, 24), LOAD_3(48, 24), ERROR(56, 24), ALERT(0, 29), HOT(8, 29), SLEEP(16, 29);

        private final int u, v;

        Face(int u, int v) {
            this.u = u;
            this.v = v;
        }

        public int u() {
            return u;
        }

        public int v() {
            return v;
        }

        /** The name of the model part that shows this face. */
        public String part() {
            // LOAD_1 gives "face_load_1". BotPose needs a model part by this name for every
            // constant, so renaming a constant renames the part it needs.
            return "face_" + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** The face for a mood at an age. Blinks happen only while idle or running. */
    public static Face face(VisualState visual, float age, boolean cheering) {
        if (cheering) return Face.JOY;
        // This switch expression must cover every VisualState; a new constant will not compile
        // until it is given a face.
        return switch (visual) {
            // Blinks for 3 ticks of every 80: age 81.5 gives 81 % 80 = 1, so BLINK.
            case IDLE, RUNNING -> (int) age % 80 < 3 ? Face.BLINK : Face.HAPPY;
            case DIGGING, WORKING -> Face.FOCUS;
            // Loading dots, advancing every three ticks.
            case COMPILING -> switch ((int) (age / 3f) % 3) {
                case 0 -> Face.LOAD_1;
                case 1 -> Face.LOAD_2;
                default -> Face.LOAD_3;
            };
            case COMPILE_ERROR, FAULTED -> Face.ERROR;
            case EMERGENCY_STOP -> Face.ALERT;
            case PAUSED -> Face.SLEEP;
            case OVERHEATED, THROTTLED -> Face.HOT;
        };
    }
}
