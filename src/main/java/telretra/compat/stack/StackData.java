/*
 * Keeps the mod's data in an item stack's tag under keys that start with a fixed prefix, next to
 * whatever other keys the stack carries. tag pulls a detached copy of just those entries, which
 * in, read and has then work on. edit, write and setTag build new entries and pass them to
 * replace, which swaps out only the prefixed keys. The other helpers compare stacks, rename them,
 * and supply a codec for whole stacks.
 */
package telretra.compat.stack;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import telretra.compat.codec.Codecs;
import telretra.compat.data.Data;
import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;

/**
 * Item stack helpers: the telretra data kept under prefixed keys in a stack's tag.
 */
public final class StackData {
    /**
     * Keys with this prefix belong to the mod, and replace strips them all before writing new
     * ones.
     */
    private static final String PREFIX = "telretra_";

    private StackData() {}

    /**
     * Decoding converts any format to NBT first and accepts only a compound; encoding saves the
     * whole stack, item, count and tag, into a fresh compound.
     */
    private static final Codec<ItemStack> OPTIONAL = Codec.PASSTHROUGH.comapFlatMap(
            dynamic -> {
                Object value = dynamic.convert(NbtOps.f_128958_).getValue();
                return value instanceof CompoundTag tag
                        ? DataResult.success(ItemStack.m_41712_(tag))
                        : Codecs.fail("A stack is a compound");
            },
            stack -> new Dynamic<>(NbtOps.f_128958_, stack.m_41739_(new CompoundTag())));

    public static Codec<ItemStack> optionalCodec() { return OPTIONAL; }

    /** Opens an item's telretra data for reading. */
    public static DataIn in(ItemStack stack) {
        return Data.in(tag(stack));
    }

    /** Edits an item's telretra data in place, preserving all other vanilla tags. */
    public static void edit(ItemStack stack, Consumer<DataOut> body) {
        // The body edits a detached copy, so nothing reaches the stack until replace runs.
        CompoundTag data = tag(stack);
        body.accept(Data.out(data));
        replace(stack, data);
    }

    public static <T> Optional<T> read(ItemStack stack, Codec<T> codec) {
        // A parse error yields an empty Optional rather than an exception.
        return codec.parse(NbtOps.f_128958_, tag(stack)).result();
    }

    public static <T> void write(ItemStack stack, Codec<T> codec, T value) {
        // The codec must encode to a compound, since the result is cast to one.
        replace(stack, (CompoundTag) Codecs.orThrow(codec.encodeStart(NbtOps.f_128958_, value)));
    }

    /** Whether two stacks are the same item with an equal tag. */
    public static boolean same(ItemStack left, ItemStack right) {
        // Counts are not compared, so a stack of one and a stack of many can be the same.
        return left.m_150930_(right.m_41720_())
                && Objects.equals(left.m_41783_(), right.m_41783_());
    }

    /** Whether a stack is exactly this item and nothing else — no tag of its own. */
    public static boolean plain(ItemStack stack, Item item) {
        return stack.m_150930_(item) && !stack.m_41782_();
    }

    public static CompoundTag tag(ItemStack stack) {
        CompoundTag data = new CompoundTag();
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            for (String key : tag.m_128431_()) {
                if (key.startsWith(PREFIX)) {
                    // Each entry is copied, so changing the returned compound never touches the
                    // stack.
                    data.m_128365_(key, Objects.requireNonNull(tag.m_128423_(key)).m_6426_());
                }
            }
        }
        return data;
    }

    /** Copies [tag]'s entries onto the stack, replacing its telretra data. */
    public static void setTag(ItemStack stack, CompoundTag tag) {
        // Every key of the given tag is written as it stands, including any without the prefix,
        // which overwrites a same-named key on the stack.
        replace(stack, tag.m_6426_());
    }

    private static void replace(ItemStack stack, CompoundTag data) {
        CompoundTag previous = stack.m_41783_();
        CompoundTag vanilla = previous == null ? new CompoundTag() : previous.m_6426_();
        // Iterating over a copy of the key set lets removal run without disturbing the loop.
        for (String key : List.copyOf(vanilla.m_128431_())) {
            if (key.startsWith(PREFIX)) vanilla.m_128473_(key);
        }
        for (String key : data.m_128431_()) {
            vanilla.m_128365_(key, Objects.requireNonNull(data.m_128423_(key)));
        }
        // A tag left empty is cleared to null, so a stack with no data and no other keys still
        // counts as plain.
        stack.m_41751_(vanilla.m_128456_() ? null : vanilla);
    }

    public static boolean has(ItemStack stack) {
        return !tag(stack).m_128456_();
    }

    public static void rename(ItemStack stack, Component name) {
        stack.m_41714_(name);
    }

    public static boolean isNamed(ItemStack stack) {
        return stack.m_41788_();
    }
}
