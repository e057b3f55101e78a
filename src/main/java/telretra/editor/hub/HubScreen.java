package telretra.editor.hub;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Bounds;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.TelretraScreen;
import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.editor.gui.TabBar;
import telretra.editor.screen.TelretraStyle;

/**
 * The shared chrome every Hub tab screen adds: a tab bar across the top, the matching panel behind the content, and the
 * open-key to close.
 *
 * <p>Subclasses add the tab bar first, then lay out their content in the area it reserves and mark it with {@link #bodyPanel}.
 */
public abstract class HubScreen extends TelretraScreen {
    /**
     * Shared by every Hub screen for the session until forget() clears it.
     */
    private static @Nullable HubTab last;

    private final HubTab tab;
    private final Hub hub;
    private @Nullable TabBar bar;
    private @Nullable Bounds body;

    protected HubScreen(final Component title, final HubTab tab, final Hub hub) {
        super(title);
        this.tab = tab;
        this.hub = hub;
    }

    /** Adds the tab bar and remembers this tab as the most recently used one. */
    protected final void addTabBar() {
        // Cleared on every layout, so each layout has to call bodyPanel again or no panel is
        // drawn.
        body = null;
        final List<Component> titles = new ArrayList<>();
        for (HubTab shown : hub.tabs()) {
            titles.add(Texts.translatable(shown.titleKey()));
        }
        final TabBar added = add(new TabBar(titles, this.f_96543_, this::onSelected));
        this.bar = added;
        selectOwn(added);
        added.arrange(this.f_96543_);
        remember(this.tab);
    }

    protected final Hub hub() {
        return hub;
    }

    /** Marks the panel drawn behind the content. Adding the tab bar clears it again. */
    protected final void bodyPanel(final int x, final int y, final int w, final int h) {
        this.body = new Bounds(x, y, w, h);
    }

    @Override
    protected void draw(final Canvas canvas, final int mouseX, final int mouseY, final float partialTick) {
        final Bounds panel = this.body;
        if (panel != null) {
            // Drawn before super.draw so the content appears on top of the panel.
            TelretraStyle.panel(canvas, panel.x(), panel.y(), panel.width(), panel.height());
        }
        super.draw(canvas, mouseX, mouseY, partialTick);
    }

    private static void remember(final HubTab shown) {
        last = shown;
    }

    private void selectOwn(final TabBar tabs) {
        final int own = hub.tabs().indexOf(this.tab);
        // A tab missing from this Hub's list leaves the bar with no selection.
        if (own >= 0) {
            tabs.select(own, false);
        }
    }

    private void onSelected(final int selected) {
        final TabBar tabs = this.bar;
        // No bar has been added yet, so selections are ignored.
        if (tabs == null) {
            return;
        }
        // The index matches hub.tabs(), because the titles were built in that order.
        final HubTab chosen = hub.tabs().get(selected);
        if (chosen == this.tab) {
            return;
        }
        hub.open().accept(chosen);
        // The open callback may leave this screen current; if so, the bar is set back to this
        // screen's own tab instead of showing the chosen one.
        if (Objects.equals(Mc.screen(this.f_96541_), this)) {
            selectOwn(tabs);
        }
    }

    @Override
    protected boolean keyPressed(final KeyInput input) {
        // The open-key closes the screen and is consumed here, so no other handler sees it.
        if (hub.openKey().test(input)) {
            super.m_7379_();
            return true;
        }
        // Jump keys for tabs this Hub does not show are ignored. The key is consumed even when it
        // names the current tab.
        final Optional<HubTab> other = hub.tabKey().apply(input).filter(hub.tabs()::contains);
        if (other.isPresent()) {
            if (other.get() != this.tab) {
                hub.open().accept(other.get());
            }
            return true;
        }
        final TabBar tabs = this.bar;
        return tabs != null && tabs.keyPressed(input);
    }

    /** The last tab opened this session, or {@code null} before any. */
    public static @Nullable HubTab last() {
        return last;
    }

    /** Wipes session memory: the last tab and the remembered Quests view. */
    public static void forget() {
        last = null;
        QuestsScreen.forgetView();
    }
}
