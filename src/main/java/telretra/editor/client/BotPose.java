package telretra.editor.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import telretra.common.automaton.VisualState;

/**
 * Everything about the bot that moves, owned in one place.
 *
 * <p>Every part is reset to its rest pose before each frame's transforms are applied, so nothing
 * carries over from the previous frame.
 */
public final class BotPose {

    // Names of the posed model parts.
    static final String ROOT = "root", BODY = "body", HEAD = "head", ANTENNA = "antenna";
    /**
     * These names must match the model's part names; a missing one fails the constructor with the
     * name as the message.
     */
    static final String HELMET = "helmet", RIGHT_ARM = "right_arm", LEFT_ARM = "left_arm";
    static final String DRILL = "drill", DRILL_BIT = "drill_bit", HOE = "hoe";
    static final String HOPPER = "hopper", TROWEL = "trowel", SEED_BAG = "seed_bag";
    static final String RIGHT_LEG = "right_leg", LEFT_LEG = "left_leg";

    private static final float PI = (float) Math.PI;
    private static final float TAU = 2 * PI;

    /** Moods that give the body a brief shiver when entered. */
    private static final Set<VisualState> ERRORS = EnumSet.of(
            VisualState.COMPILE_ERROR, VisualState.FAULTED, VisualState.OVERHEATED, VisualState.EMERGENCY_STOP);

    private final ModelPart root, body, head, antenna, helmet, rightArm, leftArm;
    private final ModelPart drill, drillBit, hoe, hopper, trowel, seedBag;
    private final ModelPart rightLeg, leftLeg;

    /** A part's rest position and rotation, captured once. */
    private record Rest(float x, float y, float z, float xRot, float yRot, float zRot) {
        /**
         * A part's pose at the time it is bound becomes its rest pose.
         */
        static Rest of(ModelPart p) {
            return new Rest(p.f_104200_, p.f_104201_, p.f_104202_, p.f_104203_, p.f_104204_, p.f_104205_);
        }

        void load(ModelPart p) {
            p.f_104200_ = x;
            p.f_104201_ = y;
            p.f_104202_ = z;
            p.f_104203_ = xRot;
            p.f_104204_ = yRot;
            p.f_104205_ = zRot;
        }
    }

    private final java.util.Map<BotLook.Face, ModelPart> faces = new EnumMap<>(BotLook.Face.class);
    private final List<ModelPart> parts;
    private final List<Rest> rest;

    /** Bind every posed part by name; a missing part makes this throw. */
    public BotPose(java.util.Map<String, ModelPart> named) {
        root = part(named, ROOT);
        body = part(named, BODY);
        head = part(named, HEAD);
        antenna = part(named, ANTENNA);
        helmet = part(named, HELMET);
        rightArm = part(named, RIGHT_ARM);
        leftArm = part(named, LEFT_ARM);
        drill = part(named, DRILL);
        drillBit = part(named, DRILL_BIT);
        hoe = part(named, HOE);
        hopper = part(named, HOPPER);
        trowel = part(named, TROWEL);
        seedBag = part(named, SEED_BAG);
        rightLeg = part(named, RIGHT_LEG);
        leftLeg = part(named, LEFT_LEG);
        for (var face : BotLook.Face.values()) faces.put(face, part(named, face.part()));
        var all = new ArrayList<ModelPart>(List.of(root, body, head, antenna, helmet, rightArm,
                leftArm, drill, drillBit, hoe, hopper, trowel, seedBag, rightLeg, leftLeg));
        all.addAll(faces.values());
        // parts and rest are parallel lists: rest.get(i) belongs to parts.get(i).
        this.parts = List.copyOf(all);
        this.rest = parts.stream().map(Rest::of).toList();
    }

    private static ModelPart part(java.util.Map<String, ModelPart> named, String name) {
        return Objects.requireNonNull(named.get(name), name);
    }

    /** Every part this pose resets. */
    List<ModelPart> parts() {
        return parts;
    }

    /** Return every part to its rest pose. */
    private void reset() {
        for (var i = 0; i < parts.size(); i++) rest.get(i).load(parts.get(i));
    }

