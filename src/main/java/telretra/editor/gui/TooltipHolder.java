package telretra.editor.gui;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Bounds;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.Narration;

/// Holds a widget's tooltip and its narration, and draws the tooltip once the
/// widget has been hovered, or focused during keyboard navigation, for longer
/// than the delay.
public final class TooltipHolder {

    /**
     * Tooltip lines are wrapped at this width.
     */
    private static final int WRAP = 170;

    private @Nullable Component message;
    private @Nullable Component narration;
    private long delayMillis;
    private long displayStart;
    private boolean wasDisplayed;

    /// Sets the tooltip (and its narration) to {@code message}; `null` clears it.
    public void set(@Nullable Component message) {
        set(message, message);
    }

    /// Sets the tooltip to {@code message}, and the text announced aloud to
    /// {@code narration}.
    public void set(@Nullable Component message, @Nullable Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public @Nullable Component get() {
        return this.message;
    }

    /// Sets how long the widget must be hovered before the tooltip appears,
    /// in milliseconds.
    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /// Advances the tooltip's per-frame timing and, once the delay has
    /// elapsed, draws the tooltip for {@code widget}. Call every frame with
    /// that frame's hover and focus state.
    public void refresh(Canvas canvas, int mouseX, int mouseY, boolean hovered, boolean focused,
            Bounds widget) {
        Component text = this.message;
        // Clearing the message resets the timer, so a new message waits out the full delay.
        if (text == null) {
            this.wasDisplayed = false;
            return;
        }
        boolean shouldDisplay = hovered
                || focused && canvas.keyboardNavigation();
        // The delay restarts each time display goes from off to on.
        if (shouldDisplay != this.wasDisplayed) {
            if (shouldDisplay) {
                this.displayStart = canvas.millis();
            }
            this.wasDisplayed = shouldDisplay;
        }
        // The comparison is strict: with a 500 ms delay and hover starting at 1000, drawing begins
        // at 1501.
        if (shouldDisplay && canvas.millis() - this.displayStart > this.delayMillis) {
            canvas.widgetTooltip(canvas.font(), canvas.font().m_92923_(text, WRAP), widget,
                    mouseX, mouseY, hovered, focused);
        }
    }

    /// Adds the narration text, if any, as a hint.
    public void narrate(Narration out) {
        Component text = this.narration;
        // Narration is independent of the message, and set(message, narration) may give one
        // without the other.
        if (text != null) {
            out.add(Narration.Kind.HINT, text);
        }
    }
}
