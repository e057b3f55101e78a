package telretra.editor.screen;

import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

import telretra.common.terminal.Marker;
import telretra.compat.canvas.Canvas;
import telretra.editor.blocks.BlockDrag;
import telretra.editor.blocks.BlockLayout;
import telretra.editor.blocks.FieldEditor;
import telretra.lang.blocks.PaletteCategory;

/// Draws the palette and the blocks into a [Canvas], and hit-tests both in panel-local coordinates.
///
/// Palette rows carry a [PaletteCategory] swatch, a tag glyph and a name, scrolling as [BlocksView]
/// keeps the cursor on screen; a row too long for the panel is cut off with an ellipsis. Blocks are
/// drawn in their shape and [Theme]'s colours through the layout's zoom, so the words grow with the
/// block.
final class BlocksPanel {
    /**
     * Holds only static drawing and hit-test helpers, so it is never instantiated.
     */
    private BlocksPanel() {
    }

    // -- palette ----------------------------------------------------------------------------------

    /// Height of one text row.
    static final int ROW = 11;

    /// Palette rows that fit the panel, below the toolbar.
    static int paletteRows(int panelHeight) {
        // The first ROW is the toolbar. At least one row is kept even when the panel is shorter
        // than two rows. For example, a height of 100 gives (100 - 11) / 11 = 8 rows.
        return Math.max(1, (panelHeight - ROW) / ROW);
    }

    /// The palette row a panel-local y lands on, or -1 above the toolbar, past the visible rows or past
    /// the end.
    static int paletteRowAt(BlocksView view, int y, int visible) {
        int row = (y - ROW) / ROW + view.rowScroll();
        // Integer division truncates toward zero, so y from 0 to 10 would map to row 0. The
        // explicit y < ROW test is what rejects the toolbar. For example, y = 30 with scroll 2
        // gives 19 / 11 + 2 = row 3.
        return y < ROW || row >= view.rows().size() || row >= view.rowScroll() + visible ? -1 : row;
    }

    private static int indent(BlocksView.Row row) {
        return row.header() ? 2 : 8;
    }

    /// The widest a row's label may reach before it cuts off.
    private static int labelRoom(BlocksView.Row row, int panelWidth) {
        // the swatch and its padding
        return panelWidth - indent(row) - 18;
    }

    static final String STALE_KEY = "ui.telretra.editor.blocks.stale";
    static final String REFUSED_KEY = "ui.telretra.editor.blocks.refused";
    static final String FIELD_STALE_KEY = "ui.telretra.editor.blocks.field_stale";
    static final String CATEGORY_KEY = "ui.telretra.editor.blocks.category";
    static final String FITS_KEY = "ui.telretra.editor.blocks.fits";
    static final String ZOOM_KEY = "ui.telretra.editor.blocks.zoom";
    static final String ARCHIVE_KEY = "ui.telretra.editor.blocks.archive";
    static final String MENU_KEY_PREFIX = "ui.telretra.editor.blocks.menu.";

    /// The label of the palette row at a panel-local y when it is too long to show whole, or null.
    static @Nullable String cutRow(BlocksView view, Function<BlocksView.Row, String> labels, Ink ink, int panelWidth, int y, int visible) {
        // The test uses the same labelRoom as drawPalette, which passes right - left as the width.
        // The label comes back exactly when the drawn row was clipped.
        int index = paletteRowAt(view, y, visible);
        if (index < 0) {
            return null;
        }
        BlocksView.Row row = view.rows().get(index);
        String label = labels.apply(row);
        return ink.width(label) > labelRoom(row, panelWidth) ? label : null;
    }

