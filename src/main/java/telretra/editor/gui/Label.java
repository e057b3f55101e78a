package telretra.editor.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

import telretra.compat.canvas.Canvas;
import telretra.compat.text.Texts;

/**
 * Static text on a row.
 *
 * <p>A `Label` is inactive, but it answers the questions a widget must answer: where
 * it is, how wide, and how tall, so a row can align with it.
 *
 * <p>A line too wide for its space is clipped and closed with an ellipsis rather than
 * drawn through the control beside it.
 */
public final class Label extends AbstractTelretraWidget {

    /** Opaque white, the text colour. */
    private static final int WHITE = 0xFFFFFFFF;

    /** The height of one line of unscaled text. */
    private static final int LINE_HEIGHT = 9;

    /** The mark drawn where text was cut. */
    private static final Component ELLIPSIS = Texts.literal("...");

    /** The font the text is clipped and drawn with. */
    private final Font font;

    /** The text this label shows. */
    private Component message;

    /** The widest the label may grow, or {@code 0} for the text's own width. */
    private int maxWidth;

    /**
     * A label sized to its message.
     *
     * @param x the left edge
     * @param y the top edge
     * @param message what it shows
     * @param font the font supplying the text's measure
     */
    public Label(int x, int y, Component message, Font font) {
        // The width is measured from the message, and the height is one text line.
        this(x, y, font.m_92724_(message.m_7532_()), LINE_HEIGHT, message, font);
    }

    /**
     * A label with an explicit box.
     *
     * @param x the left edge
     * @param y the top edge
     * @param width the width of the box
     * @param height the height of the box
     * @param message what it shows
     * @param font the font supplying the text's measure
     */
    public Label(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height);
        this.font = font;
        this.message = message;
        // Inactive, so isMouseOver is always false and clicks pass through the label.
        this.setActive(false);
    }

    /**
     * The text this label shows.
     *
     * @return the text
     */
    public Component getMessage() {
        return this.message;
    }

    /**
     * Replaces the text and fits the label's width to it, never past a set cap.
     *
     * @param message the new text
     */
    public void setMessage(Component message) {
        this.message = message;
        this.fit();
    }

    /**
     * Caps the width the label may grow to and fits it to the message now.
     *
     * @param maxWidth the cap in pixels
     * @return this label, for chaining during layout
     */
    public Label setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        this.fit();
        return this;
    }

    /** Fits the width to the text, never past a set cap. */
    private void fit() {
        int text = this.font.m_92724_(this.message.m_7532_());
        // A maxWidth of 0 means no cap, so the label takes the text's full width.
        this.setSize(this.maxWidth > 0 ? Math.min(this.maxWidth, text) : text, this.height());
    }

    /** Draws the text, clipped to the label's width. */
    @Override
    protected void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        // Clips at the cap when one is set, otherwise at the label's own width.
        int limit = this.maxWidth > 0 ? this.maxWidth : this.width();
        // Centres one line in the box. For example, a height of 20 gives a top offset of (20 - 9)
        // / 2 = 5.
        int top = this.y() + (this.height() - LINE_HEIGHT) / 2;
        if (this.font.m_92852_(this.message) > limit) {
            // Cuts to the room left after reserving the ellipsis's width, so the text and the mark
            // together fit within limit.
            FormattedText cut = this.font.m_92854_(this.message, limit - this.font.m_92852_(ELLIPSIS));
            canvas.text(this.font, Language.m_128107_().m_5536_(FormattedText.m_130773_(cut, ELLIPSIS)),
                    this.x(), top, WHITE, true);
        } else {
            canvas.text(this.font, this.message.m_7532_(), this.x(), top, WHITE, true);
        }
    }
}
