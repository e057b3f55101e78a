/*
 * Wraps a ToastView as a vanilla toast. show hands a new wrapper to the component returned by
 * m_91300_, and each time the toast is drawn, m_7172_ renders the view through a fresh GuiCanvas
 * and decides whether it stays visible.
 */
package telretra.compat.canvas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;

/** Presents transient messages through vanilla's toast system. */
public final class ToastWindow implements Toast {

    private final ToastView view;

    private ToastWindow(final ToastView view) {
        this.view = view;
    }

    /** Shows a custom message as a vanilla toast. */
    public static void show(final Minecraft client, final ToastView view) {
        client.m_91300_().m_94922_(new ToastWindow(view));
    }

    @Override
    public Visibility m_7172_(
            final GuiGraphics graphics,
            final ToastComponent toasts,
            final long visibleMs
    ) {
        final var c = new GuiCanvas(graphics);
        this.view.render(c);

        // Hides once elapsed time reaches the view's milliseconds times the multiplier from
        // m_264542_; for example, 5000 ms at 1.0 hides from 5000 ms on.
        return visibleMs >= this.view.displayMillis() * toasts.m_264542_()
                ? Visibility.HIDE
                : Visibility.SHOW;
    }
}
