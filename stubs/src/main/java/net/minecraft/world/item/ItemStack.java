// Stand-in for Minecraft's ItemStack: an item, a count and an optional tag.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

import org.jspecify.annotations.Nullable;

/**
 * Stacks hold only an item, a count and a tag; most methods match the game's, but custom names are
 * stored and read differently.
 */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);
    private static final String DISPLAY = "display";
    private static final String NAME = "Name";
    private final @Nullable Item item;
    private int count;
    private @Nullable CompoundTag tag;

    public ItemStack(@Nullable ItemLike item) {
        this(item, 1);
    }

    public ItemStack(@Nullable ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public static ItemStack m_41712_(CompoundTag saved) {
        var item = BuiltInRegistries.f_257033_.m_6612_(new ResourceLocation(saved.getString("id")));
        if (item.isEmpty()) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(item.get(), saved.getByte("Count"));
        if (saved.m_128423_("tag") instanceof CompoundTag tag) {
            stack.tag = tag.m_6426_();
        }
        return stack;
    }

    public CompoundTag m_41739_(CompoundTag into) {
        into.putString("id", BuiltInRegistries.f_257033_.m_7981_(m_41720_()).toString());
        into.putByte("Count", (byte) count);
        if (tag != null) {
            into.m_128365_("tag", tag.m_6426_());
        }
        return into;
    }

    public boolean m_41619_() {
        return item == null || item == AirItem.AIR || count <= 0;
    }

    public Item m_41720_() {
        return item == null || count <= 0 ? AirItem.AIR : item;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    public int m_41741_() {
        return m_41720_().getMaxStackSize();
    }

    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, count);
        ItemStack split = m_41777_();
        split.m_41764_(taken);
        m_41774_(taken);
        return split;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    public @Nullable CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public void m_41751_(@Nullable CompoundTag tag) {
        this.tag = tag;
    }

    public void m_41749_(String key) {
        if (tag != null) {
            tag.m_128473_(key);
            if (tag.m_128456_()) {
                tag = null;
            }
        }
    }

    public ItemStack m_41714_(@Nullable Component name) {
        if (name == null) {
            m_41784_().m_128469_(DISPLAY).m_128473_(NAME);
        } else {
            CompoundTag display = m_41784_().m_128469_(DISPLAY);
            // The game stores the name as JSON text that keeps its style, but this stub stores
            // only the plain string, so m_41786_ gives it back as literal text without style.
            display.putString(NAME, name.getString());
            tag.m_128365_(DISPLAY, display);
        }
        return this;
    }

    public boolean m_41788_() {
        return tag != null && tag.m_128469_(DISPLAY).m_128441_(NAME);
    }

    public Component m_41786_() {
        return m_41788_() ? Component.m_237113_(Objects.requireNonNull(tag).m_128469_(DISPLAY).getString(NAME))
                : Component.m_237115_(m_41720_().m_5524_());
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }

    /** The item of an empty stack. */
    private static final class AirItem {
        static final Item AIR = BuiltInRegistries.f_257033_.m_6612_(new ResourceLocation("air"))
                .orElseGet(() -> BuiltInRegistries.f_257033_.register(new ResourceLocation("air"), new Item(new Item.Properties())));
    }
}
