/*
 * Wraps a block document in a non-interactive widget: the constructor builds a SampleBlocks from
 * the document, the standard palette and a font-based word measure, and the widget's size and
 * paint both defer to it, painting in the dark theme at the widget's position.
 */
package telretra.editor.screen;

import net.minecraft.client.gui.Font;

import telretra.compat.canvas.Canvas;
import telretra.compat.text.Texts;
import telretra.editor.blocks.Callee;
import telretra.editor.gui.AbstractTelretraWidget;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.edit.LibraryIndexes;

/// A read-only drawing of one block document, sized to its contents.
public final class BlocksSample extends AbstractTelretraWidget {
    private final SampleBlocks blocks;
    private final Font font;

    public BlocksSample(BlockDocument document, Font font, int maxWidth, String language) {
        // The zero size passed here is not used for layout, because width() and height() are
        // overridden to report the measured blocks.
        super(0, 0, 0, 0);
        this.font = font;
        // The palette's block names come from the standard library indexes in the requested
        // language.
        var palette = Callee.library(EditorScreen.Standard.PALETTE,
                LibraryIndexes.standard(), language);
        // row height: the font's nine-pixel line plus three
        this.blocks = new SampleBlocks(document, EditorScreen::pattern, palette,
                word -> font.m_92852_(Texts.literal(word)), 9 + 3, maxWidth);
    }

    @Override
    public int width() {
        return blocks.width();
    }

    @Override
    public int height() {
        return blocks.height();
    }

    @Override
    protected void renderWidget(final Canvas canvas, final int mouseX, final int mouseY, final float partialTick) {
        // A new Ink is made on each paint so that it draws onto this frame's canvas, while
        // measuring with the same font as the constructor.
        blocks.draw(canvas, new BlocksPanel.Ink() {
            @Override
            public void text(final String text, final int x, final int y, final int argb) {
                canvas.text(font, Texts.literal(text).m_7532_(), x, y, argb, false);
            }

            @Override
            public int width(final String text) {
                return font.m_92852_(Texts.literal(text));
            }
        }, Theme.DARK, x(), y());
    }
}
