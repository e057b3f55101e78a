// Stand-in for Minecraft's DefaultedRegistry: a registry map that names unknown values by its default id.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class DefaultedRegistry<T> implements Registry<T> {
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();
    private final List<T> order = new ArrayList<>();

    public DefaultedRegistry(String defaultId) {
        this.defaultId = new ResourceLocation(defaultId);
    }

    /** Adds an entry; the loader's registration does this. */
    public <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        keys.put(value, id);
        order.add(value);
        return value;
    }

    @Override
    public Optional<T> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        return keys.getOrDefault(value, defaultId);
    }

    @Override
    public int m_7447_(T value) {
        return order.indexOf(value);
    }

    /** The entries as a lookup by key. */
    public HolderGetter<T> m_255303_() {
        return key -> m_6612_(key.m_135782_()).map(Holder.Reference::new);
    }

    /** Whether the value was registered. */
    public boolean contains(T value) {
        return keys.containsKey(value);
    }

    @Override
    public Iterator<T> iterator() {
        return List.copyOf(order).iterator();
    }
}
