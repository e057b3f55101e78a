/*
 * Base for saved data that is saved by the codec of the SavedType bound to it. bind must run
 * before m_7176_, which otherwise throws; SavedStores.of binds each instance it loads or creates.
 */
package telretra.compat.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.saveddata.SavedData;

import org.jspecify.annotations.Nullable;

/**
 * Saves through the one codec chosen for this type.
 */
public abstract class TelretraSavedData extends SavedData {
    private @Nullable SavedType<?> type;

    final void bind(SavedType<?> stored) {
        this.type = stored;
    }

    @Override
    public final CompoundTag m_7176_(CompoundTag tag) {
        SavedType<?> stored = type;
        if (stored == null) {
            throw new IllegalStateException(getClass().getName() + " was not made by SavedStores");
        }
        return SavedCodec.write(stored, this, NbtOps.f_128958_);
    }
}
