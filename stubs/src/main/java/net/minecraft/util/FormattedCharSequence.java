// Stand-in for Minecraft's FormattedCharSequence: styled characters in display order.
package net.minecraft.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;

    boolean accept(FormattedCharSink sink);

    /** The characters of a text in one style. */
    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int codePoint = text.codePointAt(i);
                if (!sink.accept(i, style, codePoint)) return false;
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }

    /** The characters of a component and its siblings, each part in its own style. */
    static FormattedCharSequence of(FormattedText text) {
        if (!(text instanceof Component component)) {
            return forward(text.getString(), Style.f_131099_);
        }
        return of(component, Style.f_131099_);
    }

    private static FormattedCharSequence of(Component component, Style parent) {
        Style style = component.m_7383_().m_131146_(parent);
        FormattedCharSequence own = forward(component.contentsText(), style);
        FormattedCharSequence all = own;
        for (Component sibling : component.m_7360_()) {
            all = m_13696_(all, of(sibling, style));
        }
        return all;
    }

    static FormattedCharSequence m_13696_(FormattedCharSequence first, FormattedCharSequence second) {
        return sink -> first.accept(sink) && second.accept(sink);
    }

    /** The plain text of a sequence. */
    static String text(FormattedCharSequence sequence) {
        StringBuilder text = new StringBuilder();
        sequence.accept((index, style, codePoint) -> {
            text.appendCodePoint(codePoint);
            return true;
        });
        return text.toString();
    }
}
