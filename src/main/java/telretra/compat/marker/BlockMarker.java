package telretra.compat.marker;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/**
 * A block to mark: what it looks like, where it sits, how it is offset and scaled, whether it
 * glows, and its tags.
 *
 * <p>The translation is measured from the centre of the block; Minecraft measures from its corner,
 * so {@link #fromCentre()} gives Minecraft's offset.
 */
public record BlockMarker(BlockState state, double x, double y, double z,
		Vec3f translation, Vec3f scale, boolean glowing, List<String> tags) {

	public BlockMarker {
		// Written as a negation so that a NaN component is refused too, because every comparison
		// with NaN is false.
		if (!(scale.x() > 0 && scale.y() > 0 && scale.z() > 0)) {
			throw new IllegalArgumentException("a marker has a positive size on every axis: " + scale);
		}

		// A copy, so later changes to the caller's list do not reach the marker; List.copyOf also
		// refuses null tags.
		tags = List.copyOf(tags);
	}

	/** The translation Minecraft wants, with the block as its corner rather than its centre. */
	public Vec3f fromCentre() {
		// A translation of (0, 0, 0) becomes (-0.5, -0.5, -0.5).
		return this.translation.minus(0.5f);
	}

}