    /** Set every part to this look's pose. */
    public void pose(BotLook look) {
        // This must come first: later steps add to the rest values, and without the reset those
        // offsets would pile up from frame to frame.
        reset();
        var age = look.age;
        var mood = look.visual;

        // A throttled bot's mood motions run at about a third of the speed; the gait and the face
        // keep real time.
        var work = mood == VisualState.THROTTLED ? age * 0.35f : age;

        // Tools show only with their kit.
        helmet.f_104207_ = look.kits.contains(BotLook.Kit.MINER);
        drill.f_104207_ = look.kits.contains(BotLook.Kit.MINER);
        hopper.f_104207_ = look.kits.contains(BotLook.Kit.BUILDER);
        hoe.f_104207_ = look.kits.contains(BotLook.Kit.FARMER);
        // The seed bag always shows and hides with the hoe.
        seedBag.f_104207_ = hoe.f_104207_;
        // Miners carry the antenna one unit lower.
        if (look.kits.contains(BotLook.Kit.MINER)) antenna.f_104201_ -= 1.0f;
        // Slow breathing bob of the body and sway of the antenna.
        body.f_104201_ += (1 - Mth.m_14089_(work * 0.1f)) * 0.3f;
        // This sets the antenna's sway outright; the RUNNING, THROTTLED, COMPILING and OVERHEATED
        // postures later replace it.
        antenna.f_104205_ = Mth.m_14031_(work * 0.15f) * 0.15f;

        // Walking: legs and arms swing in opposition, the root bobs and the body rolls with each
        // stride, all scaled by how much the bot is walking.
        var walk = look.walk;
        if (walk > 0) {
            var stride = Mth.m_14089_(age * 1.2f);
            // The legs are set outright, while the arms are offset from their rest angles.
            rightLeg.f_104203_ = stride * 0.9f * walk;
            leftLeg.f_104203_ = -stride * 0.9f * walk;
            rightArm.f_104203_ -= stride * 0.5f * walk;
            leftArm.f_104203_ += stride * 0.5f * walk;
            root.f_104201_ = root.f_104201_ - Math.abs(Mth.m_14031_(age * 1.2f)) * 0.8f * walk;
            // FAULTED and OVERHEATED later set this same body roll, so the walking roll is lost in
            // those moods.
            body.f_104205_ = Mth.m_14031_(age * 1.2f) * 0.06f * walk;
        }

        // The mood's posture runs after the gait, so any angle it assigns overrides the walking
        // value.
        pose(mood, work);

        // Cheering runs after the mood posture, so its arm and head angles win over it.
        var success = look.cheering();
        if (success) {
            // Cheering: the bot hops and throws its arms up, fading out over the reaction time.
            var hop = look.sinceCheer;
            // sinceCheer 4 gives 1 - 4/16 = 0.75, falling to 0 at 16 ticks.
            var life = 1 - hop / BotLook.REACTION_TICKS;
            // hop * PI / 8 reaches 2 * PI at 16 ticks, when life has faded to 0.
            root.f_104201_ = root.f_104201_ - Math.abs(Mth.m_14031_(hop * PI / 8)) * 3 * life;
            rightArm.f_104203_ = 0;
            leftArm.f_104203_ = 0;
            // The 0.12 stays after life reaches 0, so the arms end slightly out from the body.
            rightArm.f_104205_ = 2.5f * life + 0.12f;
            leftArm.f_104205_ = -2.5f * life - 0.12f;
            head.f_104203_ = -0.2f * life;
        } else if (ERRORS.contains(mood) && BotLook.reacting(look.sinceChange)) {
            // A brief body shiver after entering an error mood, fading out over the reaction time.
            var reaction = look.sinceChange;
            var settle = 1 - reaction / BotLook.REACTION_TICKS;
            // The shiver is added to the body's yaw rather than set outright.
            body.f_104204_ = body.f_104204_ + Mth.m_14031_(reaction * 2.4f) * 0.35f * settle;
        }

        // Show only the face this mood resolves to.
        var eyes = BotLook.face(mood, age, success);
        // Every face part is set each frame, so exactly one face shows.
        faces.forEach((face, part) -> part.f_104207_ = face == eyes);
    }

