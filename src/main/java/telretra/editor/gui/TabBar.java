/*
 * Keeps one selected tab index and reports each change through the callback, with clicks, shortcut
 * keys and focus moves all reaching setSelected through select or focusTab. Keyboard focus is
 * tracked separately in inner, which is NONE whenever the bar is unfocused; offerFocus chooses a
 * target into pending and setFocused then commits it. Hover flags are recomputed for every tab on
 * each render and reused by narration, so narration reflects the last drawn frame. A disabled tab
 * can hold focus but is never made the selection.
 */
package telretra.editor.gui;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Bounds;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.FocusMove;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.MouseInput;
import telretra.compat.canvas.Narration;
import telretra.compat.canvas.TelretraWidget;
import telretra.compat.text.Texts;

/// A horizontal bar of tabs: clickable, keyboard-navigable
/// (`Ctrl`+`1`–`0` jumps by position, `Ctrl`+`Tab` / `Ctrl`+`Shift`+`Tab` cycles) and narrated as a
/// `tab_navigation`.
public final class TabBar extends AbstractTelretraWidget {
    /**
     * Height used by the public constructor; row() takes its own.
     */
    public static final int HEIGHT = 24;

    /**
     * arrange caps the row at this width less both margins, so wide screens get 400 - 28 = 372
     * pixels of tabs.
     */
    private static final int MAX_WIDTH = 400;
    private static final int MARGIN = 14;
    /**
     * Shared "no tab" value for selected, inner and pending, and the miss result of the lookups.
     */
    private static final int NONE = -1;
    private static final int DISABLED_COLOUR = 0xFFA0A0A0;
    private static final int WHITE = 0xFFFFFFFF;

    private static final ResourceLocation HEADER_SEPARATOR = new ResourceLocation("textures/gui/header_separator.png");
    private static final ResourceLocation MENU_BACKGROUND = new ResourceLocation("textures/gui/menu_background.png");
    private static final ResourceLocation TAB_SELECTED = new ResourceLocation("widget/tab_selected");
    private static final ResourceLocation TAB = new ResourceLocation("widget/tab");
    private static final ResourceLocation TAB_SELECTED_HIGHLIGHTED = new ResourceLocation("widget/tab_selected_highlighted");
    private static final ResourceLocation TAB_HIGHLIGHTED = new ResourceLocation("widget/tab_highlighted");

    /**
     * Fixed at construction, so the per-tab arrays sized from it stay in step with the tab count.
     */
    private final List<Component> titles;
    private final IntConsumer onSelected;
    private final boolean[] enabled;
    /**
     * Written only by renderWidget, once per tab per frame.
     */
    private final boolean[] hovered;
    /**
     * Only the public constructor sets this, so bars built by row() draw no separators.
     */
    private final boolean separated;

    /**
     * Starts unselected, so nothing is drawn selected, and Ctrl+Tab does nothing, until a first
     * select or click.
     */
    private int selected = NONE;
    /// The tab that has keyboard focus, or {@link #NONE} while the bar is not focused.
    private int inner = NONE;
    /// The tab a focus move is offering focus to, held until {@link #setFocused} confirms it.
    private int pending = NONE;
    private int screenWidth;
    /**
     * Set by arrange for the public constructor and directly by row().
     */
    private int tabWidth;

    /// A bar centred across a screen `width` wide, with separators drawn either side.
    public TabBar(List<Component> titles, int width, IntConsumer onSelected) {
        // The bar has zero position and width until arrange runs.
        this(titles, onSelected, HEIGHT, true);
        arrange(width);
    }

    private TabBar(List<Component> titles, IntConsumer onSelected, int height, boolean separated) {
        super(0, 0, 0, height);
        // Copying freezes the tab count for the life of the bar.
        this.titles = List.copyOf(titles);
        this.onSelected = onSelected;
        this.separated = separated;
        this.enabled = new boolean[this.titles.size()];
        this.hovered = new boolean[this.titles.size()];
        // Every tab starts enabled.
        Arrays.fill(this.enabled, true);
    }

    /// A row of equal-width tabs given their placement.
    public static TabBar row(List<Component> titles, int x, int y, int tabWidth, int height, IntConsumer onSelected) {
        // The row sits exactly where asked with no centring; its width is tabWidth times the tab
        // count.
        TabBar bar = new TabBar(titles, onSelected, height, false);
        bar.tabWidth = tabWidth;
        bar.setPosition(x, y);
        bar.setSize(tabWidth * bar.titles.size(), height);
        return bar;
    }

    public int count() {
        return this.titles.size();
    }

    public int selected() {
        return this.selected;
    }

    /// Lays the tabs out for a screen `width` wide, centring the row.
    public void arrange(int width) {
        this.screenWidth = width;
        // Needs at least one title, since the count is a divisor. Example: width 320 gives 292;
        // three tabs get 97 rounded to 98 each, and the left edge is 14.
        int tabsWidth = Math.min(MAX_WIDTH, width) - 2 * MARGIN;
        // Tab widths and the row's left edge are rounded up to even numbers.
        this.tabWidth = roundUpToEven(tabsWidth / this.titles.size());
        setPosition(roundUpToEven((width - tabsWidth) / 2), 0);
        setSize(this.tabWidth * this.titles.size(), height());
    }

