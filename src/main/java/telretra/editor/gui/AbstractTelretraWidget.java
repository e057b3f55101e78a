package telretra.editor.gui;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Bounds;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.FocusMove;
import telretra.compat.canvas.Host;
import telretra.compat.canvas.Narration;
import telretra.compat.canvas.TelretraWidget;

/**
 * The shared base of Telretra's widgets: the {@link TelretraWidget} surface ready to
 * subclass, which keeps the rectangle, the visible/active flags, the focus, the host,
 * and the tooltip, so a widget implements only what is particular to it —
 * {@link #renderWidget} building on the {@link Canvas}, {@link #narrateWidget} for
 * what it says, and the click and key handlers it needs.
 *
 * <p>A widget also works unattached, without a {@link Host}, so it draws and moves
 * before it is ever given a host.
 *
 * <p>Visibility and activity stay separate: an invisible widget draws nothing, and
 * {@link #isActive()} reports a widget active only while it is both visible and active.
 *
 * <p>Override {@link #isInside} for a widget whose clickable region is not its whole
 * rectangle; the default is the rectangle itself.
 */
public abstract class AbstractTelretraWidget implements TelretraWidget {

    /** The do-nothing host a widget uses until it is attached to a screen. */
    private static final Host NO_HOST = () -> { };

    /** The left edge, in window coordinates. */
    private int x;

    /** The top edge, in window coordinates. */
    private int y;

    /** The width in pixels. */
    private int width;

    /** The height in pixels. */
    private int height;

    /** Whether the widget draws at all. */
    private boolean visible = true;

    /** Whether it accepts input. */
    private boolean active = true;

    /** Whether it holds keyboard focus. */
    private boolean focused;

    /** Whether the cursor rests over it this frame. */
    private boolean hovered;

    /** The host it is attached to, or a do-nothing host until then. */
    private Host host = NO_HOST;

    /** The tooltip it shows while hovered or focused. */
    private final TooltipHolder tooltip = new TooltipHolder();

