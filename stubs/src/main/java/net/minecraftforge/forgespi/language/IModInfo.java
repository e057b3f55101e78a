// Stand-in for Forge's loader SPI: a mod's metadata.
package net.minecraftforge.forgespi.language;

import java.net.URL;
import java.util.Optional;

/** A mod's metadata, as its mods.toml gives it. */
public interface IModInfo {
    String getModId();

    Optional<URL> getModURL();

    IModFileInfo getOwningFile();
}