    private static int roundUpToEven(int value) {
        // Negating, floor-dividing and negating again rounds the half up: 97 gives -49 then 98,
        // while 96 stays 96.
        return 2 * -Math.floorDiv(-value, 2);
    }

    /// Moves the selection to {@code index}, firing {@code onSelected} if it changed.
    /// While the bar has keyboard focus, the focus moves to that tab as well.
    public void select(int index, boolean sound) {
        // The index must be within range. When focused, focus moves there and selection follows
        // only if the tab is enabled; otherwise a disabled index is ignored.
        if (this.inner != NONE) {
            focusTab(index);
        } else if (this.enabled[index]) {
            setSelected(index, sound);
        }
    }

    /// Enables or disables a tab. A disabled tab is greyed and never selected.
    public void setTabEnabled(int index, boolean enabled) {
        // Out-of-range indices are ignored, and disabling the selected tab leaves it selected.
        if (index >= 0 && index < this.enabled.length) {
            this.enabled[index] = enabled;
        }
    }

    private void setSelected(int index, boolean sound) {
        // Re-selecting the current tab plays no sound and does not call the callback.
        if (this.selected == index) {
            return;
        }
        this.selected = index;
        if (sound) {
            // The click sounds before the callback runs.
            this.host().playClick();
        }
        this.onSelected.accept(index);
    }

    private void focusTab(int index) {
        // Focus lands even on a disabled tab; only an enabled one is also selected, always with
        // sound.
        this.inner = index;
        if (this.enabled[index]) {
            setSelected(index, true);
        }
    }

    private int tabX(int index) {
        // Tabs sit edge to edge, so tabX(count) is the row's right end.
        return this.x() + index * this.tabWidth;
    }

