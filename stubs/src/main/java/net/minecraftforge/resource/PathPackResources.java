// Stand-in for Forge: a pack whose files lie under a folder (or a folder in a jar).
package net.minecraftforge.resource;

import java.nio.file.Path;

import net.minecraft.server.packs.PackResources;

/** A pack read from the files under a root path. */
public class PathPackResources implements PackResources {
    private final String packId;
    private final boolean isBuiltin;
    private final Path source;

    public PathPackResources(String packId, boolean isBuiltin, Path source) {
        this.packId = packId;
        this.isBuiltin = isBuiltin;
        this.source = source;
    }

    public String packId() {
        return packId;
    }

    public boolean isBuiltin() {
        return isBuiltin;
    }

    /** The path of a file in the pack, by its path segments. */
    public Path resolve(String... paths) {
        return source.resolve(String.join("/", paths));
    }
}
