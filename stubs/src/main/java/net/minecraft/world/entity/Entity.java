// Stand-in for Minecraft's Entity: a thing in a level with a position, synced data and save data.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    public boolean f_19794_;
    protected final RandomSource f_19796_ = RandomSource.m_216335_(ThreadLocalRandom.current().nextLong());
    public int f_19797_;
    protected final SynchedEntityData f_19804_ = new SynchedEntityData();
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    protected boolean blocksBuilding;
    private final EntityType<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean removed;
    private boolean noGravity;
    private boolean glowing;
    private final Set<String> tags = new HashSet<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        m_8097_();
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    /** One game tick; the level has already stored the old position. */
    public void m_8119_() {
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yaw);
        m_146926_(pitch);
    }

    public boolean m_7313_(Entity attacker) {
        return false;
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    /**
     * Uses only the x extent; the game averages the box's three edges and also scales by the view
     * distance setting.
     */
    public boolean m_6783_(double distanceSqr) {
        double size = m_20191_().f_82291_ - m_20191_().f_82288_;
        double range = size * 64.0;
        return distanceSqr < range * range;
    }

    public boolean m_6000_(double camX, double camY, double camZ) {
        double dx = x - camX;
        double dy = y - camY;
        double dz = z - camZ;
        return m_6783_(dx * dx + dy * dy + dz * dz);
    }

    public Packet<?> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public Level m_9236_() {
        return level;
    }

    /** Moves the entity to another level's bookkeeping. */
    public void setLevel(Level level) {
        this.level = level;
    }

    public RandomSource m_217043_() {
        return f_19796_;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public double m_20208_(double scale) {
        return x + (2.0 * f_19796_.nextDouble() - 1.0) * m_6972_(Pose.STANDING).width() * scale;
    }

    public double m_20187_() {
        return y + f_19796_.nextDouble() * m_20206_();
    }

    public double m_20262_(double scale) {
        return z + (2.0 * f_19796_.nextDouble() - 1.0) * m_6972_(Pose.STANDING).width() * scale;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return BlockPos.containing(x, y, z);
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        m_146922_(yaw);
        m_146926_(pitch);
    }

    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float yaw) {
        this.yRot = yaw;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146926_(float pitch) {
        this.xRot = pitch;
    }

    /** The horizontal direction the entity faces. */
    public Direction m_6350_() {
        int quarter = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return new Direction[] {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[quarter];
    }

    public EntityDimensions m_6972_(Pose pose) {
        return type.dimensions();
    }

    public float m_20206_() {
        return m_6972_(Pose.STANDING).height();
    }

    public AABB m_20191_() {
        return m_6972_(Pose.STANDING).m_20393_(m_20182_());
    }

    public Vec3 m_146892_() {
        return new Vec3(x, y + m_20206_() * 0.85, z);
    }

    public boolean m_213877_() {
        return removed;
    }

    public boolean m_6084_() {
        return !removed;
    }

    /**
     * Only sets the flag; the game also tells the level to drop the entity.
     */
    public void m_146870_() {
        removed = true;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void m_146915_(boolean glowing) {
        this.glowing = glowing;
    }

    public Set<String> m_19880_() {
        return tags;
    }

    /**
     * No limit here; the game refuses new tags once an entity has 1024.
     */
    public boolean m_20049_(String tag) {
        return tags.add(tag);
    }

    public Component m_5446_() {
        return Component.m_237115_(type.descriptionId());
    }

    /** Whether other entities stop blocks being placed here. */
    public boolean blocksBuilding() {
        return blocksBuilding;
    }

    /**
     * Saves only position, rotation, UUID, two flags and tags; the game also saves motion, fire,
     * air, name and more, and leaves NoGravity, Glowing and Tags out when false or empty.
     */
    public CompoundTag m_20240_(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        tag.m_128365_("Pos", pos);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.m_128566_(yRot));
        rotation.add(FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.putUUID("UUID", uuid);
        tag.putBoolean("NoGravity", noGravity);
        tag.putBoolean("Glowing", glowing);
        ListTag tagList = new ListTag();
        tags.forEach(t -> tagList.add(StringTag.valueOf(t)));
        tag.m_128365_("Tags", tagList);
        m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) {
            m_6034_(((DoubleTag) pos.get(0)).getAsNumber().doubleValue(), ((DoubleTag) pos.get(1)).getAsNumber().doubleValue(),
                    ((DoubleTag) pos.get(2)).getAsNumber().doubleValue());
        }
        ListTag rotation = tag.m_128437_("Rotation", Tag.TAG_FLOAT);
        if (rotation.size() == 2) {
            m_146922_(rotation.m_128775_(0));
            m_146926_(rotation.m_128775_(1));
        }
        if (tag.getUUID("UUID") != null) {
            uuid = tag.getUUID("UUID");
        }
        noGravity = tag.getBoolean("NoGravity");
        glowing = tag.getBoolean("Glowing");
        // Tags are cleared even when the tag has no Tags list; the game clears them only when one
        // is present.
        tags.clear();
        for (Tag t : tag.m_128437_("Tags", Tag.TAG_STRING)) {
            tags.add(t.getAsString());
        }
        m_7378_(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " at " + m_20182_() + "]";
    }
}
