// Stand-in for Minecraft's client: a widget, a rectangle with a message.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;

/** A widget: its rectangle, message, visibility, activity, focus and hover. */
public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    protected int f_93618_;
    protected int f_93619_;
    private int x;
    private int y;
    private Component message;
    protected boolean f_93622_;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    private boolean focused;
    private int tabOrderGroup;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    /** Render widget. */
    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** Update widget narration. */
    protected abstract void m_168797_(NarrationElementOutput output);

    /** Draws the message centred in the area, or from its left edge and cut at its right when too long. */
    protected static void m_280138_(GuiGraphics graphics, Font font, Component message, int left, int top,
                                    int right, int bottom, int color) {
        int width = font.m_92852_(message);
        int y = (top + bottom - 9) / 2 + 1;
        if (width > right - left) {
            graphics.m_280588_(left, top, right, bottom);
            // The message is drawn fixed at the left edge, unlike Minecraft, which scrolls an
            // over-long message back and forth over time.
            graphics.m_280056_(font, message.getString(), left, y, color, true);
            graphics.m_280618_();
        } else {
            graphics.m_280056_(font, message.getString(), (left + right - width) / 2, y, color, true);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only reports whether the click hit. Nothing runs and no sound plays, unlike Minecraft,
        // which plays the click sound and calls the widget's click handler.
        return f_93623_ && f_93624_ && button == 0 && m_5953_(mouseX, mouseY);
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    @Override
    public ComponentPath m_264064_(FocusNavigationEvent event) {
        return f_93623_ && f_93624_ && !focused ? ComponentPath.m_264401_(this) : null;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    @Override
    public boolean m_142518_() {
        return f_93624_ && f_93623_;
    }

    @Override
    public NarratableEntry.NarrationPriority m_142684_() {
        return focused ? NarrationPriority.FOCUSED : f_93622_ ? NarrationPriority.HOVERED : NarrationPriority.NONE;
    }

    @Override
    public void m_142291_(NarrationElementOutput output) {
        m_168797_(output);
    }

    @Override
    public ScreenRectangle m_264198_() {
        return new ScreenRectangle(x, y, f_93618_, f_93619_);
    }

    @Override
    public int m_267579_() {
        return tabOrderGroup;
    }

    /** Set tab order group. */
    public void m_267708_(int group) {
        this.tabOrderGroup = group;
    }

    /** Get x. */
    public int m_252754_() {
        return x;
    }

    /** Get y. */
    public int m_252907_() {
        return y;
    }

    /** Set x. */
    public void m_252865_(int x) {
        this.x = x;
    }

    /** Get width. */
    public int m_5711_() {
        return f_93618_;
    }

    /** Get height. */
    public int m_93694_() {
        return f_93619_;
    }

    /** Set width. */
    public void m_93674_(int width) {
        this.f_93618_ = width;
    }

    /** Get message. */
    public Component m_6035_() {
        return message;
    }

    /** Set message. */
    public void m_93666_(Component message) {
        this.message = message;
    }
}