    static void drawPalette(Canvas canvas, Ink ink, Theme theme, BlocksView view,
            Function<BlocksView.Row, String> labels, @Nullable String note, int left, int top, int right, int bottom, boolean focused) {
        canvas.fill(left, top, right, bottom, theme.color(Theme.Role.PANEL));
        if (focused) {
            canvas.outline(left, top, right - left, bottom - top, theme.color(Theme.Role.FOCUS));
        }
        if (note != null) {
            ink.text(clip(ink, note, right - left - 4), left + 2, top + 1, theme.color(Theme.Role.NOTE));
        }

        // This must match the visible count the caller passes to paletteRowAt and cutRow, or
        // clicks land on the wrong row.
        int visible = paletteRows(bottom - top);
        // Scrolling happens before rowScroll is read, so the loop and the highlight use the
        // updated scroll.
        view.scrollRows(visible);
        // The clip sits one pixel inside the edge, so rows never paint over the focus outline.
        canvas.clip(left + 1, top + 1, right - 1, bottom - 1);
        List<BlocksView.Row> rows = view.rows();
        for (int i = 0; i < visible && view.rowScroll() + i < rows.size(); i++) {
            int index = view.rowScroll() + i;
            BlocksView.Row row = rows.get(index);
            // Rows start one ROW down, below the note line. This is the same mapping paletteRowAt
            // inverts.
            int y = top + ROW + i * ROW;
            PaletteCategory category = row.category();
            // The cursor row is highlighted only while the panel has focus.
            if (index == view.row() && focused) {
                canvas.fill(left + 1, y - 1, right - 1, y + ROW - 1, theme.color(Theme.Role.POPUP_SELECTED));
            }

            int indent = indent(row);
            // the tint swatch and the tag glyph
            if (row.locked() == 0) {
                // Locked rows get no swatch or glyph, but their label keeps the same offset so the
                // columns stay aligned.
                canvas.fill(left + indent, y, left + indent + 3, y + ROW - 2, theme.blockFill(category));
                ink.text(Theme.glyph(category), left + indent + 5, y, theme.color(Theme.Role.TEXT));
            }

            int color = row.locked() > 0 ? theme.color(Theme.Role.LOCKED) : theme.color(Theme.Role.TEXT);
            String label = clip(ink, labels.apply(row), labelRoom(row, right - left));
            ink.text(label, left + indent + 14, y, color);
        }
        canvas.unclip();
    }

    // -- layout -----------------------------------------------------------------------------------

    /// Brightness percentages for a bevel's light and dark edges.
    private static final int HIGHLIGHT = 0x87;
    private static final int SHADOW = 0x41;

    static void drawBlocks(Canvas canvas, Ink ink, Theme theme, BlocksView view,
            Function<BlocksView.Action, String> menuLabels, List<BlockLayout.Placed> scratch,
            int left, int top, int right, int bottom, boolean focused) {
        // The viewport and panel size are set before visible() and before any hit test. The
        // dropdown reads panelWidth and panelHeight from the view.
        BlockLayout layout = view.layout();
        layout.setViewport(right - left, bottom - top);
        view.setPanel(right - left, bottom - top);
        // The hit tests take a list of the same type. Passing them this one tests against the
        // boxes last drawn.
        layout.visible(scratch);
        canvas.fill(left, top, right, bottom, theme.color(Theme.Role.BACKGROUND));
        canvas.clip(left, top, right, bottom);
        canvas.push();
        // After this, boxes draw in panel-local coordinates, the same ones the hit tests receive.
        canvas.translate(left, top);

        // -1 stands for no focused field or slot.
        int focusField = view.selection().field().orElse(-1);
        int focusSlot = view.selection().slot().orElse(-1);
        for (BlockLayout.Placed placed : scratch) {
            drawBox(canvas, ink, theme, view, placed, focused, focusField, focusSlot);
        }
        // Overlays come after every box so they sit on top. The menu comes last, above the field
        // editor.
        drawDropTarget(canvas, theme, view);
        drawEditor(canvas, ink, theme, view);
        drawMenu(canvas, ink, theme, view, menuLabels);
        // The scroll bar is drawn after the pop, in screen coordinates and outside the clip.
        canvas.pop();
        canvas.unclip();
        drawScrollBar(canvas, theme, layout, left, right, bottom);
        if (focused) {
            // The focus outline is drawn last so nothing covers it.
            canvas.outline(left, top, right - left, bottom - top, theme.color(Theme.Role.FOCUS));
        }
    }

