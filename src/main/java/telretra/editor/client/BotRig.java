/*
 * Defines the miner bot's part tree as a layer and, from a root built with that tree, collects its
 * parts by name into a BotPose that applies each BotLook. createLayer fixes every part's cubes and
 * placement except the faces, whose cubes come from the caller's FacePlane, one head child per
 * BotLook.Face. The constructor walks the same parent chain by the same names, so any part renamed
 * or moved in createLayer must change there too.
 */
package telretra.editor.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** The miner bot's model parts and their layer, posed from a {@link BotLook}. */
public final class BotRig {
    /* The model's parts, looked up once by the names createLayer() below
       gives them, so posing never has to search the tree again. */
    private final BotPose pose;

    /**
     * Each lookup goes through the parent createLayer attaches the part to: the drill under
     * right_arm, the hoe under left_arm, the trowel under hopper, and the legs straight under root
     * rather than body.
     */
    public BotRig(ModelPart root) {
        ModelPart body       = root.m_171324_("body");
        ModelPart head       = body.m_171324_("head");
        ModelPart rightArm   = body.m_171324_("right_arm");
        ModelPart leftArm    = body.m_171324_("left_arm");
        ModelPart drill      = rightArm.m_171324_("drill");
        ModelPart hopper     = body.m_171324_("hopper");

        // Keys repeat the part names, plus root itself; since HashMap.put replaces, a face part
        // named like a fixed part would leave only the later entry.
        Map<String, ModelPart> named = new HashMap<>();
        named.put("root", root);
        named.put("body", body);
        named.put("head", head);
        named.put("antenna", head.m_171324_("antenna"));
        named.put("helmet", head.m_171324_("helmet"));
        named.put("right_arm", rightArm);
        named.put("left_arm", leftArm);
        named.put("drill", drill);
        named.put("drill_bit", drill.m_171324_("drill_bit"));
        named.put("hoe", leftArm.m_171324_("hoe"));
        named.put("hopper", hopper);
        named.put("trowel", hopper.m_171324_("trowel"));
        named.put("seed_bag", body.m_171324_("seed_bag"));
        named.put("right_leg", root.m_171324_("right_leg"));
        named.put("left_leg", root.m_171324_("left_leg"));
        // Iterates the same BotLook.Face.values() as createLayer, so every face part defined there
        // is found here.
        for (BotLook.Face face : BotLook.Face.values())
            named.put(face.part(), head.m_171324_(face.part()));
        pose = new BotPose(named);
    }

