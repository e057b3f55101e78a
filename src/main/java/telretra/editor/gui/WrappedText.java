package telretra.editor.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.MouseInput;
import telretra.compat.canvas.Narration;
import telretra.compat.text.Texts;

/// Text laid out as wrapped rows.
///
/// A default instance draws nothing but its text and is not focusable. A focusable
/// one is padded, outlined while focused and narrated, and takes the whole width
/// set by [#setMaxWidth] when one is set. The text wraps within that width.
public class WrappedText extends AbstractTelretraWidget {
    /**
     * Each row is 9 pixels tall, so three rows of a focusable instance make a height of 27 + 8 =
     * 35.
     */
    private static final int LINE_HEIGHT = 9;
    private static final int PADDING = 4;
    private static final int WHITE = 0xFFFFFFFF;
    private static final Component ELLIPSIS = Texts.literal("...");

    private final Font font;

    private Component message;
    /**
     * Integer.MAX_VALUE means unbounded, and padding is never subtracted from it.
     */
    private int maxWidth = Integer.MAX_VALUE;
    private int maxRows = Integer.MAX_VALUE;
    private boolean centered;
    private boolean focusable;

    /**
     * Cleared by every setter that changes the text or the wrap width, then rebuilt on demand.
     */
    private @Nullable List<Line> lines;

    public WrappedText(int x, int y, Component message, Font font) {
        super(x, y, 0, 0);
        this.font = font;
        this.message = message;
    }

    /// Sets the width the text wraps within; also the widget's width when focusable.
    public WrappedText setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        this.lines = null;
        return this;
    }

    /// Limits the text to `maxRows` rows, the last cut with an ellipsis.
    public WrappedText setMaxRows(int maxRows) {
        // maxRows must not be negative, or split throws IllegalArgumentException from the
        // ArrayList capacity. Zero leaves no rows.
        this.maxRows = maxRows;
        this.lines = null;
        return this;
    }

    /// Centres each row of the text rather than aligning it to the left.
    public WrappedText setCentered(boolean centered) {
        // Centring only affects drawing, so the cached rows are kept.
        this.centered = centered;
        return this;
    }

    /// Whether the widget can be focused.
    public WrappedText setFocusable(boolean focusable) {
        this.focusable = focusable;
        // Padding changes the wrap width, so the rows are rebuilt.
        this.lines = null;
        return this;
    }

    public Component getMessage() {
        return this.message;
    }

    public void setMessage(Component message) {
        this.message = message;
        this.lines = null;
    }

    private int padding() {
        return this.focusable ? PADDING : 0;
    }

    private List<Line> lines() {
        List<Line> cached = this.lines;
        if (cached == null) {
            cached = split();
            this.lines = cached;
        }
        return cached;
    }

    private List<Line> split() {
        // With maxWidth 200 on a focusable instance, rows wrap at 192.
        int wrapAt = this.maxWidth == Integer.MAX_VALUE ? this.maxWidth : this.maxWidth - 2 * padding();
        List<FormattedText> parts = this.font.m_92865_().m_92414_(this.message, wrapAt, Style.f_131099_);
        int rows = Math.min(parts.size(), this.maxRows);
        List<Line> result = new ArrayList<>(rows);
        for (int i = 0; i < rows; i++) {
            FormattedText part = parts.get(i);
            // Only the last kept row gets the ellipsis, and only when rows were dropped.
            if (i == rows - 1 && rows == this.maxRows && rows != parts.size()) {
                // Cut the last row short to make room for the ellipsis.
                FormattedText clipped = this.font.m_92854_(part, this.font.m_92852_(part) - this.font.m_92852_(ELLIPSIS));
                part = FormattedText.m_130773_(new FormattedText[]{clipped,
                        ELLIPSIS.m_6881_().m_130948_(this.message.m_7383_())});
            }
            FormattedCharSequence visual = Language.m_128107_().m_5536_(part);
            // Each row's width is stored for centring and for textWidth.
            result.add(new Line(visual, this.font.m_92724_(visual)));
        }
        return result;
    }

    private int textWidth() {
        int widest = 0;
        for (Line line : lines()) {
            widest = Math.max(widest, line.width());
        }
        // Capped at the wrap width, even when one row is wider.
        return Math.min(widest, this.maxWidth == Integer.MAX_VALUE ? widest : this.maxWidth - 2 * padding());
    }

    @Override
    public int width() {
        // A focusable instance with a set width takes all of it. Otherwise the width follows the
        // widest row, e.g. 120 plus 8 of padding when focusable.
        if (this.focusable && this.maxWidth != Integer.MAX_VALUE) {
            return this.maxWidth;
        }
        return textWidth() + 2 * padding();
    }

    @Override
    public int height() {
        return lines().size() * LINE_HEIGHT + 2 * padding();
    }

    @Override
    public boolean isActive() {
        // Only focusable instances take input or focus.
        return isVisible() && this.focusable;
    }

    @Override
    public boolean isFocusable() {
        return this.focusable;
    }

    @Override
    public boolean mouseClicked(MouseInput input) {
        // Consumes left clicks over an active instance, and nothing else happens on a click.
        return isActive() && input.isLeft() && isMouseOver(input.x(), input.y());
    }

    @Override
    protected void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        if (isFocused()) {
            canvas.outline(x(), y(), width(), height(), WHITE);
        }
        int top = y() + padding();
        for (Line line : lines()) {
            // width() holds equal padding on both sides, so rows centre across the whole widget.
            int left = this.centered ? x() + width() / 2 - line.width() / 2 : x() + padding();
            canvas.text(this.font, line.text(), left, top, WHITE, true);
            top += LINE_HEIGHT;
        }
    }

    @Override
    protected void narrateWidget(Narration out) {
        // Only focusable instances narrate their text.
        if (this.focusable) {
            out.add(Narration.Kind.TITLE, this.message);
        }
    }

    private record Line(FormattedCharSequence text, int width) {
    }
}
