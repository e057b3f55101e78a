package telretra.compat.marker;

import com.mojang.math.Transformation;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Marks blocks by drawing them. A marker is a block display entity showing a block's state, tagged
 * so it can be found again.
 */
public final class Markers {

	private Markers() {
	}

	/** There is nothing to register; kept for callers. */
	public static void register() {
	}

	/**
	 * Draw a marker.
	 *
	 * @return the drawn entity; or nothing when the entity could not be created
	 */
	public static Optional<Entity> spawn(ServerLevel level, BlockMarker marker) {
		// A null display means no entity was made, and nothing is added to the level.
		var display = EntityType.f_268573_.m_20615_(level);
		if (display == null) return Optional.empty();

		Vec3f offset = marker.fromCentre();
		Vec3f scale = marker.scale();

		// Block state and transformation are set through the entity's save data.
		CompoundTag tag = display.m_20240_(new CompoundTag());
		tag.m_128365_("block_state", NbtUtils.m_129202_(marker.state()));
		// Both rotations are identity quaternions, so only the offset and scale take effect; a
		// failed encoding throws here.
		tag.m_128365_("transformation", Transformation.f_268620_
				.encodeStart(NbtOps.f_128958_, new Transformation(
						new Vector3f(offset.x(), offset.y(), offset.z()),
						new Quaternionf(),
						new Vector3f(scale.x(), scale.y(), scale.z()),
						new Quaternionf())
				).result().orElseThrow());
		display.m_20258_(tag);

		// These are set after the save data has been applied, so the marker ends with these
		// values.
		display.m_6034_(marker.x(), marker.y(), marker.z());
		display.m_146915_(marker.glowing());
		// tagged() finds markers again by these tags.
		marker.tags().forEach(display::m_20049_);

		level.m_7967_(display);
		return Optional.of(display);
	}

	/** The packet that adds a marker entity on a client. */
	static Packet<?> addPacket(Entity entity) {
		return new ClientboundAddEntityPacket(entity);
	}

	/** The block displays in the box that carry the tag. */
	public static List<Entity> tagged(ServerLevel level, AABB box, String tag) {
		// Only block displays whose tags include the given tag; the result is an unmodifiable
		// copy.
		return List.copyOf(level.m_142425_(EntityTypeTest.m_156916_(Display.BlockDisplay.class), box,
				entity -> entity.m_19880_().contains(tag)));
	}

}
