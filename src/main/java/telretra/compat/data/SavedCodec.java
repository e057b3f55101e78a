/*
 * Converts saved data to and from a compound tag using the codec held by its SavedType, passing
 * each encode or parse result through PortableCodecs.orThrow. write casts the codec to
 * Codec<Object> unchecked, so the value must really be the type's own class.
 */
package telretra.compat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import telretra.compat.codec.PortableCodecs;

/**
 * Moves declared data through vanilla world saving as a compound tag.
 */
public final class SavedCodec {
    private SavedCodec() {
    }

    public static CompoundTag write(SavedType<?> type, Object value, DynamicOps<Tag> ops) {
        @SuppressWarnings("unchecked")
        Codec<Object> codec = (Codec<Object>) type.codec();
        Tag written = PortableCodecs.orThrow(codec.encodeStart(ops, value));
        // World saving stores a compound, so a codec that encodes to anything else, such as a bare
        // list, is rejected here.
        if (written instanceof CompoundTag tag) {
            return tag;
        }
        throw new IllegalStateException("The saved data " + type.path() + " is not a compound");
    }

    public static <T> T read(SavedType<T> type, CompoundTag tag, DynamicOps<Tag> ops) {
        return PortableCodecs.orThrow(type.codec().parse(ops, tag));
    }
}
