// Stand-in for Forge: the list of loaded mods.
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModFileInfo;

/** The mods the loader found, by id. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Adds a found mod; the loader does this before it constructs any mod. */
    public void add(ModContainer mod) {
        mods.put(mod.getModId(), mod);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** The file of the mod, or null when no such mod is loaded. */
    public IModFileInfo getModFileById(String modId) {
        ModContainer mod = mods.get(modId);
        return mod == null ? null : mod.getModInfo().getOwningFile();
    }
}