    @Override
    protected void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        if (this.separated) {
            // Separators occupy the bar's bottom two pixels, one left of the first tab and one
            // starting at the row's right end.
            int separatorY = this.y() + height() - 2;
            canvas.texture(HEADER_SEPARATOR, 0, separatorY, 0.0F, 0.0F, tabX(0), 2, 32, 2);
            canvas.texture(HEADER_SEPARATOR, tabX(this.titles.size()), separatorY, 0.0F, 0.0F, this.screenWidth, 2, 32, 2);
        }
        for (int i = 0; i < this.titles.size(); i++) {
            // A tab counts as hovered only if both the canvas's containment test and the tab's own
            // bounds hold the pointer.
            this.hovered[i] = canvas.contains(mouseX, mouseY)
                    && new Bounds(tabX(i), this.y(), this.tabWidth, height()).contains(mouseX, mouseY);
            renderTab(canvas, i);
        }
    }

    private void renderTab(Canvas canvas, int index) {
        int left = tabX(index);
        boolean isSelected = index == this.selected;
        // Keyboard focus highlights like hovering, including on a disabled tab.
        boolean highlighted = this.hovered[index] || index == this.inner;
        canvas.sprite(
                isSelected ? (highlighted ? TAB_SELECTED_HIGHLIGHTED : TAB_SELECTED) : (highlighted ? TAB_HIGHLIGHTED : TAB),
                left, this.y(), this.tabWidth, height());
        Component title = title(index);
        if (isSelected) {
            // Fill the selected tab's body and underline its title.
            canvas.texture(MENU_BACKGROUND, left + 2, this.y() + 2, 0.0F, 0.0F, this.tabWidth - 4, height() - 2, 32, 32);
            Font font = canvas.font();
            // Capped to the inner width; a 60-pixel title in a 98-pixel tab gets a 60-pixel
            // underline starting 19 pixels in.
            int underline = Math.min(font.m_92852_(title), this.tabWidth - 4);
            int underlineLeft = left + (this.tabWidth - underline) / 2;
            int underlineTop = this.y() + height() - 2;
            canvas.fill(underlineLeft, underlineTop, underlineLeft + underline, underlineTop + 1,
                    this.enabled[index] ? WHITE : DISABLED_COLOUR);
        }
        // Unselected titles sit 3 pixels lower.
        canvas.scrollingText(title, left + 1, left + this.tabWidth - 1,
                this.y() + (isSelected ? 0 : 3), this.y() + height());
        if (this.hovered[index]) {
            canvas.cursor(this.enabled[index] ? Canvas.Cursor.HAND : Canvas.Cursor.NOT_ALLOWED);
        }
    }

    private Component title(int index) {
        Component title = this.titles.get(index);
        // A disabled title is shown as a grey restyled copy; the stored title is unchanged.
        return this.enabled[index] ? title : ComponentUtils.m_130750_(title.m_6881_(), Style.f_131099_.m_178520_(DISABLED_COLOUR));
    }

    @Override
    public boolean mouseClicked(MouseInput input) {
        // Disabled tabs and empty space miss, returning false so the click passes on.
        int index = enabledTabAt(input.x(), input.y());
        if (index == NONE || !input.isLeft()) {
            return false;
        }
        // A click gives the tab keyboard focus as well as selecting it.
        focusTab(index);
        return true;
    }

    private int enabledTabAt(double mouseX, double mouseY) {
        for (int i = 0; i < this.titles.size(); i++) {
            if (this.enabled[i] && new Bounds(tabX(i), this.y(), this.tabWidth, height()).contains(mouseX, mouseY)) {
                return i;
            }
        }
        return NONE;
    }

    @Override
    public boolean keyPressed(KeyInput input) {
        // Only keys with the shortcut modifier are handled.
        if (!input.hasShortcutDown()) {
            return false;
        }
        // Allowing one attempt per tab bounds the disabled-tab skipping to a single pass.
        int index = nextTabIndex(this.selected, input, this.titles.size());
        if (index == NONE) {
            return false;
        }
        // Digit results run 0 to 9 and are clamped to the last tab, so with three tabs Ctrl+5
        // picks the third.
        select(Math.max(0, Math.min(index, this.titles.size() - 1)), true);
        return true;
    }

    private int nextTabIndex(int current, KeyInput input, int attempts) {
        int digit = input.digit();
        if (digit != -1) {
            // Ctrl+1 is the first tab, and Ctrl+0 the tenth.
            return Math.floorMod(digit - 1, 10);
        }
        // Cycling starts from the selected tab, not the focused one, and needs a selection to
        // exist.
        if (input.isCycleFocus() && current != NONE && attempts > 0) {
            int next = Math.floorMod(input.hasShiftDown() ? current - 1 : current + 1, this.titles.size());
            // Skip disabled tabs, giving up after one pass round the row.
            return this.enabled[next] ? next : nextTabIndex(next, input, attempts - 1);
        }
        return NONE;
    }

    @Override
    public boolean isFocused() {
        return this.inner != NONE;
    }

    @Override
    public boolean offerFocus(FocusMove move) {
        if (!isActive()) {
            return false;
        }
        int target = NONE;
        // With nothing selected the target stays NONE, so the bar declines focus.
        if (this.inner == NONE) {
            // Entering the bar focuses the selected tab.
            target = this.selected;
        } else if (move == FocusMove.LEFT || move == FocusMove.RIGHT) {
            // Steps to the nearest enabled tab without wrapping; at either end, or for any other
            // move, the target stays NONE and focus leaves the bar.
            int step = move == FocusMove.LEFT ? -1 : 1;
            for (int i = this.inner + step; i >= 0 && i < this.titles.size(); i += step) {
                if (this.enabled[i]) {
                    target = i;
                    break;
                }
            }
        }
        // Every offer overwrites pending, including with NONE.
        this.pending = target;
        return target != NONE;
    }

    @Override
    public void setFocused(boolean focused, @Nullable FocusMove via) {
        // Focus is taken only when a move is given and a target was offered; anything else clears
        // keyboard focus.
        if (focused && via != null && this.pending != NONE) {
            focusTab(this.pending);
        } else {
            this.inner = NONE;
        }
    }

    @Override
    public TelretraWidget.Priority narrationPriority() {
        // Keeps the greatest per-tab priority in the enum's declaration order.
        TelretraWidget.Priority best = TelretraWidget.Priority.NONE;
        for (int i = 0; i < this.titles.size(); i++) {
            TelretraWidget.Priority priority = i == this.inner ? TelretraWidget.Priority.FOCUSED
                    : (this.hovered[i] ? TelretraWidget.Priority.HOVERED : TelretraWidget.Priority.NONE);
            if (priority.compareTo(best) > 0) {
                best = priority;
            }
        }
        return best;
    }

    @Override
    protected void narrateWidget(Narration out) {
        // Describe the tab the pointer rests on, or the selected one when it rests nowhere.
        int shown = NONE;
        // The first hovered tab wins.
        for (int i = 0; i < this.titles.size() && shown == NONE; i++) {
            if (this.hovered[i]) {
                shown = i;
            }
        }
        if (shown == NONE) {
            shown = this.selected;
        }
        if (shown != NONE) {
            // The position is one-based and omitted for a single tab.
            if (this.titles.size() > 1) {
                out.nest().add(Narration.Kind.POSITION,
                        Texts.translatable("narrator.position.tab", shown + 1, this.titles.size()));
            }
            out.add(Narration.Kind.TITLE, Texts.translatable("gui.narrate.tab", this.titles.get(shown)));
            out.add(Narration.Kind.HINT, Texts.empty());
        }
        if (isFocused()) {
            // Usage help is given only while the bar has keyboard focus.
            out.add(Narration.Kind.USAGE, Texts.translatable("narration.tab_navigation.usage"));
        }
    }
}
