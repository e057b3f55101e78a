/*
 * Builds a blocks view of a document, zooms its layout out until the content fits the given width,
 * and records the resulting size. Draw then renders that view through the shared blocks painter,
 * clipped to the recorded width and height.
 */
package telretra.editor.screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import telretra.compat.canvas.Canvas;
import telretra.editor.blocks.BlockLayout;
import telretra.editor.blocks.Callee;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.profile.LanguageProfile;

/** A small block rendering of a document, zoomed out (down to 50%) to fit a width. */
final class SampleBlocks {
    private final BlocksView view;
    /**
     * Reused by every draw call as the painter's working list.
     */
    private final List<BlockLayout.Placed> scratch = new ArrayList<>();
    private final int width;
    private final int height;

    SampleBlocks(BlockDocument document, Function<String, Optional<String>> catalog,
            Function<String, Optional<Callee>> callees,
            ToIntFunction<String> textWidth, int lineHeight, int maxWidth) {
        this.view = new BlocksView(EditorScreen.Standard.PALETTE, LanguageProfile.everything(), document,
                catalog, callees,
                Collections::emptyList, Collections::emptyList, textWidth, lineHeight);
        BlockLayout layout = view.layout();
        // Stops once the scaled width fits or the zoom reaches 50, so very wide content may still
        // overflow.
        while (layout.zoom() > 50 && layout.contentWidth() * layout.zoom() / 100 > maxWidth) {
            layout.zoomBy(-1);
        }
        // The full maximum width is kept, not the scaled content width.
        this.width = maxWidth;
        // Rounds up, so content height 301 at zoom 50 gives (15050 + 99) / 100 = 151. The result
        // is never below 1.
        this.height = Math.max(1, (layout.contentHeight() * layout.zoom() + 99) / 100);
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    BlocksView view() {
        return view;
    }

    void draw(Canvas canvas, BlocksPanel.Ink ink, Theme theme, int x, int y) {
        BlocksPanel.drawBlocks(canvas, ink, theme, view, action -> "", scratch, x, y, x + width,
                y + height, false);
    }
}
