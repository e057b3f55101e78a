// Stand-in for Forge's loader SPI: the metadata of a mod file.
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

/** A mod file's metadata. */
public interface IModFileInfo {
    IModFile getFile();
}
