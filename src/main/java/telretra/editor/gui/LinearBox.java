package telretra.editor.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A container that arranges its children in a line.
 *
 * <p>A layout that holds nothing has an extent of zero.
 */
public final class LinearBox {

    /** Whether the children stack top to bottom instead of left to right. */
    private final boolean vertical;

    /** The children, in placement order. */
    private final List<Cell> cells = new ArrayList<>();

    /** The left edge. */
    private int x;

    /** The top edge. */
    private int y;

    /** The width from the last {@link #arrange}. */
    private int width;

    /** The height from the last {@link #arrange}. */
    private int height;

    /** The gap between neighbours. */
    private int spacing;

    /** Where a narrower child sits across the line, 0 at the edge to 1 at the far side. */
    private float align;

    /**
     * One placed child, which is a control or a nested box but not both, so the
     * absent side is null.
     *
     * <p>The offset is within the cell, so a child can sit below the top of a row it
     * shares with a taller one.
     */
    private record Cell(@Nullable AbstractTelretraWidget widget, @Nullable LinearBox box, int left, int top) {

        /**
         * The extent of the cell, offset included — which is what it occupies in the
         * line, however small the thing inside it.
         *
         * @return the width, in pixels
         */
        int width() {
            // The offset counts toward the extent. A cell holding neither a widget nor a box
            // occupies only its offset.
            return this.left + (this.widget != null ? this.widget.width() : this.box == null ? 0 : this.box.width());
        }

        /**
         * The extent of the cell, offset included.
         *
         * @return the height, in pixels
         */
        int height() {
            return this.top + (this.widget != null ? this.widget.height() : this.box == null ? 0 : this.box.height());
        }

        /** Settles a nested box's own extent, which its parent packs against. */
        void measure() {
            // A nested box must be arranged first so its width and height are current when the
            // parent packs against them.
            if (this.box != null) this.box.arrange();
        }

        /**
         * Moves the child so its top-left corner sits at the cell's, plus this cell's
         * offset within it.
         *
         * @param cellX the cell's left edge
         * @param cellY the cell's top edge
         */
        void place(int cellX, int cellY) {
            if (this.widget != null) this.widget.setPosition(cellX + this.left, cellY + this.top);
            else if (this.box != null) this.box.setPosition(cellX + this.left, cellY + this.top);
        }
    }

    /** @param vertical the orientation */
    private LinearBox(boolean vertical) {
        this.vertical = vertical;
    }

    /**
     * A box that stacks its children top to bottom.
     *
     * @return a vertical box
     */
    public static LinearBox vertical() {
        return new LinearBox(true);
    }

    /**
     * A box that lines its children up left to right.
     *
     * @return a horizontal box
     */
    public static LinearBox horizontal() {
        return new LinearBox(false);
    }

    /**
     * The gap between neighbours, in pixels.
     *
     * @param spacing the gap
     * @return this box, for chaining during construction
     */
    public LinearBox spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    /**
     * Where a narrower child sits across the line.
     *
     * @param align 0 at the edge, 1 at the far side, 0.5 centred
     * @return this box
     */
    public LinearBox align(float align) {
        this.align = align;
        return this;
    }

    /**
     * Places a control at the top-left corner of its cell.
     *
     * @param <T> the control's own type, so its methods stay reachable
     * @param child the control; it is moved at {@link #setPosition} time, not here
     * @return the control
     */
    public <T extends AbstractTelretraWidget> T add(T child) {
        return this.add(child, 0, 0);
    }

    /**
     * Places a control offset from the top-left corner of its cell.
     *
     * @param <T> the control's own type, so its methods stay reachable
     * @param child the control; it is moved at {@link #setPosition} time, not here
     * @param left the offset from the cell's left edge
     * @param top the offset from the cell's top edge
     * @return the control
     */
    public <T extends AbstractTelretraWidget> T add(T child, int left, int top) {
        this.cells.add(new Cell(child, null, left, top));
        return child;
    }

    /**
     * Places a control, spaced off the last in the line's own direction.
     *
     * @param <T> the control's own type, so its methods stay reachable
     * @param child the control; it is moved at {@link #setPosition} time, not here
     * @param gap the offset, along the line only
     * @return the control
     */
    public <T extends AbstractTelretraWidget> T add(T child, int gap) {
        // The gap goes along the line only. Across the line the offset stays 0.
        return this.vertical ? this.add(child, 0, gap) : this.add(child, gap, 0);
    }

    /**
     * Places another box as one child, for a layout that needs rows inside a column.
     *
     * @param child the nested box; it is moved at {@link #setPosition} time, not here
     * @param left the offset from the cell's left edge
     * @param top the offset from the cell's top edge
     * @return the nested box
     */
    public LinearBox add(LinearBox child, int left, int top) {
        this.cells.add(new Cell(null, child, left, top));
        return child;
    }

    /**
     * Every control the layout places, nested boxes flattened into their own children.
     *
     * @return the controls, in placement order
     */
    public List<AbstractTelretraWidget> children() {
        List<AbstractTelretraWidget> widgets = new ArrayList<>();
        for (Cell cell : this.cells) {
            AbstractTelretraWidget widget = cell.widget();
            LinearBox box = cell.box();
            if (widget != null) widgets.add(widget);
            else if (box != null) widgets.addAll(box.children());
        }
        // A fresh, read-only snapshot; boxes added later are not reflected in it.
        return Collections.unmodifiableList(widgets);
    }

    /**
     * Places the layout — and, through it, every widget it holds — at a new top-left
     * corner.
     *
     * @param x the new left edge
     * @param y the new top edge
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        // Every move re-runs arrange, so callers never need to call arrange separately after
        // moving a box.
        this.arrange();
    }

    /**
     * Measures and places every child, then records the box's own extent.
     *
     * <p>Measuring is part of arranging because a box packs its children against
     * their real extent, nested boxes included.
     */
    public void arrange() {
        int main = 0;
        int cross = 0;
        for (Cell cell : this.cells) {
            // This arranges each nested box at its old corner. place then moves it, and
            // setPosition arranges it again.
            cell.measure();
            main += (this.vertical ? cell.height() : cell.width()) + this.spacing;
            cross = Math.max(cross, this.vertical ? cell.width() : cell.height());
        }
        // An empty box gets 0 rather than -spacing.
        main = this.cells.isEmpty() ? 0 : main - this.spacing;
        this.width = this.vertical ? cross : main;
        this.height = this.vertical ? main : cross;

        int offset = 0;
        for (Cell cell : this.cells) {
            int size = this.vertical ? cell.height() : cell.width();
            // Rounds the spare cross space scaled by align. For example, cross 20, a cell of 10
            // and align 0.5 give an offset of 5.
            int across = Math.round((cross - (this.vertical ? cell.width() : cell.height())) * this.align);
            if (this.vertical) cell.place(this.x + across, this.y + offset);
            else cell.place(this.x + offset, this.y + across);
            // The spacing is added after every cell, matching the measuring pass above.
            offset += size + this.spacing;
        }
    }

    /**
     * The left edge.
     *
     * @return the x coordinate
     */
    public int x() {
        return this.x;
    }

    /**
     * The top edge.
     *
     * @return the y coordinate
     */
    public int y() {
        return this.y;
    }

    /**
     * The horizontal extent of the children as last arranged.
     *
     * @return the width after arranging, or zero before
     */
    public int width() {
        return this.width;
    }

    /**
     * The vertical extent of the children, sized as {@link #width} is.
     *
     * @return the height after arranging, or zero before
     */
    public int height() {
        return this.height;
    }
}
