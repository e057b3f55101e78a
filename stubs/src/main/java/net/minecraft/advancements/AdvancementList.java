// Stand-in for Minecraft's AdvancementList: the known advancements.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

public class AdvancementList {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    public @Nullable Advancement m_139337_(ResourceLocation id) {
        return advancements.get(id);
    }

    /**
     * Takes a built advancement; the game's list adds from builders, linking parents.
     */
    public void add(Advancement advancement) {
        advancements.put(advancement.id(), advancement);
    }

    /** Every advancement, in the order added. */
    public Collection<Advancement> all() {
        return advancements.values();
    }
}
