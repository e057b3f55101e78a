// Stand-in for Minecraft's client: a one-line text field.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field. While visible and focused it takes typed characters at its cursor, and
 * Backspace, Delete, Left, Right, Home and End; each change goes to the responder.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** Set value. */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    /** Get value. */
    public String m_94155_() {
        return value;
    }

    /** Set responder. */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** Set max length. */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) m_94144_(value);
    }

    /** Set visible. */
    public void m_94194_(boolean visible) {
        this.f_93624_ = visible;
    }

    private boolean takesInput() {
        return f_93624_ && f_93623_ && m_93696_();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        // The section sign '§' is accepted here, while the game's field refuses it along with
        // control characters and 127.
        if (!takesInput() || c < ' ' || c == 127 || value.length() >= maxLength) return false;
        value = value.substring(0, cursor) + c + value.substring(cursor);
        cursor++;
        changed();
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scancode, int modifiers) {
        if (!takesInput()) return false;
        // Only these six keys are handled: there is no selection and no Ctrl+A, copy, cut, paste
        // or word-wise moving and deleting as in the game's field.
        switch (key) {
            case 259 -> {
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    changed();
                }
            }
            case 261 -> {
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    changed();
                }
            }
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!super.m_6375_(mouseX, mouseY, button)) return false;
        // Each character counts as 6 pixels past a 4-pixel margin, where the game's field measures
        // the font's glyph widths.
        cursor = Math.min(value.length(), Math.max(0, (int) (mouseX - m_252754_() - 4) / 6));
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280056_(font, font.m_92834_(value, m_5711_() - 8), m_252754_() + 4,
                m_252907_() + (m_93694_() - 8) / 2, 0xE0E0E0, true);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, m_6035_());
    }
}
