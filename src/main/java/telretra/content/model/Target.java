package telretra.content.model;

import telretra.content.ContentId;
import telretra.content.world.BlockPattern;

/**
 * A terrain target, owning its layout.
 */
public record Target(int schemaVersion, ContentId id, Arena.Layout layout) {

    public static final int CURRENT_SCHEMA_VERSION = 1;

    /** The block pattern of this layout. */
    public BlockPattern pattern() {
        // Lets callers get the pattern without reaching through the layout.
        return layout.pattern();
    }
}
