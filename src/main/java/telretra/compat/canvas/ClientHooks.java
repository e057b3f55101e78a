package telretra.compat.canvas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** The client-side state the platform-independent surface is otherwise missing. */
public final class ClientHooks {
    private ClientHooks() {}

    /** Whether either of the two option flags hides the HUD. */
    public static boolean hudHidden(Minecraft client) {
        return client.f_91066_.f_92062_ || client.f_91066_.f_92063_;
    }

    /** Show a message in the action bar above the hotbar. */
    public static void actionBar(LocalPlayer player, Component message) {
        // Passing true sends the message to the action bar instead of chat.
        player.m_5661_(message, true);
    }

    public static boolean highContrast(Minecraft client) {
        return client.f_91066_.m_274330_().m_231551_();
    }

    /** 1 when the stack carries data, otherwise 0. */
    public static float hasData(ItemStack stack) {
        return stack.m_41782_() ? 1.0F : 0.0F;
    }

    /** An empty style using the given font. */
    public static Style inFont(ResourceLocation font) {
        return Style.f_131099_.m_131150_(font);
    }

    /**
     * Registers nothing here, so calling it any number of times has no effect.
     */
    public static void registerItemProperties() {}
}
