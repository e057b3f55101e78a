package telretra.lang.edit;

/**
 * The format an accepted completion's inserted text is interpreted in — a front-end mirror of the LSP
 * {@code InsertTextFormat}.
 *
 * <p>{@link #SNIPPET} inserts a <em>snippet</em> with placeholder syntax, so a client inserts it as a
 * fill-in snippet. {@link #PLAIN_TEXT} inserts the text literally.
 */
public enum InsertTextFormat {
    /** The inserted text is literal. */
    PLAIN_TEXT,
    /** The inserted text is a snippet: {@code $0} marks the cursor-rest slot, {@code $1..$n} the tab-stop fill-in slots. */
    SNIPPET
}
