package telretra.common.automaton;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

import telretra.common.TelretraMod;
import telretra.common.persistence.Kept;
import telretra.common.persistence.TelretraCodecs;
import telretra.compat.data.SavedStores;
import telretra.compat.data.SavedType;
import telretra.compat.data.TelretraSavedData;
import telretra.compat.stack.StackData;

/**
 * The saved store of detached automata, keyed by their unique id.
 *
 * <p>Entries decode one by one through {@link Kept}: an entry this build cannot read is kept as it was,
 * beside the ones it can read, and a warning is logged.
 *
 * <p>Each entry is the automaton's whole {@link AutomatonData record} together with the items it carried,
 * copied into a fresh list at construction.
 */
public final class StoredAutomata extends TelretraSavedData {

    /** One detached automaton: its persisted record plus the inventory it carried. */
    public record Stored(AutomatonData data, List<ItemStack> items) {
        /**
         * List.copyOf also makes the kept list unmodifiable, and it throws on a null element.
         */
        public static final Codec<Stored> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                AutomatonData.CODEC.fieldOf("telretra").forGetter(Stored::data),
                StackData.optionalCodec().listOf().fieldOf("items").forGetter(Stored::items)
        ).apply(instance, Stored::new));

        public Stored {
            // COPY, so mutating the caller's list never reaches into what the store keeps.
            items = List.copyOf(items);
        }
    }

    /**
     * Encoding hands the live entries map to the codec. Decoding builds a new store through the
     * private constructor, which copies the decoded map.
     */
    private static final Codec<StoredAutomata> CODEC = Codec.unboundedMap(TelretraCodecs.UUID_STRING, Kept.codec(Stored.CODEC, StoredAutomata::warn))
            .fieldOf("automata")
            .codec()
            .xmap(StoredAutomata::new, stored -> stored.entries);

    public static final SavedType<StoredAutomata> TYPE =
            new SavedType<>("stored_automata", StoredAutomata::new, CODEC);

    /** The automata by unique id, sorted by id. */
    private final TreeMap<UUID, Kept<Stored>> entries;

    /** An empty store. */
    public StoredAutomata() {
        this(Map.of());
    }

    private StoredAutomata(final Map<UUID, Kept<Stored>> entries) {
        // A TreeMap keeps entries ordered by id, so every save writes them in the same order.
        this.entries = new TreeMap<>(entries);
    }

    /** Logs an entry that could not be decoded and is kept raw. */
    private static void warn(final String entry) {
        TelretraMod.LOGGER.warn("A stored automaton is kept raw, unreadable by this build: {}", entry);
    }

    /** The store of the server's data storage. */
    public static StoredAutomata of(final MinecraftServer server) {
        // On the overworld: one shared store, not a per-dimension file.
        return SavedStores.of(server.m_129783_(), TYPE);
    }

    /**
     * Replaces any entry under the same id, whether that entry was readable or kept raw.
     */
    public void put(final UUID id, final Stored stored) {
        entries.put(id, Kept.of(stored));
        m_77762_();
    }

    /**
     * Empty when no entry has this id. A present entry may still be raw, unreadable by this build.
     */
    public Optional<Kept<Stored>> get(final UUID id) {
        return Optional.ofNullable(entries.get(id));
    }

    /**
     * m_77762_ runs even when the id was absent.
     */
    public void remove(final UUID id) {
        entries.remove(id);
        m_77762_();
    }
}
