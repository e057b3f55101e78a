package telretra.compat.locale;

import net.minecraft.server.level.ServerPlayer;

/**
 * A player's in-game language, as their own client reported it. The code is remembered from the
 * report until the player leaves.
 */
public final class ClientLocale {

	private static final String UNKNOWN = "en_us";

	private static final LanguageStore STORE = new LanguageStore();

	private ClientLocale() {
	}

	/** Whether clients have to report their language; always so. */
	public static boolean needsReport() {
		return true;
	}

	/** The language the named player's client reported, or English before it has. */
	public static String of(ServerPlayer player) {
		// A player with no accepted report yet reads as UNKNOWN, whether their client has not
		// reported or every code it sent was refused.
		return STORE.get(player.m_20148_()).orElse(UNKNOWN);
	}

	/** Remember the language a client reported. */
	public static void reported(ServerPlayer player, String code) {
		// A refused code is dropped silently, and any code accepted earlier stays in place.
		STORE.set(player.m_20148_(), code);
	}

	/** The player is gone; the next session reports again. */
	public static void left(ServerPlayer player) {
		STORE.forget(player.m_20148_());
	}

}
