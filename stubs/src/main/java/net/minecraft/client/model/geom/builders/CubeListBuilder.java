// Stand-in for Minecraft's client: the boxes of a model part, as declared.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;

/** The boxes of one part, each with its texture offset and mirroring. */
public class CubeListBuilder {
    /** A box: origin, size, texture offset, mirrored; the faces drawn (all when empty). */
    public record Cube(float x, float y, float z, float width, float height, float depth, int u, int v,
                       boolean mirror, Set<Direction> faces) {
    }

    final List<Cube> cubes = new ArrayList<>();
    private int u;
    private int v;
    private boolean mirror;

    /** Create. */
    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    /** Tex offs. */
    public CubeListBuilder m_171514_(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    /** Mirror. */
    public CubeListBuilder m_171480_() {
        this.mirror = true;
        return this;
    }

    /** Add box. */
    public CubeListBuilder m_171481_(float x, float y, float z, float width, float height, float depth) {
        cubes.add(new Cube(x, y, z, width, height, depth, u, v, mirror, Set.of()));
        return this;
    }

    /** Add box, drawing only the given faces. */
    public CubeListBuilder m_271786_(float x, float y, float z, float width, float height, float depth,
                                     Set<Direction> faces) {
        cubes.add(new Cube(x, y, z, width, height, depth, u, v, mirror, Set.copyOf(faces)));
        return this;
    }
}
