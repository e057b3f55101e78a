/*
 * Lists each kind of content together with the directory its files live in and the schema file
 * that validates them. Each kind's schema identifier and classpath resource path are built by
 * prefixing that file name with a fixed base.
 */
package telretra.content.schema;

import java.util.List;

public enum ContentKind {
    PACK("", "pack.schema.json"),
    MISSION("missions", "mission.schema.json"),
    ARENA("arenas", "arena.schema.json"),
    LANGUAGE_PROFILE("profiles", "profile.schema.json"),
    SKILL_TREE_NODE("skill_tree", "skill_tree_node.schema.json"),
    CODEX_ENTRY("codex", "codex_entry.schema.json"),
    DIALOGUE("dialogue", "dialogue.schema.json"),
    AUTOMATON("automata", "automaton.schema.json"),
    TARGET("targets", "target.schema.json"),
    QUEST("quests", "quest.schema.json"),
    SNIPPET("snippets", "snippet.schema.json");

    public static final String SCHEMA_ID_BASE = "https://schemas.example/schema/content/v1/";
    public static final String SCHEMA_RESOURCE_BASE = "telretra/content/schema/";
    /**
     * Callers of directoryKinds see kinds in this order. A new kind with its own directory must be
     * added here as well, because the list is written out by hand and not derived from values().
     */
    private static final List<ContentKind> DIRECTORY_KINDS = List.of(
            MISSION, ARENA, LANGUAGE_PROFILE, SKILL_TREE_NODE, CODEX_ENTRY,
            DIALOGUE, AUTOMATON, TARGET, QUEST, SNIPPET);

    private final String directory;
    private final String schemaFile;

    ContentKind(String directory, String schemaFile) {
        this.directory = directory;
        this.schemaFile = schemaFile;
    }

    /** Every kind except PACK, which has no directory of its own. */
    public static List<ContentKind> directoryKinds() {
        return DIRECTORY_KINDS;
    }

    public String directory() {
        return directory;
    }

    public String schemaFile() {
        return schemaFile;
    }

    public String schemaId() {
        // Example: MISSION yields the base followed by mission.schema.json. ContentSchemas
        // registers each source and looks up each schema under this key.
        return SCHEMA_ID_BASE + schemaFile;
    }

    public String schemaResource() {
        return SCHEMA_RESOURCE_BASE + schemaFile;
    }
}
