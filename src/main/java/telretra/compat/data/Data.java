/*
 * Factory for the tag-backed DataIn, DataOut and DataTree implementations, all given the same
 * NbtOps field and one shared ItemIo that forwards item lists to ContainerHelper. toTag creates an
 * empty compound, lets the caller's body write into it through a TagOut, and returns it, while in
 * wraps an existing tag for reading. The overloads taking RegistryAccess ignore that argument and
 * delegate to the plain versions.
 */
package telretra.compat.data;

import java.util.function.Consumer;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

/**
 * Reads and writes Codec objects and Minecraft items in compound tags.
 */
public final class Data {
    /**
     * Holds no state, so one instance serves every reader, writer and tree built here.
     */
    private static final ItemIo ITEMS = new ItemIo() {
        public void save(CompoundTag into, NonNullList<ItemStack> items) {
            ContainerHelper.m_18973_(into, items);
        }

        public void load(CompoundTag from, NonNullList<ItemStack> into) {
            ContainerHelper.m_18980_(from, into);
        }
    };

    private Data() {
    }

    public static DataOut out(CompoundTag tag) {
        return new TagOut(tag, NbtOps.f_128958_, ITEMS);
    }

    public static DataIn in(CompoundTag tag) {
        return new TagIn(tag, NbtOps.f_128958_, ITEMS);
    }

    public static CompoundTag toTag(RegistryAccess registries, Consumer<DataOut> body) {
        return toTag(body);
    }

    public static CompoundTag toTag(Consumer<DataOut> body) {
        CompoundTag tag = new CompoundTag();
        body.accept(out(tag));
        return tag;
    }

    public static DataIn fromTag(RegistryAccess registries, CompoundTag tag) {
        return in(tag);
    }

    public static DataTree tree() {
        return new TagTree(NbtOps.f_128958_, ITEMS);
    }

    public static DataTree tree(RegistryAccess registries) {
        return tree();
    }
}
