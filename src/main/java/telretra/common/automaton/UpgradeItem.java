/*
 * An item standing for one tier of one upgrade kind. It builds its item registry key once from the
 * given path through TelretraMod.id, and its tooltip adds two gray lines: the kind's value at that
 * tier, then a use hint shared by all upgrade parts.
 */
package telretra.common.automaton;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import telretra.common.TelretraMod;
import telretra.compat.base.TelretraItem;
import telretra.compat.text.Texts;

/**
 * One upgrade part: a single tier of one {@link Upgrade kind}, so the item knows what it installs.
 */
public final class UpgradeItem extends TelretraItem {

    /** The use line shared by every upgrade part. */
    private static final String USE_KEY = "ui.telretra.bot.upgrade.use";

    private final ResourceKey<Item> key;
    private final Upgrade kind;
    /**
     * For motor, sensor and cargo, the tier must lie in 1 to the kind's tier count, since
     * Upgrade.value indexes its lists at tier - 1.
     */
    private final int tier;

    public UpgradeItem(final Item.Properties properties, final String path, final Upgrade kind, final int tier) {
        super(properties);
        this.key = ResourceKey.m_135785_(Registries.f_256913_, TelretraMod.id(path));
        this.kind = kind;
        this.tier = tier;
    }

    public ResourceKey<Item> key() {
        return key;
    }

    public Upgrade kind() {
        return kind;
    }

    public int tier() {
        return tier;
    }

    @Override
    public void tooltip(final ItemStack stack, final Consumer<Component> lines) {
        // For example, a cargo part of tier 2 shows the value 34 slots here.
        lines.accept(kind.line(tier).m_130940_(ChatFormatting.GRAY));
        lines.accept(Texts.translatable(USE_KEY).m_130940_(ChatFormatting.GRAY));
    }
}
