// Stand-in for Minecraft's Component: chat text made of contents, a style and sibling parts.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new MutableComponent.Contents.Literal(text));
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(new MutableComponent.Contents.Translatable(key, new Object[0]));
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new MutableComponent.Contents.Translatable(key, args));
    }

    static MutableComponent m_237117_(String key) {
        return new MutableComponent(new MutableComponent.Contents.Keybind(key));
    }

    /** This part's own text, without the siblings. */
    String contentsText();

    List<Component> m_7360_();

    Style m_7383_();

    MutableComponent m_6881_();

    FormattedCharSequence m_7532_();

    @Override
    default String getString() {
        StringBuilder text = new StringBuilder(contentsText());
        for (Component sibling : m_7360_()) {
            text.append(sibling.getString());
        }
        return text.toString();
    }
}
