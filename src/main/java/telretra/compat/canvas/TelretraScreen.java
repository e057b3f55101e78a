/*
 * Base screen that wraps each Telretra widget in a WidgetAdapter for the platform's child list. It
 * keeps a widget-to-adapter map, so remove and the focus methods can find the adapter again. Each
 * input override turns raw values into Telretra input and offers it to a subclass hook first,
 * falling back to the superclass only when the hook returns false. Rendering sets the current
 * GuiGraphics as the frame and calls draw with a fresh GuiCanvas.
 */
package telretra.compat.canvas;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * A screen built on {@link TelretraWidget}s, each added to the platform's child list through
 * an adapter.
 */
public abstract class TelretraScreen extends Screen {
    /**
     * Identity-keyed, so two widgets that are equal but distinct each keep their own adapter.
     */
    private final IdentityHashMap<TelretraWidget, WidgetAdapter> adapters = new IdentityHashMap<>();
    /**
     * Set only while a render call runs and restored afterwards; it is null outside one, and then
     * draw does nothing.
     */
    private @Nullable GuiGraphics frame;
    /**
     * The last press position and button, valid only while pressing is true during a click
     * dispatch; clickWidgets replays them.
     */
    private double pressX;
    private double pressY;
    private int pressButton;
    private boolean pressing;
    /**
     * Set by ignoreKey and cleared at the start of every key event.
     */
    private boolean ignored;

    protected TelretraScreen(Component title) {
        super(title);
    }

    protected final void narrate(Component text) {
        f_96541_.m_240477_().m_263195_(text);
    }

    protected final <T extends TelretraWidget> T add(T widget) {
        return add(widget, 0);
    }

    /**
     * Add in a tab group.
     */
    protected final <T extends TelretraWidget> T add(T widget, int tabGroup) {
        WidgetAdapter adapter = new WidgetAdapter(widget, tabGroup);
        // Every widget gets the same shared host from WidgetAdapter before it joins the child
        // list.
        widget.attach(WidgetAdapter.HOST);
        adapters.put(widget, adapter);
        this.m_142416_(adapter);
        return widget;
    }

    /**
     * A widget the screen reacts to but does not draw in its own render pass.
     */
    protected final <T extends TelretraWidget> T addInputOnly(T widget) {
        WidgetAdapter adapter = new WidgetAdapter(widget, 0);
        widget.attach(WidgetAdapter.HOST);
        adapters.put(widget, adapter);
        this.m_7787_(adapter);
        return widget;
    }

    /** Remove a widget from the screen's child list. */
    protected final void remove(TelretraWidget widget) {
        WidgetAdapter adapter = adapters.remove(widget);
        // A widget that was never added is ignored; otherwise its adapter leaves both the map and
        // the child list.
        if (adapter != null) this.m_169411_(adapter);
    }

    protected final TextField add(TextField field, int tabGroup) {
        // The field's EditBox joins the child list directly with no adapter, so widgets() never
        // lists it and the widget-based focus methods cannot reach it.
        EditBox box = field.box();
        box.m_267708_(tabGroup);
        this.m_142416_(box);
        return field;
    }

    protected final void focus(@Nullable TextField field) {
        this.m_7522_(field == null ? null : field.box());
    }

    /**
     * The screen's widgets as Telretra sees them, in child-list order.
     */
    public final List<TelretraWidget> widgets() {
        List<TelretraWidget> widgets = new ArrayList<>();
        // Children that are not adapters, such as text field boxes, are skipped; a new list is
        // built on each call.
        for (GuiEventListener child : this.m_6702_()) {
            if (child instanceof WidgetAdapter adapter) widgets.add(adapter.widget());
        }
        return widgets;
    }

    protected final void closeScreen() { this.m_7379_(); }

    protected final void rebuild() { this.m_232761_(); }

    protected final void setInitialFocus(TelretraWidget widget) {
        // Both focus setters ignore widgets that were never added or have been removed.
        WidgetAdapter adapter = adapters.get(widget);
        if (adapter != null) this.m_264313_(adapter);
    }

    protected final void focus(TelretraWidget widget) {
        WidgetAdapter adapter = adapters.get(widget);
        if (adapter != null) this.m_7522_(adapter);
    }

    @Override
    protected void m_169413_() {
        // Dropping every adapter here means later remove and focus lookups find none of the
        // widgets added before.
        super.m_169413_();
        this.adapters.clear();
    }

    /**
     * The default runs the superclass render with the current frame; a subclass that overrides
     * draw can call super.draw to keep it.
     */
    protected void draw(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        GuiGraphics graphics = frame;
        if (graphics != null) super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    protected void setInitialFocus() {}

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Saving and restoring the previous frame lets render calls nest, and the finally block
        // stops frame from holding a stale graphics after an exception.
        GuiGraphics outer = frame;
        this.frame = graphics;
        try {
            this.m_280273_(graphics);
            draw(new GuiCanvas(graphics), mouseX, mouseY, partialTick);
        } finally {
            this.frame = outer;
        }
    }

    /**
     * Whatever this returns is what both keyPressed and the default handler see.
     */
    protected KeyInput readKey(KeyInput pressed) { return pressed; }

    protected boolean keyPressed(KeyInput input) { return false; }

    /**
     * Mark the key being handled as ignored, so the screen's default key handling skips it.
     */
    protected final boolean ignoreKey() { this.ignored = true; return false; }

    protected boolean charTyped(int codePoint, int modifiers) { return false; }

    protected boolean mouseClicked(MouseInput input) { return false; }

    protected final boolean clickWidgets() {
        // Outside a mouse-click dispatch, pressing is false and this returns false without
        // touching the children.
        return this.pressing && super.m_6375_(pressX, pressY, pressButton);
    }

    protected boolean mouseReleased(MouseInput input) { return false; }

    protected boolean mouseDragged(MouseInput input, double dragX, double dragY) { return false; }

    protected boolean mouseWheel(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    @Override
    public boolean m_7933_(int key, int scancode, int modifiers) {
        KeyInput input = readKey(Inputs.key(key, scancode, modifiers));
        // Cleared after readKey, so only an ignoreKey call made during keyPressed counts.
        this.ignored = false;
        return keyPressed(input)
            || !ignored && super.m_7933_(input.key(), input.scancode(), input.modifiers());
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return charTyped(codePoint, modifiers) || super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        this.pressX = mouseX;
        this.pressY = mouseY;
        this.pressButton = button;
        this.pressing = true;
        try {
            // The subclass hook runs first, and the superclass only if the hook declines; finally
            // clears pressing even on an exception.
            return mouseClicked(Inputs.mouse(mouseX, mouseY, button)) || super.m_6375_(mouseX, mouseY, button);
        } finally {
            this.pressing = false;
        }
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return mouseReleased(Inputs.mouse(mouseX, mouseY, button)) || super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return mouseDragged(Inputs.mouse(mouseX, mouseY, button), dragX, dragY)
            || super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        // The single wheel amount becomes vertical scroll with horizontal fixed at 0; an amount of
        // -1.0 reaches mouseWheel as (0.0, -1.0).
        return mouseWheel(mouseX, mouseY, 0.0, amount) || super.m_6050_(mouseX, mouseY, amount);
    }
}
