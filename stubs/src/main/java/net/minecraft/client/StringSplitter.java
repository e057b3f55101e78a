// Stand-in for Minecraft's client: cuts and wraps text by width.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Cuts and wraps text, each character being the same width. */
public class StringSplitter {
    private final int advance;

    public StringSplitter(int advance) {
        this.advance = advance;
    }

    /** The width of the text. */
    public int width(String text) {
        return text.codePointCount(0, text.length()) * advance;
    }

    /** The longest start of the text within the width. */
    public String fit(String text, int width) {
        int count = Math.max(0, width / advance);
        return count >= text.codePointCount(0, text.length()) ? text
                : text.substring(0, text.offsetByCodePoints(0, count));
    }

    /** Lines of the text within the width: broken at newlines, then between words, then within a word too long for a line. */
    public List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            do {
                if (rest.isEmpty() || width(rest) <= width) {
                    lines.add(rest);
                    break;
                }
                String fitted = fit(rest, width);
                int space = rest.charAt(fitted.length()) == ' ' ? fitted.length() : fitted.lastIndexOf(' ');
                int cut = space > 0 ? space : Math.max(fitted.length(), rest.offsetByCodePoints(0, 1));
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).stripLeading();
            } while (!rest.isEmpty());
        }
        return lines;
    }

    /** Split lines. */
    public List<FormattedText> m_92414_(FormattedText text, int width, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (String line : wrap(text.getString(), width)) lines.add(() -> line);
        return lines;
    }
}
