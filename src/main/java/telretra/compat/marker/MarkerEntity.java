/*
 * Displays a block state at a given offset and scale through seven synced entity values: one int
 * holding the state's block id and six floats. show writes all seven, and state, offset and scale
 * rebuild a BlockState or Vec3f from them on every call. m_7378_ reads the three tag keys, uses
 * defaults for any that are absent, then hands the result to show. m_7380_ writes the same keys
 * back, so a saved entity reloads with the values it had.
 */
package telretra.compat.marker;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import telretra.compat.world.Levels;

/**
 * A non-living entity that displays a block state with a synced offset and
 * scale, saved to and loaded from NBT.
 */
public final class MarkerEntity extends Entity {

	/** Squared render distance: 128 blocks. */
	private static final double VIEW_SQR = 16384.0;

	/**
	 * The state travels as the int that Block.m_49956_ gives it, and state() turns it back with
	 * Block.m_49803_; the six float keys below carry offset, then scale, each as x, y, z.
	 */
	private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.m_135353_(MarkerEntity.class,
		EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Float> OFFSET_X = SynchedEntityData.m_135353_(MarkerEntity.class,
		EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> OFFSET_Y = SynchedEntityData.m_135353_(MarkerEntity.class,
		EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> OFFSET_Z = SynchedEntityData.m_135353_(MarkerEntity.class,
		EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> SCALE_X = SynchedEntityData.m_135353_(MarkerEntity.class,
		EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> SCALE_Y = SynchedEntityData.m_135353_(MarkerEntity.class,
		EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> SCALE_Z = SynchedEntityData.m_135353_(MarkerEntity.class,
		EntityDataSerializers.f_135029_);

	/**
	 * These keys are shared by m_7378_ and m_7380_; renaming one makes tags saved under the old
	 * name load with defaults.
	 */
	private static final String STATE_KEY = "block_state";
	private static final String OFFSET_KEY = "offset";
	private static final String SCALE_KEY = "scale";

	/** NBT tag type id of float data. */
	private static final int FLOAT_TAG = 5;

	public MarkerEntity(EntityType<?> type, Level level) {
		super(type, level);
		f_19794_ = true;
	}

	/** Sets the displayed block state, offset and scale. */
	public void show(BlockState state, Vec3f offset, Vec3f scale) {
		f_19804_.m_135381_(STATE, Block.m_49956_(state));
		f_19804_.m_135381_(OFFSET_X, offset.x());
		f_19804_.m_135381_(OFFSET_Y, offset.y());
		f_19804_.m_135381_(OFFSET_Z, offset.z());
		f_19804_.m_135381_(SCALE_X, scale.x());
		f_19804_.m_135381_(SCALE_Y, scale.y());
		f_19804_.m_135381_(SCALE_Z, scale.z());
	}

	public BlockState state() {
		return Block.m_49803_(f_19804_.m_135370_(STATE));
	}

	public Vec3f offset() {
		return new Vec3f(f_19804_.m_135370_(OFFSET_X), f_19804_.m_135370_(OFFSET_Y), f_19804_.m_135370_(OFFSET_Z));
	}

	public Vec3f scale() {
		return new Vec3f(f_19804_.m_135370_(SCALE_X), f_19804_.m_135370_(SCALE_Y), f_19804_.m_135370_(SCALE_Z));
	}

	@Override
	protected void m_8097_() {
		// These starting values match the load fallbacks: the default state of Blocks.f_50016_,
		// zero offset and unit scale, so a fresh entity and one loaded from a tag with none of the
		// keys look alike.
		f_19804_.m_135372_(STATE, Block.m_49956_(Blocks.f_50016_.m_49966_()));
		f_19804_.m_135372_(OFFSET_X, 0.0f);
		f_19804_.m_135372_(OFFSET_Y, 0.0f);
		f_19804_.m_135372_(OFFSET_Z, 0.0f);
		f_19804_.m_135372_(SCALE_X, 1.0f);
		f_19804_.m_135372_(SCALE_Y, 1.0f);
		f_19804_.m_135372_(SCALE_Z, 1.0f);
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		// Each key is optional, and the state is parsed against the block registry reached through
		// Levels.of(this); all values then go through show so the synced keys are set in one
		// place.
		BlockState state = tag.m_128441_(STATE_KEY)
			? NbtUtils.m_247651_(Levels.of(this).m_246945_(Registries.f_256747_), tag.m_128469_(STATE_KEY))
			: Blocks.f_50016_.m_49966_();

		// new float[3] is zero-filled, giving offset (0, 0, 0) when the key is absent.
		float[] offset = tag.m_128441_(OFFSET_KEY) ? floats(tag, OFFSET_KEY, 0.0f) : new float[3];
		float[] scale = tag.m_128441_(SCALE_KEY) ? floats(tag, SCALE_KEY, 1.0f) : new float[] { 1, 1, 1 };
		show(state, new Vec3f(offset[0], offset[1], offset[2]), new Vec3f(scale[0], scale[1], scale[2]));
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		// All three keys are written every time, so a reload of this tag takes none of the
		// fallback branches.
		tag.m_128365_(STATE_KEY, NbtUtils.m_129202_(state()));
		Vec3f offset = offset();
		Vec3f scale = scale();
		tag.m_128365_(OFFSET_KEY, floatList(offset));
		tag.m_128365_(SCALE_KEY, floatList(scale));
	}

	private static float[] floats(CompoundTag tag, String key, float fallback) {
		// Slots past the list's length keep the fallback, and entries past the third are ignored:
		// a one-entry list [2.0] read with fallback 1 gives {2, 1, 1}.
		ListTag list = tag.m_128437_(key, FLOAT_TAG);
		float[] out = { fallback, fallback, fallback };
		for (int i = 0; i < 3 && i < list.size(); i++) {
			out[i] = list.m_128775_(i);
		}
		return out;
	}

	private static ListTag floatList(Vec3f v) {
		// The x, y, z order matches the indices that floats reads back.
		ListTag list = new ListTag();
		list.add(FloatTag.m_128566_(v.x()));
		list.add(FloatTag.m_128566_(v.y()));
		list.add(FloatTag.m_128566_(v.z()));
		return list;
	}

	@Override
	public boolean m_6783_(double distance) {
		// The argument is compared as a squared distance: at 100 blocks, 10000 < 16384 passes,
		// while at 130 blocks, 16900 does not.
		return distance < VIEW_SQR;
	}

	@Override
	public Packet<?> m_5654_() {
		// Building the packet is left to Markers.addPacket, which receives this entity.
		return Markers.addPacket(this);
	}
}
