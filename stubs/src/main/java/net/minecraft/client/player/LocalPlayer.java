// Stand-in for Minecraft's client: the player this client controls.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The client's player: its connection, its recipe book, and the messages shown to it. */
public class LocalPlayer extends Player {
    /** A message shown in the chat or, above the hotbar, in the action bar. */
    public record Message(String text, boolean actionBar) {
    }

    public final ClientPacketListener f_108617_;
    public final List<Message> messages = new ArrayList<>();
    private final ClientRecipeBook recipeBook = new ClientRecipeBook();

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.f_108617_ = connection;
    }

    /** Get recipe book. */
    public ClientRecipeBook m_108631_() {
        return recipeBook;
    }

    /** Display client message. */
    public void m_5661_(Component message, boolean actionBar) {
        messages.add(new Message(message.getString(), actionBar));
    }
}
