// Stand-in for Minecraft's StateDefinition: a block's properties and every state they make.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

public class StateDefinition<O, S> {
    private final Map<String, Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();
    private final List<S> ordered = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private StateDefinition(O owner, Map<String, Property<?>> properties) {
        this.properties = properties;
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.m_6908_()) {
                    Map<Property<?>, Comparable<?>> more = new LinkedHashMap<>(combo);
                    more.put(property, value);
                    next.add(more);
                }
            }
            combos = next;
        }
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            S state = (S) new BlockState((Block) owner, Map.copyOf(combo), (StateDefinition<Block, BlockState>) this);
            states.put(combo, state);
            ordered.add(state);
        }
    }

    public @Nullable Property<?> m_61081_(String name) {
        return properties.get(name);
    }

    public S m_61090_() {
        return ordered.get(0);
    }

    public List<S> m_61056_() {
        return ordered;
    }

    /** The state with exactly these values. */
    S with(Map<Property<?>, Comparable<?>> values) {
        return states.get(values);
    }

    /** Collects the properties of a block. */
    public static class Builder<O, S> {
        private final O owner;
        /**
         * Properties keep the order they were added in; the game sorts them by name, which changes
         * the order of the state list.
         */
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> property : added) {
                // There are no checks here; the game throws for a name with characters it does not
                // allow or a property with fewer than two values.
                properties.put(property.m_61708_(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create() {
            return new StateDefinition<>(owner, properties);
        }
    }
}
