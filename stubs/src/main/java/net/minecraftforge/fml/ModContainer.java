// Stand-in for Forge: a loaded mod.
package net.minecraftforge.fml;

import java.net.URL;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

/** A mod the loader found: its id, its metadata, and its file, whose contents lie under a root folder or jar. */
public class ModContainer {
    private final IModInfo info;

    public ModContainer(String modId, Path root, Optional<URL> modUrl) {
        IModFile file = path -> root.resolve(String.join("/", path));
        IModFileInfo fileInfo = () -> file;
        this.info = new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public Optional<URL> getModURL() {
                return modUrl;
            }

            @Override
            public IModFileInfo getOwningFile() {
                return fileInfo;
            }
        };
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }
}
