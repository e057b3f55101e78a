/*
 * Renders BlackBoxModel rows onto a Canvas by filling the bounds and outlining them when active,
 * then clipping, translating and scaling before it word-wraps each row and draws it line by line.
 * draw works out how many scaled lines fit and asks shown which rows to display. shown trims the
 * model's rows so that wrapped text and the marked row fit in that space. The push/pop and
 * clip/unclip calls are paired so the transform and clip end when the panel is done.
 */
package telretra.editor.screen;

import java.util.function.ToIntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import telretra.compat.canvas.Canvas;
import telretra.compat.text.Texts;
import telretra.editor.model.BlackBoxModel;

/** Draws the Black Box panel, scaled and clipped to its bounds on the Canvas. */
final class BlackBoxPanel {
    private BlackBoxPanel() {}

    /**
     * Takes two fifths of the window, but no less than the smaller of 320 and half the window; for
     * example, width 600 gives max(240, min(320, 300)) = 300.
     */
    static int width(int windowWidth) {
        return Math.max(windowWidth * 2 / 5, Math.min(320, windowWidth / 2));
    }

    /**
     * The prefix is plain text, and a translated key with its arguments is appended only when the
     * key is non-empty.
     */
    static Component text(BlackBoxModel.Row row) {
        MutableComponent out = Texts.literal(row.prefix());
        return row.key().isEmpty() ? out : out.m_7220_(Texts.translatable(row.key(), row.arguments().toArray()));
    }

    static void draw(Canvas canvas, Font font, Theme theme, Style base, float scale, BlackBoxModel box, boolean reportHeld,
            boolean active, int focusedVariable, int left, int top, int right, int bottom) {
        canvas.fill(left, top, right, bottom, theme.color(Theme.Role.PANEL));
        if (active) canvas.outline(left, top, right - left, bottom - top, theme.color(Theme.Role.FOCUS));
        int lineStep = font.f_92714_ + 1;
        // The height left after 4 px of padding is divided by the scaled line height, with at
        // least one line; for example, height 104, lineStep 10 and scale 1 give 10 lines.
        int visibleLines = Math.max(1, (int) ((bottom - top - 4) / (lineStep * scale)));
        // Wrapping works in unscaled units because text is drawn after canvas.scale.
        int wrapWidth = Math.max(1, (int) ((right - left - 4) / scale));
        java.util.function.Function<BlackBoxModel.Row, java.util.List<FormattedCharSequence>> wrap =
                r -> font.m_92923_(text(r).m_6881_().m_6270_(base), wrapWidth);
        canvas.clip(left + 1, top + 1, right - 1, bottom - 1);
        canvas.push();
        canvas.translate(left + 2, top + 2);
        canvas.scale(scale, scale);
        int y = 0;
        java.util.List<BlackBoxModel.Row> rows = shown(box, reportHeld, focusedVariable, visibleLines, r -> wrap.apply(r).size());
        for (BlackBoxModel.Row row : rows) {
            java.util.List<FormattedCharSequence> lines = wrap.apply(row);
            // Spans every wrapped line and sizes the highlight box, which starts one pixel above
            // the text.
            int height = (lines.size() - 1) * lineStep + font.f_92714_ + 1;
            if (row.style() == BlackBoxModel.Style.SELECTED) canvas.fill(0, y - 1, wrapWidth, y - 1 + height,
                    theme.color(Theme.Role.SELECTION));
            else if (row.style() == BlackBoxModel.Style.FOCUSED) canvas.outline(0, y - 1, wrapWidth, height,
                    theme.color(Theme.Role.FOCUS));
            for (FormattedCharSequence line : lines) {
                canvas.text(font, line, 0, y, color(theme, row.style()), false);
                y += lineStep;
            }
        }
        canvas.pop();
        canvas.unclip();
    }

    static java.util.List<BlackBoxModel.Row> shown(BlackBoxModel box, boolean reportHeld, int focusedVariable, int visibleLines,
            ToIntFunction<BlackBoxModel.Row> wrappedLines) {
        java.util.List<BlackBoxModel.Row> rows = box.rows(reportHeld, visibleLines, focusedVariable);
        // Counts the lines beyond one per row; for example, rows that wrap to 1, 3 and 2 lines
        // give 3.
        int wrappedExtra = rows.stream().mapToInt(wrappedLines).sum() - rows.size();
        // Wrapped rows take extra lines, so ask for fewer rows to stay within the visible lines.
        if (wrappedExtra > 0) rows = box.rows(reportHeld, visibleLines - wrappedExtra, focusedVariable);
        // The marker is chosen by priority: a focused row, then a viewed row, then a selected row,
        // and otherwise the first row.
        int marked = marked(rows, BlackBoxModel.Style.FOCUSED);
        if (marked < 0) marked = marked(rows, BlackBoxModel.Style.VIEWED);
        if (marked < 0) marked = Math.max(0, marked(rows, BlackBoxModel.Style.SELECTED));
        int first = 0;
        // Counts the lines down to the marked row, then drops leading rows until that count fits
        // or the marked row comes first.
        int marker = rows.subList(0, marked + 1).stream().mapToInt(wrappedLines).sum();
        while (marker > visibleLines && first < marked) marker -= wrappedLines.applyAsInt(rows.get(first++));
        return rows.subList(first, rows.size());
    }

    private static int marked(java.util.List<BlackBoxModel.Row> rows, BlackBoxModel.Style style) {
        // Returns the first index with the given style, or -1 when no row has it.
        for (int row = 0; row < rows.size(); row++) if (rows.get(row).style() == style) return row;
        return -1;
    }

    private static int color(Theme theme, BlackBoxModel.Style style) {
        // Selected and focused rows keep the plain text colour, because draw already marks them
        // with a fill or an outline.
        return theme.color(switch (style) {
            case TITLE, TEXT, SELECTED, FOCUSED -> Theme.Role.TEXT;
            case HEADING -> Theme.Role.STATUS;
            case FAULT -> Theme.Role.ERROR;
            case WARNING -> Theme.Role.WARNING;
            case GREYED -> Theme.Role.LINE_NUMBER;
            case VIEWED -> Theme.Role.NOTE;
        });
    }
}
