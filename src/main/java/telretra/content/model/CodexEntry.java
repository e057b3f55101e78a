package telretra.content.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.i18n.MessageKey;

/**
 * A codex page: a Markdown body and its four sections.
 *
 * @param body the key of the Markdown text
 * @param exampleFile the example program, relative to the content root, or none
 * @param relatedNodes skill nodes the entry belongs with
 * @param expectedOutput the file holding the example's console output, or none
 */
public record CodexEntry(int schemaVersion, ContentId id, MessageKey title, MessageKey body, Sections sections,
        @Nullable String exampleFile, List<ContentId> relatedNodes, @Nullable String expectedOutput) {

    public static final int CURRENT_SCHEMA_VERSION = 1;

    public CodexEntry {
        relatedNodes = List.copyOf(relatedNodes);
    }

    /** The keys of the section titles of an entry. */
    public record Sections(MessageKey idea, MessageKey example, MessageKey pitfalls, MessageKey realWorld) {
    }
}