    /**
     * Creates a widget filling the given rectangle.
     *
     * @param x      the left edge, in window coordinates
     * @param y      the top edge, in window coordinates
     * @param width  the width in pixels
     * @param height the height in pixels
     */
    protected AbstractTelretraWidget(int x, int y, int width, int height) {
        // The rectangle is stored as given; nothing here checks for a negative size.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The left edge, in window coordinates.
     *
     * @return the x coordinate
     */
    public final int x() {
        return this.x;
    }

    /**
     * The top edge, in window coordinates.
     *
     * @return the y coordinate
     */
    public final int y() {
        return this.y;
    }

    /**
     * The width in pixels.
     *
     * @return the width
     */
    public int width() {
        return this.width;
    }

    /**
     * The height in pixels.
     *
     * @return the height
     */
    public int height() {
        return this.height;
    }

    /**
     * The right edge, in window coordinates.
     *
     * @return {@code x + width}
     */
    public final int right() {
        // Reads width() rather than the field, so a subclass that overrides width moves the right
        // edge too.
        return this.x() + this.width();
    }

    /**
     * The bottom edge, in window coordinates.
     *
     * @return {@code y + height}
     */
    public final int bottom() {
        return this.y() + this.height();
    }

    /**
     * Moves the widget's top-left corner; its size is unchanged.
     *
     * @param x the new left edge
     * @param y the new top edge
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Resizes the widget; its position is unchanged.
     *
     * @param width  the new width in pixels
     * @param height the new height in pixels
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** {@inheritDoc} */
    @Override
    public Bounds bounds() {
        // Built from the accessors, so overridden width and height reach hit-testing and the
        // tooltip.
        return new Bounds(this.x(), this.y(), this.width(), this.height());
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * Shows or hides the widget.
     *
     * @param visible whether it draws
     */
    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isActive() {
        // A hidden widget reports itself inactive whatever its own flag says.
        return this.visible && this.active;
    }

    /**
     * Enables or disables the widget.
     *
     * @param active whether it accepts input
     */
    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Whether the cursor rests over the widget this frame.
     *
     * @return the hover
     */
    public final boolean isHovered() {
        return this.hovered;
    }

    /**
     * Whether the widget reads as the player's target — hovered or focused.
     *
     * @return the combined state
     */
    public final boolean isHoveredOrFocused() {
        return this.hovered || this.focused;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isFocused() {
        return this.focused;
    }

    /** {@inheritDoc} */
    @Override
    public void setFocused(boolean focused, @Nullable FocusMove via) {
        // This only records the flag. Overrides that react to focus must call this first, as Icon
        // does.
        this.focused = focused;
    }

    /** {@inheritDoc} */
    @Override
    public void attach(Host host) {
        // Replaces NO_HOST. A later call replaces the host again.
        this.host = host;
    }

    /**
     * The host the widget is attached to — a no-op host until it is first attached.
     *
     * @return the host
     */
    protected final Host host() {
        return this.host;
    }

    /**
     * Sets the tooltip the widget shows while it is hovered or focused.
     *
     * @param message the tooltip, or {@code null} for none
     */
    public final void setTooltip(@Nullable Component message) {
        this.tooltip.set(message);
    }

    /**
     * Sets the tooltip the widget shows while it is hovered or focused, and the line
     * narrated instead when the two differ — see {@link TooltipHolder#set(Component, Component)}.
     *
     * @param message   the tooltip, or {@code null} for none
     * @param narration what assistive tech reads instead
     */
    public final void setTooltip(@Nullable Component message, @Nullable Component narration) {
        this.tooltip.set(message, narration);
    }

    /**
     * Whether the given point lies on the widget, in window coordinates; a widget with
     * an irregular clickable region overrides this to match what it draws.
     *
     * @param pointX the horizontal coordinate to test
     * @param pointY the vertical coordinate to test
     * @return {@code true} if the point is inside the widget
     */
    protected boolean isInside(double pointX, double pointY) {
        // The default hit area is the whole rectangle.
        return this.bounds().contains(pointX, pointY);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isMouseOver(double x, double y) {
        // Returns false for a hidden or disabled widget, so the point falls through to whatever
        // lies beneath.
        return this.isActive() && this.isInside(x, y);
    }

    /**
     * Draws the widget: a no-op when invisible, otherwise the widget's own rendering
     * and its tooltip, which it refreshes every frame. The widget counts as hovered only
     * while the cursor is on it and inside the canvas.
     *
     * @param canvas  the per-frame command context
     * @param mouseX  the cursor's horizontal position, in window coordinates
     * @param mouseY  the cursor's vertical position, in window coordinates
     * @param partialTick the fraction of a game tick elapsed since the last full one
     */
    @Override
    public final void render(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        // Returns before the hover is updated, so while hidden, hovered keeps its last value.
        if (!this.visible) return;
        // The point must also pass canvas.contains, so a cursor outside the canvas never counts as
        // hovering.
        this.hovered = canvas.contains(mouseX, mouseY) && this.isInside(mouseX, mouseY);
        // The hover is set before the widget draws, so renderWidget sees this frame's state.
        this.renderWidget(canvas, mouseX, mouseY, partialTick);
        // The tooltip is refreshed after the widget draws, using this frame's hover and focus.
        this.tooltip.refresh(canvas, mouseX, mouseY, this.hovered, this.focused, this.bounds());
    }

    /**
     * Draws what is particular to this widget; called only while it is visible.
     *
     * @param canvas  the per-frame command context
     * @param mouseX  the cursor's horizontal position, in window coordinates
     * @param mouseY  the cursor's vertical position, in window coordinates
     * @param partialTick the fraction of a game tick elapsed since the last full one
     * @see #render
     */
    protected abstract void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick);

    /** {@inheritDoc} */
    @Override
    public TelretraWidget.Priority narrationPriority() {
        // Focus outranks hover.
        if (this.focused) return TelretraWidget.Priority.FOCUSED;
        return this.hovered ? TelretraWidget.Priority.HOVERED : TelretraWidget.Priority.NONE;
    }

    /** {@inheritDoc} */
    @Override
    public final void narrate(Narration out) {
        // The widget's own lines come first and its tooltip's after them.
        this.narrateWidget(out);
        this.tooltip.narrate(out);
    }

    /**
     * Speaks what is particular to this widget — nothing by default; its tooltip is
     * spoken after it.
     *
     * @param out the narration structure
     */
    protected void narrateWidget(Narration out) {
    }
}
