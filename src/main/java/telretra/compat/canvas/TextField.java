package telretra.compat.canvas;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Wraps an EditBox behind a smaller API; the box stays hidden until setVisible(true).
 */
public final class TextField {

    private final EditBox box;

    /** Creates a single-line field, initially hidden.
        @param font the font used to render the field
        @param x the field's left edge
        @param y the field's top edge
        @param width the field's width
        @param height the field's height
        @param narration the field label
        @param maxLength the maximum character count
        @param onChange the callback for content changes */
    public TextField(
            final Font font,
            final int x,
            final int y,
            final int width,
            final int height,
            final Component narration,
            final int maxLength,
            final Consumer<String> onChange
    ) {
        this.box = new EditBox(font, x, y, width, height, narration);
        // The length limit and change callback are set once here and are never changed later.
        this.box.m_94199_(maxLength);
        this.box.m_94151_(onChange);
        this.box.m_94194_(false);
    }

    /**
     * Package-private, so only this package reaches the underlying EditBox.
     */
    EditBox box() {
        return this.box;
    }

    public String getValue() {
        return this.box.m_94155_();
    }

    /** Replaces the field's content. */
    public void setValue(final String value) {
        this.box.m_94144_(value);
    }

    public void setNarration(final Component narration) {
        this.box.m_93666_(narration);
    }

    /**
     * Only x and width change; y and height keep the values given at construction.
     */
    public void setHorizontal(final int x, final int width) {
        this.box.m_252865_(x);
        this.box.m_93674_(width);
    }

    public void setVisible(final boolean visible) {
        this.box.m_94194_(visible);
    }
}
