package telretra.compat.data;

import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;

/**
 * Loads and saves Telretra-owned data through a server level's data storage.
 */
public final class SavedStores {
    private SavedStores() {
    }

    /**
     * Loads saved data, or creates it when the save has no data yet.
     */
    public static <T extends TelretraSavedData> T of(ServerLevel level, SavedType<T> type) {
        // Both loaded and newly created data are bound before they are returned, so saving later
        // finds the type it needs.
        return level.m_8895_().m_164861_(
                tag -> bound(type, SavedCodec.read(type, tag, NbtOps.f_128958_)),
                () -> bound(type, type.create().get()),
                "telretra_" + type.path()
        );
    }

    private static <T extends TelretraSavedData> T bound(SavedType<T> type, T data) {
        data.bind(type);
        return data;
    }
}