    /** The mood's own posture, applied on top of the reset pose. */
    private void pose(VisualState mood, float work) {
        // Every mood has a case here. A new mood with no case keeps only the rest pose plus the
        // shared motions.
        switch (mood) {
            case IDLE -> head.f_104204_ = Mth.m_14031_(work * 0.021f) * 0.4f;
            case RUNNING, THROTTLED -> {
                head.f_104205_ = Mth.m_14031_(work * 0.07f) * 0.15f;
                antenna.f_104205_ = Mth.m_14031_(work * 0.3f) * 0.2f;
            }
            // Head cocked and tipped back, antenna twitching.
            case COMPILING -> {
                head.f_104205_ = 0.3f;
                head.f_104203_ = -0.1f;
                antenna.f_104205_ = Mth.m_14031_(work * 0.9f) * 0.25f;
            }
            case DIGGING -> {
                rightArm.f_104203_ = -1.25f + Mth.m_14031_(work * 0.9f) * 0.35f;
                // The drill takes the arm's angle with the sign reversed: arm -1.25 gives -0.15 +
                // 1.25 = 1.1.
                drill.f_104203_ = -0.15f - rightArm.f_104203_;
                // Wrapped to one turn so the spin angle stays small.
                drillBit.f_104205_ = work * 1.3f % TAU;
                leftArm.f_104203_ = -0.4f;
                body.f_104203_ = 0.1f;
                head.f_104203_ = 0.15f;
            }
            // Both hands forward, swinging in turn.
            case WORKING -> {
                // The swing stays within ±0.45, so the arms range between -1.45 and -0.55.
                var swing = Mth.m_14031_(work * 0.5f) * 0.45f;
                rightArm.f_104203_ = -1.0f + swing;
                leftArm.f_104203_ = -1.0f - swing;
                drill.f_104203_ = -0.15f - rightArm.f_104203_;
                hoe.f_104203_ = 0.2f - leftArm.f_104203_;
                trowel.f_104205_ = 0.35f + swing * 0.4f;
                head.f_104203_ = 0.2f;
            }
            // Slumped: head and antenna down, arms hanging, body sunk.
            case COMPILE_ERROR -> {
                head.f_104203_ = 0.3f;
                antenna.f_104203_ = 0.8f;
                rightArm.f_104203_ = 0;
                leftArm.f_104203_ = 0;
                // The body sinks on top of the breathing bob that was already added.
                body.f_104201_ += 0.4f;
            }
            // Tipped head and antenna, body trembling.
            case FAULTED -> {
                head.f_104203_ = 0.15f;
                head.f_104205_ = 0.35f;
                antenna.f_104203_ = 1.0f;
                antenna.f_104205_ = 0.4f;
                body.f_104205_ = Mth.m_14031_(work * 2.7f) * 0.05f;
            }
            // Both arms raised and trembling, head back.
            case EMERGENCY_STOP -> {
                var shake = Mth.m_14031_(work * 2.5f) * 0.05f;
                rightArm.f_104203_ = -2.8f + shake;
                leftArm.f_104203_ = -2.8f - shake;
                rightArm.f_104205_ = 0.25f;
                leftArm.f_104205_ = -0.25f;
                head.f_104203_ = -0.15f;
            }
            // Dozing: head and antenna down, body sunk and slowly breathing.
            case PAUSED -> {
                head.f_104203_ = 0.35f;
                antenna.f_104203_ = 0.9f;
                // Sinks 0.6 plus a slow swing of ±0.3, on top of the breathing bob.
                body.f_104201_ += 0.6f + Mth.m_14031_(work * 0.05f) * 0.3f;
            }
            // Head down, antenna waving, body shimmering, arms hanging.
            case OVERHEATED -> {
                head.f_104203_ = 0.25f;
                antenna.f_104205_ = Mth.m_14031_(work * 1.9f) * 0.3f;
                body.f_104205_ = Mth.m_14031_(work * 3.3f) * 0.03f;
                rightArm.f_104203_ = 0;
                leftArm.f_104203_ = 0;
            }
        }
    }

}
