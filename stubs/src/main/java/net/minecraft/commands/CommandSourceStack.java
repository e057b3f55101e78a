// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and where replies go.
package net.minecraft.commands;

import java.util.function.Consumer;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final @Nullable ServerPlayer player;
    private final Consumer<Component> replies;

    public CommandSourceStack(MinecraftServer server, @Nullable ServerPlayer player, Consumer<Component> replies) {
        this.server = server;
        this.player = player;
        this.replies = replies;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public @Nullable ServerPlayer m_230896_() {
        return player;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here", new StringReader(""));
        }
        return player;
    }

    public void m_81352_(Component message) {
        // The message goes to the consumer unstyled; the game colors failures red and drops them
        // for a silent source.
        replies.accept(message);
    }
}