    /// The horizontal scroll bar, along the panel's bottom edge, shown only when the content is wider
    /// than the panel.
    private static void drawScrollBar(Canvas canvas, Theme theme, BlockLayout layout, int left, int right, int bottom) {
        int panel = right - left;
        int content = layout.contentWidth();
        // Content width is in layout units and zoom is a percentage. For example, 400 units at
        // zoom 150 is 600 px, so the bar appears in a 300 px panel.
        if (content * layout.zoom() / 100 <= panel) {
            return;
        }
        // The thumb's share of the panel is the visible content over the whole. With panel 300 and
        // zoom 150, 200 units show, so 300 * 200 / 400 = 150 px. It is kept between 12 and the
        // panel width.
        int thumb = Math.max(12, Math.min(panel, panel * (panel * 100 / layout.zoom()) / content));
        // For example, scrollX 100 of a possible 400 - 200 gives (300 - 150) * 100 / 200 = 75 px.
        // Math.max(1, ...) keeps the divisor nonzero.
        int at = left + (panel - thumb) * layout.scrollX()
                / Math.max(1, content - panel * 100 / layout.zoom());
        canvas.fill(left, bottom - 3, right, bottom, theme.color(Theme.Role.PANEL));
        canvas.fill(at, bottom - 3, at + thumb, bottom, theme.color(Theme.Role.FOCUS));
    }

    private static void drawBox(Canvas canvas, Ink ink, Theme theme, BlocksView view,
            BlockLayout.Placed placed, boolean focused, int focusField, int focusSlot) {
        BlockLayout layout = view.layout();
        BlockLayout.Box box = placed.box();
        int top = placed.top();
        PaletteCategory category = view.category(placed.path(), box.kind());
        boolean locked = view.locked(placed.path());
        // Locked boxes take the panel colour and LOCKED ink instead of their category tint.
        int fill = locked ? theme.color(Theme.Role.PANEL) : theme.blockFill(category);
        int inkColor = locked ? theme.color(Theme.Role.LOCKED) : theme.blockInk(category);

        int x0 = layout.screenX(box.x()), x1 = layout.screenX(box.x() + box.width());
        int y0 = layout.screenY(top + box.y()), y1 = layout.screenY(top + box.y() + box.height());
        // Paint order is shape, mouths, rings, then text and badges. Later layers overwrite
        // earlier ones.
        drawShape(canvas, box.shape(), x0, y0, x1, y1, fill);

        // The scope mouth is a slot in the box: the background shows through it.
        for (BlockLayout.Mouth mouth : box.mouths()) {
            canvas.fill(layout.screenX(mouth.x()), layout.screenY(top + mouth.y()),
                    layout.screenX(mouth.x() + mouth.width()), layout.screenY(top + mouth.y() + mouth.height()),
                    theme.color(Theme.Role.BACKGROUND));
        }

        // A ring when the selection covers this block's steps.
        boolean selected = view.selected(box.steps());
        Marker marker = view.marker(placed.path());
        int w = x1 - x0, h = y1 - y0;
        // ring() paints one pixel either side of its rectangle, so this inner ring also repaints
        // the box's own edge pixel.
        if (marker != null) {
            // An inner ring in the marker's severity.
            ring(canvas, theme, x0 + 1, y0 + 1, w - 2, h - 2, severity(theme, marker));
        }
        // This frame uses the same rectangle as the selection ring. Because the selection ring is
        // drawn after it, a selected stopped block shows the focus colour.
        if (view.stopped(placed.path())) {
            // A frame around the block the program stopped on.
            ring(canvas, theme, x0 - 2, y0 - 2, w + 4, h + 4, theme.color(Theme.Role.NOTE));
        }
        if (selected) {
            ring(canvas, theme, x0 - 2, y0 - 2, w + 4, h + 4, theme.color(Theme.Role.FOCUS));
            // The ring at offset -2 covers pixels -3 to -1, and the ring at -5 covers -6 to -4.
            // The two touch without overlapping.
            if (focused) {
                // the keyboard focus ring, pushed out beyond the selection ring
                ring(canvas, theme, x0 - 5, y0 - 5, w + 10, h + 10, theme.color(Theme.Role.FOCUS));
            }
        }

        // The category glyph is drawn at 60% of the zoomed size at the box's top-left.
        text(canvas, ink, layout, Theme.glyph(category), box.x(), top + box.y(), inkColor, 60);
        for (BlockLayout.Piece piece : box.pieces()) {
            drawPiece(canvas, ink, theme, layout, top, piece, fill, inkColor, selected, focusField, focusSlot);
        }
        if (marker != null) {
            // The badge sits six layout units in from the right edge. The breakpoint dot sits six
            // units left of the box.
            badge(canvas, ink, theme, layout, glyph(marker), box.x() + box.width() - 6, top + box.y(), severity(theme, marker));
        }
        if (view.breakpoint(placed.path())) {
            badge(canvas, ink, theme, layout, "●", box.x() - 6, top + box.y(), theme.color(Theme.Role.ERROR));
        }
        if (locked) {
            text(canvas, ink, layout, "×", box.x() + box.width() - 6, top + box.y(), inkColor, 100);
        }
    }

