// Stand-in for Minecraft's StatType: a kind of stat (custom, item used ...), one Stat per value.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public StatType(String name) {
        this.name = name;
    }

    public Stat<T> m_12899_(T value, StatFormatter formatter) {
        return stats.computeIfAbsent(value, key -> new Stat<>(this, key, formatter));
    }

    public Stat<T> m_12902_(T value) {
        return m_12899_(value, StatFormatter.f_12873_);
    }

    @Override
    public String toString() {
        return name;
    }
}
