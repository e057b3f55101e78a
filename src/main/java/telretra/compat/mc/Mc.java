package telretra.compat.mc;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Accessors for the client's state, for client code only.
 */
public final class Mc {

	/**
	 * Holds only static accessors and is never instantiated.
	 */
	private Mc() {
	}

	/** The screen in front of the player, if the game has one open. */
	public static @Nullable Screen screen(Minecraft client) {
		return client.f_91080_;
	}

	/** Open a screen, or close the current one when given null. */
	public static void setScreen(Minecraft client, @Nullable Screen screen) {
		client.m_91152_(screen);
	}

	/** The language code chosen in the client's options. */
	public static String language(Minecraft client) {
		return client.f_91066_.f_92075_;
	}

	/**
	 * The client's font; never null here.
	 */
	public static Font font(Minecraft client) {
		return client.f_91062_;
	}

	/** The world the player is in, or nothing before they have joined one. */
	public static @Nullable ClientLevel level(Minecraft client) {
		return client.f_91073_;
	}

	/** The player themselves, or nothing before they have joined a world. */
	public static @Nullable LocalPlayer player(Minecraft client) {
		return client.f_91074_;
	}

	/** Put text on the system clipboard. */
	public static void setClipboard(Minecraft client, String text) {
		client.f_91068_.m_90911_(text);
	}

	/** The text on the system clipboard. */
	public static String clipboard(Minecraft client) {
		return client.f_91068_.m_90876_();
	}

}