    /// One cell of a box.
    private static void drawPiece(Canvas canvas, Ink ink, Theme theme, BlockLayout layout, int top,
            BlockLayout.Piece piece, int fill, int inkColor, boolean selected, int focusField, int focusSlot) {
        int x0 = layout.screenX(piece.x()), y0 = layout.screenY(top + piece.y());
        int x1 = layout.screenX(piece.x() + piece.width()), y1 = layout.screenY(top + piece.y() + piece.height());
        int color = inkColor;
        switch (piece.kind()) {
            case FIELD -> {
                canvas.fill(x0, y0, x1, y1, theme.color(Theme.Role.BACKGROUND));
                canvas.outline(x0, y0, x1 - x0, y1 - y0, shade(fill, SHADOW));
                // The focus outline is drawn over the shaded border, and only while this block is
                // selected.
                if (selected && piece.index() == focusField) {
                    canvas.outline(x0, y0, x1 - x0, y1 - y0, theme.color(Theme.Role.FOCUS));
                }
                // Field text sits on the background, not the block fill, so it takes the TEXT
                // colour.
                color = theme.color(Theme.Role.TEXT);
            }
            case EMPTY -> {
                canvas.outline(x0, y0, x1 - x0, y1 - y0, inkColor);
                if (selected && piece.index() == focusSlot) {
                    canvas.outline(x0 - 1, y0 - 1, x1 - x0 + 2, y1 - y0 + 2, theme.color(Theme.Role.FOCUS));
                }
                // Empty slots draw no text. cutSentence reads them as an ellipsis.
                return;
            }
            default -> {
            }
        }
        // Lines split the cell's height evenly, for example 22 / 2 = 11 each. Math.max(1, ...)
        // avoids dividing by zero for a piece with no lines.
        int lineHeight = piece.height() / Math.max(1, piece.lines().size());
        for (int i = 0; i < piece.lines().size(); i++) {
            text(canvas, ink, layout, piece.lines().get(i), piece.x(), top + piece.y() + i * lineHeight, color, 100);
        }
    }

    /// A ring with a background-coloured gap on each side, so it stays visible whatever the block's
    /// fill.
    private static void ring(Canvas canvas, Theme theme, int x, int y, int w, int h, int color) {
        canvas.outline(x - 1, y - 1, w + 2, h + 2, theme.color(Theme.Role.BACKGROUND));
        canvas.outline(x, y, w, h, color);
        canvas.outline(x + 1, y + 1, w - 2, h - 2, theme.color(Theme.Role.BACKGROUND));
    }

    /// A glyph at a layout point on a background patch, so the block behind it does not cut across the
    /// glyph.
    private static void badge(Canvas canvas, Ink ink, Theme theme, BlockLayout layout, String glyph, int x, int y, int color) {
        int x0 = layout.screenX(x), y0 = layout.screenY(y);
        // The patch scales with zoom. For example, at zoom 200 it is 22 px tall.
        canvas.fill(x0 - 1, y0 - 1, x0 + ink.width(glyph) * layout.zoom() / 100 + 1,
                y0 + 11 * layout.zoom() / 100, theme.color(Theme.Role.BACKGROUND));
        text(canvas, ink, layout, glyph, x, y, color, 100);
    }

