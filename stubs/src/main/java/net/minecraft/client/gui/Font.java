// Stand-in for Minecraft's client: the font, measuring text; every character is 6 pixels wide.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/** Measures, cuts and wraps text in a fixed-width face: each character 6 pixels, each line 9. */
public class Font {
    /** The width of every character. */
    static final int ADVANCE = 6;

    /** Line height. */
    public final int f_92710_ = 9;
    public final int f_92713_ = 9;
    public final int f_92714_ = 9;
    public final int f_92233_ = 9;

    /** How text is drawn in the world: over everything, or hidden behind blocks. */
    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

    private final StringSplitter splitter = new StringSplitter(ADVANCE);

    /** Width of a string. */
    public int m_92895_(String text) {
        return splitter.width(text);
    }

    /** Width of a text. */
    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    /** Width of a sequence. */
    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(FormattedCharSequence.text(text));
    }

    /** The longest start of the string that fits the width. */
    public String m_92834_(String text, int width) {
        return splitter.fit(text, width);
    }

    /** The longest start of the text that fits the width. */
    public FormattedText m_92854_(FormattedText text, int width) {
        String fitted = splitter.fit(text.getString(), width);
        return () -> fitted;
    }

    /** The text wrapped at the width, one sequence per line. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : splitter.wrap(text.getString(), width)) {
            lines.add(FormattedCharSequence.forward(line, Style.f_131099_));
        }
        return lines;
    }

    /** Splitter. */
    public StringSplitter m_92865_() {
        return splitter;
    }

    /** The text drawn in the world in front of blocks (not the see-through pass), in drawing order. */
    public final List<String> drawnInWorld = new ArrayList<>();

    /** Draws text in the world; only the text is kept. Returns the x after the text. */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        if (mode != DisplayMode.SEE_THROUGH) drawnInWorld.add(text);
        return (int) x + m_92895_(text);
    }
}