    public static LayerDefinition createLayer(FacePlane plane) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The body sits at y 21 on root; head, arms, hopper and seed bag are its children and are
        // placed relative to it, while the legs, also at y 21, hang from root instead.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4F, -5F, -3F, 8, 5, 6),
                PartPose.m_171419_(0F, 21F, 0F));

        PartDefinition head = body.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(28, 0).m_171481_(-5F, -7F, -4F, 10, 7, 8)
                .m_171514_(22, 17).m_171481_(-6F, -5F, -1F, 1, 2, 2)
                .m_171480_().m_171481_(5F, -5F, -1F, 1, 2, 2),
                PartPose.m_171419_(0F, -5F, 0F));
        head.m_171599_("antenna", CubeListBuilder.m_171558_()
                .m_171514_(20, 11).m_171481_(-0.5F, -3F, -0.5F, 1, 3, 1)
                .m_171514_(14, 17).m_171481_(-1F, -5F, -1F, 2, 2, 2),
                PartPose.m_171419_(0F, -7F, 0F));
        // the miner's helmet, worn over the head
        head.m_171599_("helmet", CubeListBuilder.m_171558_()
                .m_171514_(0, 41).m_171481_(-5.5F, -7.5F, -5.5F, 11, 1, 10)
                .m_171514_(0, 52).m_171481_(-4.5F, -10F, -4F, 9, 3, 8)
                .m_171514_(48, 19).m_171481_(-1.5F, -9.5F, -5F, 3, 2, 1),
                PartPose.f_171404_);

        // each face part takes its cube from the given plane
        for (BotLook.Face face : BotLook.Face.values())
            head.m_171599_(face.part(), plane.add(CubeListBuilder.m_171558_(), face), PartPose.f_171404_);

        // The left arm below repeats these cubes with an m_171480_() call first, and its pose
        // negates the first and last values (-5F and 0.12F here, 5F and -0.12F there).
        PartDefinition rightArm = body.m_171599_("right_arm", CubeListBuilder.m_171558_()
                .m_171514_(0, 11).m_171481_(-1F, -1F, -1F, 2, 4, 2)
                .m_171514_(8, 11).m_171481_(-1.5F, 3F, -1.5F, 3, 2, 3),
                PartPose.m_171423_(-5F, -4F, 0F, -0.15F, 0F, 0.12F));
        // The drill here and the hoe on the left arm both sit at (0, 4, -1.5) within their arm.
        PartDefinition drill = rightArm.m_171599_("drill", CubeListBuilder.m_171558_()
                .m_171514_(28, 15).m_171481_(-2F, -2F, -1F, 4, 4, 1),
                PartPose.m_171419_(0F, 4F, -1.5F));
        // Three cubes narrowing from 3 to 2 to 1 wide, each starting 2 further along negative z
        // (-2, -4, -6).
        drill.m_171599_("drill_bit", CubeListBuilder.m_171558_()
                .m_171514_(38, 15).m_171481_(-1.5F, -1.5F, -2F, 3, 3, 2)
                .m_171514_(48, 15).m_171481_(-1F, -1F, -4F, 2, 2, 2)
                .m_171514_(56, 15).m_171481_(-0.5F, -0.5F, -6F, 1, 1, 2),
                PartPose.m_171419_(0F, 0F, -1F));

        PartDefinition leftArm = body.m_171599_("left_arm", CubeListBuilder.m_171558_()
                .m_171480_().m_171514_(0, 11).m_171481_(-1F, -1F, -1F, 2, 4, 2)
                .m_171514_(8, 11).m_171481_(-1.5F, 3F, -1.5F, 3, 2, 3),
                PartPose.m_171423_(5F, -4F, 0F, -0.15F, 0F, -0.12F));
        leftArm.m_171599_("hoe", CubeListBuilder.m_171558_()
                .m_171514_(18, 34).m_171481_(-0.5F, -0.5F, -5F, 1, 1, 5)
                .m_171514_(56, 19).m_171481_(-1.5F, -0.5F, -6F, 3, 2, 1),
                PartPose.m_171419_(0F, 4F, -1.5F));

        PartDefinition hopper = body.m_171599_("hopper", CubeListBuilder.m_171558_()
                .m_171514_(0, 34).m_171481_(-3F, 1F, 0F, 6, 4, 3)
                .m_171514_(34, 29).m_171481_(-2F, 0F, 0.5F, 4, 1, 2),
                PartPose.m_171419_(0F, -5F, 3F));
        hopper.m_171599_("trowel", CubeListBuilder.m_171558_()
                .m_171514_(44, 20).m_171481_(-0.5F, -2F, -0.5F, 1, 3, 1)
                .m_171514_(28, 20).m_171481_(-1.5F, -5F, -0.5F, 3, 3, 1),
                PartPose.m_171423_(1.5F, 0F, 2F, 0F, 0F, 0.35F));
        body.m_171599_("seed_bag", CubeListBuilder.m_171558_()
                .m_171514_(24, 29).m_171481_(1F, -3F, -4.5F, 3, 3, 2)
                .m_171514_(38, 20).m_171481_(1.5F, -4F, -4F, 2, 1, 1),
                PartPose.f_171404_);

        // The left leg copies this with m_171480_() added and the first pose value negated, 2F for
        // -2F.
        root.m_171599_("right_leg", CubeListBuilder.m_171558_()
                .m_171514_(0, 17).m_171481_(-1.5F, 0F, -2F, 3, 3, 4),
                PartPose.m_171419_(-2F, 21F, 0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_()
                .m_171480_().m_171514_(0, 17).m_171481_(-1.5F, 0F, -2F, 3, 3, 4),
                PartPose.m_171419_(2F, 21F, 0F));

        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** The bot's parts, cached at construction. */
    List<ModelPart> parts() { return pose.parts(); }

    /** Applies the look to the parts. */
    public void pose(BotLook look) {
        // Delegates to the BotPose made at construction; nothing is rebuilt per call, so the same
        // parts serve every look.
        pose.pose(look);
    }

    /** Adds a face part's cube. */
    @FunctionalInterface
    public interface FacePlane {
        /**
         * createLayer calls this once per face with a fresh builder and uses whatever builder it
         * returns as that part's cubes.
         */
        CubeListBuilder add(CubeListBuilder cube, BotLook.Face face);
    }
}
