package telretra.compat.text;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Builds the chat and screen text the mod shows: plain, translated, empty, or a key binding's name. */
public final class Texts {
	private Texts() {
	}

	/** Plain text, shown as written. */
	public static MutableComponent literal(String text) {
		return Component.m_237113_(text);
	}

	/** Text looked up by language key, with its arguments filled in. */
	public static MutableComponent translatable(String key, Object... args) {
		return args.length == 0 ? Component.m_237115_(key) : Component.m_237110_(key, args);
	}

	/** No text; a start to append to. */
	public static MutableComponent empty() {
		return Component.m_237119_();
	}

	/** The name of the key bound to the named key mapping. */
	public static MutableComponent keybind(String name) {
		return Component.m_237117_(name);
	}
}