    /// A run of text at the zoom and scroll of [layout], about a layout point. [percent] shrinks it
    /// within the cell without moving the point the cell starts on.
    private static void text(Canvas canvas, Ink ink, BlockLayout layout, String text, int x, int y, int color, int percent) {
        canvas.push();
        canvas.translate(layout.screenX(x), layout.screenY(y));
        // The integer product is divided as a float. For example, zoom 150 at 60% gives 0.9. The
        // translate comes before the scale, so the start point stays fixed.
        float scale = layout.zoom() * percent / 10_000.0F;
        canvas.scale(scale, scale);
        ink.text(text, 0, 0, color);
        canvas.pop();
    }

    /// The words of the box under a panel-local point when that box runs past the panel's right edge,
    /// or null. Empty slots read as an ellipsis.
    static @Nullable String cutSentence(BlocksView view, List<BlockLayout.Placed> scratch, int x, int y) {
        BlockLayout layout = view.layout();
        BlockLayout.Box found = null;
        for (BlockLayout.Placed placed : scratch) {
            BlockLayout.Box box = placed.box();
            // Only a box whose right edge passes panelWidth counts. Later matches replace earlier
            // ones, so the box on top wins.
            if (x >= layout.screenX(box.x()) && x < layout.screenX(box.x() + box.width())
                    && y >= layout.screenY(placed.top() + box.y()) && y < layout.screenY(placed.top() + box.y() + box.height())
                    && layout.screenX(box.x() + box.width()) > view.panelWidth()) {
                found = box;
            }
        }
        if (found == null) {
            return null;
        }
        StringBuilder words = new StringBuilder();
        for (BlockLayout.Piece piece : found.pieces()) {
            if (words.length() > 0) {
                words.append(' ');
            }
            words.append(piece.kind() == BlockLayout.PieceKind.EMPTY ? "…" : piece.text());
        }
        return words.toString();
    }

    /// The mark a finding leaves on its box, drawn by [drawBox].
    private static String glyph(Marker marker) {
        // This is kept in step with severity(): an error is "x", a code starting with "W" is "!",
        // and anything else is "i".
        return marker.error() ? "x" : marker.code().startsWith("W") ? "!" : "i";
    }

    /// The colour a finding is drawn in, shared by its ring and its badge.
    private static int severity(Theme theme, Marker marker) {
        return theme.color(marker.error() ? Theme.Role.ERROR
                : marker.code().startsWith("W") ? Theme.Role.WARNING : Theme.Role.NOTE);
    }

    // -- shapes -----------------------------------------------------------------------------------

    /// A box in its shape: values and conditions with cut corners, directives and comments as plain
    /// bevelled plaques, raw tokens hatched, and statements with a notch on top.
    private static void drawShape(Canvas canvas, BlockLayout.Shape shape, int x0, int y0, int x1, int y1, int fill) {
        switch (shape) {
            // Corners cut off, deeper for a condition.
            case VALUE, CONDITION -> {
                // Two overlapping rectangles leave a cut-by-cut square uncovered at each corner.
                int cut = shape == BlockLayout.Shape.CONDITION ? 3 : 1;
                canvas.fill(x0 + cut, y0, x1 - cut, y1, fill);
                canvas.fill(x0, y0 + cut, x1, y1 - cut, fill);
                // The shadow runs only between the cuts, so the corners stay open.
                canvas.fill(x0 + cut, y1 - 1, x1 - cut, y1, shade(fill, SHADOW));
            }
            // A plain bevelled plaque.
            case DIRECTIVE, COMMENT -> {
                canvas.fill(x0, y0, x1, y1, fill);
                bevel(canvas, x0, y0, x1, y1, fill);
            }
            // One undecoded token, hatched along its top and bottom edges.
            case RAW -> {
                canvas.fill(x0, y0, x1, y1, fill);
                // This draws 2 px dark dashes every 4 px. Math.min stops the last dash at x1.
                for (int x = x0; x < x1; x += 4) {
                    canvas.fill(x, y0, Math.min(x + 2, x1), y0 + 1, 0xFF000000);
                    canvas.fill(x, y1 - 1, Math.min(x + 2, x1), y1, 0xFF000000);
                }
            }
            // A statement: the body with one notch on top.
            default -> {
                canvas.fill(x0, y0, x1, y1, fill);
                // The notch is 6 px wide and sits one pixel above the box, outside its rectangle.
                canvas.fill(x0 + 3, y0 - 1, x0 + 9, y0, fill);
                bevel(canvas, x0, y0, x1, y1, fill);
            }
        }
    }

