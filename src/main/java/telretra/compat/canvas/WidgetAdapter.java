/*
 * Adapts a TelretraWidget to vanilla's render, input, focus and narration interfaces, mostly by
 * forwarding each call with arguments converted through Inputs, GuiCanvas or Narrator. The only
 * shared state, pending and offered, carries a focus-navigation move from m_264064_ to the later
 * m_93692_ call, so the widget learns how it was reached. A click clears that move, so focus
 * gained by mouse arrives with no move.
 */
package telretra.compat.canvas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/** Widget adapter for the vanilla `Renderable`, `GuiEventListener` and `NarratableEntry` layer. */
final class WidgetAdapter implements Renderable, GuiEventListener, NarratableEntry {

    /** Host that plays the vanilla button click sound. */
    static final Host HOST =
            () -> Minecraft.m_91087_().m_91106_().m_120367_(
                    SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f)
            );

    private final TelretraWidget widget;
    private final int tabGroup;
    /**
     * Move from the last accepted navigation offer; null after a click, a refused offer, or losing
     * focus with no offer outstanding.
     */
    private @Nullable FocusMove pending;
    /**
     * True from an accepted offer until the next focus gain, so an unfocus call arriving in
     * between keeps pending.
     */
    private boolean offered;

    WidgetAdapter(final TelretraWidget widget, final int tabGroup) {
        this.widget = widget;
        this.tabGroup = tabGroup;
    }

    @Override
    public int m_267579_() {
        // Fixed at construction and reported to vanilla for tab ordering.
        return this.tabGroup;
    }

    TelretraWidget widget() {
        return this.widget;
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        // A hidden widget draws nothing; a new canvas wraps the graphics on every frame.
        if (this.widget.isVisible()) {
            this.widget.render(new GuiCanvas(graphics), mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean m_5953_(final double mouseX, final double mouseY) {
        return this.widget.isMouseOver(mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(final double x, final double y, final int button) {
        // Clearing here makes focus that the click causes reach the widget with a null move.
        this.pending = null;

        return this.widget.mouseClicked(Inputs.mouse(x, y, button));
    }

    @Override
    public boolean m_6348_(final double x, final double y, final int button) {
        return this.widget.mouseReleased(Inputs.mouse(x, y, button));
    }

    @Override
    public boolean m_7979_(
            final double x,
            final double y,
            final int button,
            final double dx,
            final double dy
    ) {
        return this.widget.mouseDragged(Inputs.mouse(x, y, button), dx, dy);
    }

    @Override
    public boolean m_6050_(final double x, final double y, final double scrollY) {
        // Only a vertical amount arrives here, so the horizontal amount is passed as 0.0.
        return this.widget.mouseScrolled(x, y, 0.0, scrollY);
    }

    @Override
    public boolean m_7933_(final int key, final int scancode, final int modifiers) {
        return this.widget.keyPressed(Inputs.key(key, scancode, modifiers));
    }

    @Override
    public @Nullable ComponentPath m_264064_(final FocusNavigationEvent navigationEvent) {
        final FocusMove move = WidgetAdapter.move(navigationEvent);

        // A refused offer resets both fields so an older move cannot reach a later focus gain; an
        // accepted one yields a path to this adapter alone.
        if (!this.widget.offerFocus(move)) {
            this.pending = null;
            this.offered = false;

            return null;
        }

        this.pending = move;
        this.offered = true;

        return ComponentPath.m_264401_(this);
    }

    /**
     * Tab forward maps to NEXT and backward to PREVIOUS, arrows map by direction, and any other
     * event kind falls back to NEXT.
     */
    private static FocusMove move(final FocusNavigationEvent navigationEvent) {
        if (navigationEvent instanceof final FocusNavigationEvent.TabNavigation tab) {
            return tab.f_263782_()
                    ? FocusMove.NEXT
                    : FocusMove.PREVIOUS;
        }

        if (navigationEvent instanceof final FocusNavigationEvent.ArrowNavigation arrow) {
            return switch (arrow.f_263812_()) {
                case LEFT -> FocusMove.LEFT;
                case RIGHT -> FocusMove.RIGHT;
                case UP -> FocusMove.UP;
                case DOWN -> FocusMove.DOWN;
            };
        }

        return FocusMove.NEXT;
    }

    @Override
    public void m_93692_(final boolean focused) {
        // If an offer is outstanding, pending survives this unfocus so the focus gain that follows
        // still sees the move.
        if (!focused && !this.offered) {
            this.pending = null;
        }

        if (focused) {
            this.offered = false;
        }

        // Only a focus gain passes the move; losing focus always passes null. Pending is not
        // cleared here and stays until a click, refused offer or unfocus without offer.
        this.widget.setFocused(focused, focused ? this.pending : null);
    }

    @Override
    public boolean m_93696_() {
        return this.widget.isFocused();
    }

    @Override
    public ScreenRectangle m_264198_() {
        final Bounds bounds = this.widget.bounds();

        // Copies the widget's bounds field for field into vanilla's rectangle.
        return new ScreenRectangle(bounds.x(), bounds.y(), bounds.width(), bounds.height());
    }

    @Override
    public NarratableEntry.NarrationPriority m_142684_() {
        // The switch expression must cover every priority constant, so a new one fails compilation
        // until it is mapped.
        return switch (this.widget.narrationPriority()) {
            case NONE -> NarratableEntry.NarrationPriority.NONE;
            case HOVERED -> NarratableEntry.NarrationPriority.HOVERED;
            case FOCUSED -> NarratableEntry.NarrationPriority.FOCUSED;
        };
    }

    @Override
    public boolean m_142518_() {
        return this.widget.isActive();
    }

    @Override
    public void m_142291_(final NarrationElementOutput output) {
        this.widget.narrate(new Narrator(output));
    }

    /**
     * Maps each Kind to the matching element type; nest wraps the nested output so nested
     * narration goes through the same mapping.
     */
    private record Narrator(NarrationElementOutput output) implements Narration {

        @Override
        public void add(final Kind kind, final Component text) {
            this.output.m_169146_(
                    switch (kind) {
                        case TITLE -> NarratedElementType.TITLE;
                        case POSITION -> NarratedElementType.POSITION;
                        case HINT -> NarratedElementType.HINT;
                        case USAGE -> NarratedElementType.USAGE;
                    },
                    text
            );
        }

        @Override
        public Narration nest() {
            return new Narrator(this.output.m_142047_());
        }
    }

}
