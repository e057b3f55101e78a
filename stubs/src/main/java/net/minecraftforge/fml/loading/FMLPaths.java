// Stand-in for Forge: the game's folders.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** The game folder and the config folder inside it. */
public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private static Path root = Path.of("").toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Puts every folder under the given game folder, as the loader does at start. */
    public static void loadAbsolutePaths(Path gameDir) {
        root = gameDir.toAbsolutePath();
    }

    public Path get() {
        return relative.isEmpty() ? root : root.resolve(relative);
    }
}
