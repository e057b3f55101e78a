// Stand-in for Minecraft's client: the screen reader; what it would say is kept.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The narrator; nothing is spoken, the messages are kept in order. */
public class GameNarrator {
    public final List<String> said = new ArrayList<>();

    /** Says the text now. */
    public void m_263195_(Component text) {
        said.add(text.getString());
    }
}
