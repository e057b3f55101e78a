// Stand-in for Minecraft's LootParams: the values a loot roll sees.
package net.minecraft.world.level.storage.loot;

import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

import org.jspecify.annotations.Nullable;

public class LootParams {
    private LootParams() {
    }

    /** The parameters of a block's drops; nothing here breaks a block for its drops, so none is ever set. */
    public static class Builder {
        public <T> @Nullable T m_287159_(LootContextParam<T> param) {
            return null;
        }
    }
}
