// Stand-in for Forge's loader SPI: a mod's file.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

/** A mod file; its contents are read through paths. */
public interface IModFile {
    /** The path of an entry inside the file, by its path segments. */
    Path findResource(String... path);
}