    /// A light top edge and darker right and bottom edges, giving a flat fill some depth.
    private static void bevel(Canvas canvas, int x0, int y0, int x1, int y1, int fill) {
        canvas.fill(x0, y0, x1, y0 + 1, shade(fill, HIGHLIGHT));
        // The right edge is drawn before the bottom edge, so the bottom-right corner ends in
        // SHADOW.
        canvas.fill(x1 - 1, y0, x1, y1, shade(fill, 75));
        canvas.fill(x0, y1 - 1, x1, y1, shade(fill, SHADOW));
    }

    /// [argb] scaled to [percent] of its brightness, each channel capped at full; the result is opaque.
    private static int shade(int argb, int percent) {
        // Alpha is dropped and every result is opaque. For example, a channel of 192 at 135% gives
        // 259, which is capped to 255.
        int r = Math.min(0xFF, ((argb >> 16) & 0xFF) * percent / 100);
        int g = Math.min(0xFF, ((argb >> 8) & 0xFF) * percent / 100);
        int b = Math.min(0xFF, (argb & 0xFF) * percent / 100);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    // -- drop target ------------------------------------------------------------------------------

    private static void drawDropTarget(Canvas canvas, Theme theme, BlocksView view) {
        BlockDrag drag = view.dragging();
        // No target is drawn while the drag is outside.
        if (drag == null || view.outside()) {
            return;
        }
        BlockLayout layout = view.layout();
        drag.target().ifPresent(target -> {
            int x0 = layout.screenX(target.x()), y0 = layout.screenY(target.y());
            // The height is at least 2, so a zero-height target between blocks still shows.
            canvas.outline(x0, y0, layout.screenX(target.x() + target.width()) - x0,
                    Math.max(2, layout.screenY(target.y() + target.height()) - y0),
                    theme.color(Theme.Role.FOCUS));
        });
    }

    /// Hit-testing needs the same fonts as the paint, without the panel importing the toolkit.
    interface Ink {
        void text(String text, int x, int y, int color);

        int width(String text);
    }

    // -- hit testing ------------------------------------------------------------------------------

    /// Tallest dropdown list, in rows.
    private static final int DROPDOWN_ROWS = 8;
    /// Narrowest dropdown, so a short list of short names still reads as a list rather than a word.
    private static final int DROPDOWN_FLOOR = 48;

    /// Where a dropdown lands, worked out once so the paint and the click can never disagree: drops
    /// below its field, flips above when the panel runs out, and backs up to stay inside it.
    private record Editing(int x, int y, int width, int dropX, int dropY, int dropWidth, int first, int rows) {
    }

    /// The dropdown the field under way shows, or null when none does. The panel is taken from the view,
    /// where setPanel recorded the one the paint last laid out to.
    private static @Nullable Editing editing(BlocksView view, ToIntFunction<String> width) {
        FieldEditor editor = view.field();
        if (editor == null) {
            return null;
        }
        BlockLayout layout = view.layout();
        // There is no dropdown when the block has no place in the layout.
        BlockLayout.Placed placed = layout.placed(editor.block()).orElse(null);
        if (placed == null) {
            return null;
        }
        for (BlockLayout.Piece piece : placed.box().pieces()) {
            if (piece.kind() == BlockLayout.PieceKind.FIELD && piece.index() == editor.field()) {
                return dropdown(view, editor, width, piece, placed.top());
            }
        }
        return null;
    }

    /// Where the open dropdown sits and how wide it runs. The field it hangs from knows.
    private static Editing dropdown(BlocksView view, FieldEditor editor, ToIntFunction<String> width,
            BlockLayout.Piece piece, int top) {
        BlockLayout layout = view.layout();
        int x = layout.screenX(piece.x());
        int y = layout.screenY(top + piece.y());
        // wide enough for the field and the text being typed
        int w = Math.max(width.applyAsInt(editor.text()) + 6, layout.screenX(piece.x() + piece.width()) - x);
        List<String> choices = editor.choices();
        // as many rows as fit on the roomier side of the field, at least two
        int below = view.panelHeight() - (y + ROW);
        // The fit comes from the larger side. For example, panel height 120 with y 80 gives below
        // 29, so the fit is 80 / 11 = 7 rows.
        int fit = Math.max(Math.max(below, y) / ROW, 2);
        // With no choices this gives zero rows, and only the field box is drawn.
        int rows = Math.min(Math.min(DROPDOWN_ROWS, choices.size()), fit);
        // The current choice is centred where possible. With 20 choices and 8 rows, choice 10
        // starts at 6 and choice 18 starts at 12. Math.max(0, ...) also covers lists shorter than
        // the window.
        int first = Math.max(0, Math.min(editor.choice() - rows / 2, choices.size() - rows));
        // at least the field and the floor, widened to the widest shown choice
        int dropWidth = Math.max(w, DROPDOWN_FLOOR);
        for (int i = 0; i < rows; i++) {
            // Only the shown choices widen the list.
            dropWidth = Math.max(dropWidth, width.applyAsInt(choices.get(first + i)) + 6);
        }
        // kept inside the panel; flipped above the field when it runs out below and there is more room
        // above
        int dropX = Math.max(0, Math.min(x, view.panelWidth() - dropWidth));
        // Continuing the example, 80 + 11 + 77 > 120 and 80 >= 29, so the list starts at 80 - 77 =
        // 3.
        int dropY = y + ROW + rows * ROW > view.panelHeight() && y >= below ? y - rows * ROW : y + ROW;
        return new Editing(x, y, w, dropX, dropY, dropWidth, first, rows);
    }

    private static void drawEditor(Canvas canvas, Ink ink, Theme theme, BlocksView view) {
        FieldEditor editor = view.field();
        // The paint measures with ink::width. The caller must pass dropdownRowAt the same measure
        // for clicks to line up.
        Editing at = editing(view, ink::width);
        if (editor == null || at == null) {
            return;
        }
        String text = editor.text();
        canvas.fill(at.x(), at.y(), at.x() + at.width(), at.y() + ROW, theme.color(Theme.Role.PANEL));
        canvas.outline(at.x(), at.y(), at.width(), ROW, theme.color(Theme.Role.FOCUS));
        ink.text(text, at.x() + 2, at.y() + 1, theme.color(Theme.Role.TEXT));

        // The caret, after the text up to the editor's caret position.
        int caretX = at.x() + 2 + ink.width(text.substring(0, editor.caret()));
        // The caret must lie within 0 to text.length(), or the substring above throws.
        canvas.fill(caretX, at.y() + 1, caretX + 1, at.y() + ROW - 1, theme.color(Theme.Role.CARET));

        if (at.rows() == 0) {
            return;
        }
        List<String> choices = editor.choices();
        int right = at.dropX() + at.dropWidth();
        canvas.fill(at.dropX(), at.dropY(), right, at.dropY() + at.rows() * ROW, theme.color(Theme.Role.PANEL));
        canvas.outline(at.dropX(), at.dropY(), at.dropWidth(), at.rows() * ROW, theme.color(Theme.Role.FOCUS));
        for (int i = 0; i < at.rows(); i++) {
            int y = at.dropY() + i * ROW;
            if (at.first() + i == editor.choice()) {
                canvas.fill(at.dropX() + 1, y, right - 1, y + ROW, theme.color(Theme.Role.POPUP_SELECTED));
            }
            ink.text(choices.get(at.first() + i), at.dropX() + 2, y + 1, theme.color(Theme.Role.TEXT));
        }
    }

    /// The row a panel-local point lands on in the open dropdown, or -1 beside it, beyond it or with
    /// none open.
    static int dropdownRowAt(BlocksView view, ToIntFunction<String> width, int x, int y) {
        Editing at = editing(view, width);
        // This reuses the same Editing as the paint, so a click maps to the row drawn there.
        return at == null || x < at.dropX() || x >= at.dropX() + at.dropWidth() || y < at.dropY()
                || y >= at.dropY() + at.rows() * ROW ? -1 : at.first() + (y - at.dropY()) / ROW;
    }

    // -- menu -------------------------------------------------------------------------------------

    /// The menu's fixed width.
    static final int MENU_WIDTH = 156;

    private static void drawMenu(Canvas canvas, Ink ink, Theme theme, BlocksView view,
            Function<BlocksView.Action, String> labels) {
        List<BlocksView.Action> menu = view.menu();
        if (menu.isEmpty()) {
            return;
        }
        int x = view.menuX(), y = view.menuY();
        // Height is one pixel of padding above and below the rows. For example, three items give
        // 35.
        canvas.fill(x, y, x + MENU_WIDTH, y + menu.size() * ROW + 2, theme.color(Theme.Role.PANEL));
        canvas.outline(x, y, MENU_WIDTH, menu.size() * ROW + 2, theme.color(Theme.Role.FOCUS));
        for (int i = 0; i < menu.size(); i++) {
            if (i == view.menuRow()) {
                canvas.fill(x + 1, y + 1 + i * ROW, x + MENU_WIDTH - 1, y + 1 + (i + 1) * ROW,
                        theme.color(Theme.Role.POPUP_SELECTED));
            }
            ink.text(labels.apply(menu.get(i)), x + 3, y + 2 + i * ROW, theme.color(Theme.Role.TEXT));
        }
    }

    /// The menu row a panel-local point lands on, or -1 outside it.
    static int menuRowAt(BlocksView view, int x, int y) {
        // Truncation toward zero would put y just above the menu on row 0. The y >= menuY + 1 test
        // rejects it, and an empty menu always gives -1.
        int row = (y - view.menuY() - 1) / ROW;
        boolean inside = x >= view.menuX() && x < view.menuX() + MENU_WIDTH
                && y >= view.menuY() + 1 && row < view.menu().size();
        return inside ? row : -1;
    }

    /// The marker whose box a panel-local point sits over, or null. Later boxes draw over earlier ones,
    /// so the last match in paint order is the one on top.
    static @Nullable Marker markerAt(BlocksView view, List<BlockLayout.Placed> scratch, int x, int y) {
        BlockLayout layout = view.layout();
        Marker found = null;
        for (BlockLayout.Placed placed : scratch) {
            BlockLayout.Box box = placed.box();
            Marker marker = view.marker(placed.path());
            if (marker != null && x >= layout.screenX(box.x()) && x < layout.screenX(box.x() + box.width())
                    && y >= layout.screenY(placed.top() + box.y()) && y < layout.screenY(placed.top() + box.y() + box.height())) {
                found = marker;
            }
        }
        return found;
    }

    // -- measurement ------------------------------------------------------------------------------

    /// [text] cut so it fits [width], marked with an ellipsis rather than silently dropped.
    static String clip(Ink ink, String text, int width) {
        // Measured widths must grow with prefix length for this search to hold.
        if (ink.width(text) <= width) {
            return text;
        }
        int ellipsis = ink.width("…");
        // At least one character is always kept, even if it overflows width. The whole text
        // already failed, so high starts one short.
        int low = 1, high = text.length() - 1;
        while (low < high) {
            // Rounding up ensures that low = middle always moves the search forward.
            int middle = (low + high + 1) / 2;
            if (ink.width(text.substring(0, middle)) + ellipsis <= width) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return text.substring(0, low) + "…";
    }
}
