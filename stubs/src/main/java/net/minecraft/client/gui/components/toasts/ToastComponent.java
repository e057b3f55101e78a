// Stand-in for Minecraft's client: the toasts on screen.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** The toasts shown, stacked from the top right corner, each until it hides itself; time passes with the client's ticks. */
public class ToastComponent {
    private record Shown(Toast toast, long since) {
    }

    private final Minecraft minecraft;
    private final List<Shown> shown = new ArrayList<>();
    private long now;

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Add a toast. */
    public void m_94922_(Toast toast) {
        shown.add(new Shown(toast, now));
    }

    /** How much longer than their own time toasts stay, from the options. */
    public double m_264542_() {
        return 1.0;
    }

    /** One client tick passed: 50 milliseconds, and a frame is drawn, so a toast whose time is up is gone. */
    public void tick() {
        now += 50L;
        render(new GuiGraphics(minecraft));
    }

    /** Draws every toast; those that say to hide are gone. */
    public void render(GuiGraphics graphics) {
        int y = 0;
        for (Shown toast : List.copyOf(shown)) {
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(minecraft.guiWidth - toast.toast().width(), y, 0.0F);
            Toast.Visibility visibility = toast.toast().m_7172_(graphics, this, now - toast.since());
            graphics.m_280168_().m_85849_();
            if (visibility == Toast.Visibility.HIDE) shown.remove(toast);
            y += toast.toast().height();
        }
    }
}
