// Stand-in for Minecraft's client: a screen, its widgets, focus and input.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenDirection;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector2ic;

/**
 * A screen. Opening it sizes it and runs {@link #m_7856_()}; its children take mouse input where the
 * pointer is and key and character input when focused; Escape closes it; Tab and the arrows move
 * focus. Drawing draws its renderables, then the tooltip a widget asked for.
 */
public abstract class Screen implements Renderable, GuiEventListener {
    private record Tooltip(List<FormattedCharSequence> lines, ClientTooltipPositioner positioner) {
    }

    protected final Component f_96539_;
    public int f_96543_;
    public int f_96544_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private Tooltip tooltip;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Get title. */
    public Component m_96636_() {
        return f_96539_;
    }

    /** Opened (or resized) by the client: sizes the screen and builds its widgets. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    /** Init. */
    protected void m_7856_() {
    }

    /** Rebuild widgets. */
    protected void m_232761_() {
        m_169413_();
        clearFocus();
        m_7856_();
    }

    /** Tick. */
    public void m_86600_() {
    }

    /** Removed: the client opened another screen or none. */
    public void m_7861_() {
    }

    /** On close. */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** Is pause screen. */
    public boolean m_7043_() {
        return true;
    }

    /** Should close on esc. */
    public boolean m_6913_() {
        return true;
    }

    /** Add renderable widget. */
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        return m_7787_(widget);
    }

    /** Add widget. */
    protected <T extends GuiEventListener & NarratableEntry> T m_7787_(T widget) {
        children.add(widget);
        return widget;
    }

    /** Remove widget. */
    protected void m_169411_(GuiEventListener widget) {
        if (widget instanceof Renderable renderable) renderables.remove(renderable);
        children.remove(widget);
    }

    /** Clear widgets. */
    protected void m_169413_() {
        renderables.clear();
        children.clear();
    }

    /** Children. */
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    /** Set focused. */
    public void m_7522_(GuiEventListener child) {
        if (focused != null) focused.m_93692_(false);
        if (child != null) child.m_93692_(true);
        focused = child;
    }

    @Override
    public void m_93692_(boolean focused) {
    }

    @Override
    public boolean m_93696_() {
        return focused != null;
    }

    /** Set initial focus. */
    protected void m_264313_(GuiEventListener child) {
        ComponentPath path = child.m_264064_(new FocusNavigationEvent.InitialFocus());
        if (path != null) changeFocus(path);
    }

    private void clearFocus() {
        m_7522_(null);
    }

    private void changeFocus(ComponentPath path) {
        clearFocus();
        path.applyFocus(true);
        focused = path.component();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** Render background. */
    public void m_280273_(GuiGraphics graphics) {
    }

    /** Draws the screen, then the tooltip asked for while drawing it, as the client does each frame. */
    public void m_280264_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_88315_(graphics, mouseX, mouseY, partialTick);
        Tooltip shown = tooltip;
        tooltip = null;
        if (shown == null || shown.lines().isEmpty()) return;
        int width = 0;
        for (FormattedCharSequence line : shown.lines()) width = Math.max(width, f_96547_.m_92724_(line));
        int height = shown.lines().size() == 1 ? 8 : 10 * shown.lines().size() - 2;
        Vector2ic at = shown.positioner().m_262814_(f_96543_, f_96544_, mouseX, mouseY, width, height);
        // Only the lines are drawn here; the game also draws the tooltip's dark background and
        // border.
        for (int i = 0; i < shown.lines().size(); i++) {
            graphics.m_280649_(f_96547_, shown.lines().get(i), at.x(), at.y() + 10 * i, 0xFFFFFF, true);
        }
    }

    /** Set tooltip for next render pass: the first one asked for is kept unless another replaces it. */
    public void m_262861_(List<FormattedCharSequence> lines, ClientTooltipPositioner positioner, boolean replace) {
        if (tooltip == null || replace) tooltip = new Tooltip(lines, positioner);
    }

    /** Get tooltip from item: its name. */
    public static List<Component> m_280152_(Minecraft minecraft, ItemStack stack) {
        // Only the item's name is given, where the game asks the stack for its full tooltip lines,
        // such as enchantments and modifiers.
        return List.of(stack.m_41786_());
    }

    /** Has shift down. */
    public static boolean m_96638_() {
        return held(340) || held(344);
    }

    /** Has control down: the command key on macOS. */
    public static boolean m_96637_() {
        return Minecraft.f_91002_ ? held(343) || held(347) : held(341) || held(345);
    }

    /** Has alt down. */
    public static boolean m_96639_() {
        return held(342) || held(346);
    }

    private static boolean held(int key) {
        return Minecraft.m_91087_().f_91068_.isDown(key);
    }

    private Optional<GuiEventListener> childAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children) {
            if (child.m_5953_(mouseX, mouseY)) return Optional.of(child);
        }
        return Optional.empty();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.m_6348_(mouseX, mouseY, button);
        }
        return childAt(mouseX, mouseY).filter(child -> child.m_6348_(mouseX, mouseY, button)).isPresent();
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        return childAt(mouseX, mouseY).filter(child -> child.m_6050_(mouseX, mouseY, amount)).isPresent();
    }

    @Override
    public boolean m_7933_(int key, int scancode, int modifiers) {
        if (key == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        if (focused != null && focused.m_7933_(key, scancode, modifiers)) return true;
        FocusNavigationEvent event = switch (key) {
            case 263 -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.LEFT);
            case 262 -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.RIGHT);
            case 264 -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.DOWN);
            case 265 -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.UP);
            case 258 -> new FocusNavigationEvent.TabNavigation(!m_96638_());
            default -> null;
        };
        if (event != null) {
            ComponentPath path = nextFocusPath(event);
            if (path == null && event instanceof FocusNavigationEvent.TabNavigation) {
                clearFocus();
                path = nextFocusPath(event);
            }
            if (path != null) changeFocus(path);
        }
        return false;
    }

    @Override
    public boolean m_7920_(int key, int scancode, int modifiers) {
        return focused != null && focused.m_7920_(key, scancode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    /**
     * The focused child's own move first, then the next child in tab order (Tab, Right and Down go
     * forward; Shift+Tab, Left and Up back) that takes focus.
     */
    private ComponentPath nextFocusPath(FocusNavigationEvent event) {
        if (focused != null) {
            ComponentPath path = focused.m_264064_(event);
            if (path != null) return path;
        }
        // The arrows step through tab order here, where the game picks the nearest child on screen
        // in the arrow's direction.
        boolean forward = switch (event) {
            case FocusNavigationEvent.TabNavigation tab -> tab.forward();
            case FocusNavigationEvent.ArrowNavigation arrow ->
                    arrow.direction() == ScreenDirection.RIGHT || arrow.direction() == ScreenDirection.DOWN;
            default -> true;
        };
        List<GuiEventListener> ordered = new ArrayList<>(children);
        ordered.sort(Comparator.comparingInt(GuiEventListener::m_267579_));
        int at = ordered.indexOf(focused);
        int from = at >= 0 ? at + (forward ? 1 : -1) : forward ? 0 : ordered.size() - 1;
        for (int i = from; i >= 0 && i < ordered.size(); i += forward ? 1 : -1) {
            ComponentPath path = ordered.get(i).m_264064_(event);
            if (path != null) return path;
        }
        return null;
    }
}
