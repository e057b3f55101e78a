// Stand-in for Minecraft's Player: a player body with inventory, abilities and open menu.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A player body for tests: inventory, hands and menus work, but synched data is empty, the eye
 * height ignores pose, and saved data covers only the items, the selected slot and the level.
 */
public abstract class Player extends LivingEntity {
    public final InventoryMenu f_36095_ = new InventoryMenu();
    public AbstractContainerMenu f_36096_ = f_36095_;
    /** The title of the open menu, as the client's screen shows it. */
    public Component menuTitle = Component.m_237119_();
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile profile;
    private boolean shiftKeyDown;
    private int nextMenuId;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        m_20084_(profile.getId());
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.m_36056_() : inventory.f_35976_.get(0);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.f_35974_.set(inventory.f_35977_, stack);
        } else {
            inventory.f_35976_.set(0, stack);
        }
    }

    public boolean m_36341_() {
        return shiftKeyDown;
    }

    public void m_20260_(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean m_7500_() {
        return abilities.f_35937_;
    }

    public double getBlockReach() {
        return m_7500_() ? 5.0 : 4.5;
    }

    public double getEntityReach() {
        return m_7500_() ? 5.0 : 3.0;
    }

    @Override
    public Vec3 m_146892_() {
        // The eye sits a fixed 1.62 above the feet in this stub, whereas the game lowers it when
        // the player crouches, swims or sleeps.
        return new Vec3(m_20185_(), m_20186_() + 1.62, m_20189_());
    }

    /** Opens a menu from the provider, closing the one open. */
    public OptionalInt m_5893_(MenuProvider provider) {
        m_6915_();
        // The game's base Player returns an empty result here and opens nothing; this stub opens
        // the menu itself, with ids running 1 to 100 and wrapping, like the game's server player.
        nextMenuId = nextMenuId % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(nextMenuId, inventory, this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        f_36096_ = menu;
        menuTitle = provider.m_5446_();
        return OptionalInt.of(nextMenuId);
    }

    /** Closes the open menu. */
    public void m_6915_() {
        if (f_36096_ != f_36095_) {
            f_36096_.m_6877_(this);
            f_36096_ = f_36095_;
        }
    }

    public void m_36222_(ResourceLocation stat, int amount) {
        m_6278_(Stats.f_12988_.m_12902_(stat), amount);
    }

    public void m_6278_(Stat<?> stat, int amount) {
    }

    @Override
    protected void m_8097_() {
    }

    /** Reads the inventory (slot 150 is the off hand) and the selected hotbar slot. */
    @Override
    protected void m_7378_(CompoundTag tag) {
        // Armor slots 100 to 103, which the game reads into the armor list, are dropped here, as
        // is every other slot above 35 except 150.
        for (Tag saved : tag.m_128437_("Inventory", Tag.TAG_COMPOUND)) {
            CompoundTag item = (CompoundTag) saved;
            int slot = item.getByte("Slot") & 255;
            if (slot == 150) {
                inventory.f_35976_.set(0, ItemStack.m_41712_(item));
            } else if (slot < inventory.f_35974_.size()) {
                inventory.f_35974_.set(slot, ItemStack.m_41712_(item));
            }
        }
        inventory.f_35977_ = tag.getInt("SelectedItemSlot");
    }

    /** Writes the inventory's stacks with their slots, the selected hotbar slot and the level the player is in. */
    @Override
    protected void m_7380_(CompoundTag tag) {
        ListTag items = new ListTag();
        for (int slot = 0; slot < inventory.f_35974_.size(); slot++) {
            ItemStack stack = inventory.f_35974_.get(slot);
            if (!stack.m_41619_()) {
                CompoundTag item = new CompoundTag();
                item.putByte("Slot", (byte) slot);
                items.add(stack.m_41739_(item));
            }
        }
        if (!inventory.f_35976_.get(0).m_41619_()) {
            CompoundTag item = new CompoundTag();
            item.putByte("Slot", (byte) 150);
            items.add(inventory.f_35976_.get(0).m_41739_(item));
        }
        tag.m_128365_("Inventory", items);
        tag.putInt("SelectedItemSlot", inventory.f_35977_);
        tag.putString("Dimension", m_9236_().m_46472_().m_135782_().toString());
    }
}
