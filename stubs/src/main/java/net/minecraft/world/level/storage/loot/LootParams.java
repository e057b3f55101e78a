// Stand-in for Minecraft's LootParams: the values a loot roll sees.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

import org.jspecify.annotations.Nullable;

public class LootParams {
    private LootParams() {
    }

    /** Collects loot parameters. */
    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> values = new HashMap<>();

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public ServerLevel m_287258_() {
            return level;
        }

        public <T> Builder m_287289_(LootContextParam<T> param, @Nullable T value) {
            if (value == null) {
                values.remove(param);
            } else {
                values.put(param, value);
            }
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> @Nullable T m_287159_(LootContextParam<T> param) {
            return (T) values.get(param);
        }
    }
}
