/*
 * An immutable skill tree node: the tree it belongs to, what it costs, the nodes that must come
 * first and what it unlocks. The constructor copies the prerequisites and rejects a negative cost
 * or a node listing itself. Unlocks sorts each of its lists, so two sets of unlocks with the same
 * entries compare equal whatever order they were given in.
 */
package telretra.content.model;

import java.util.List;
import java.util.Locale;

import telretra.content.ContentId;
import telretra.i18n.MessageKey;

/** A single node of a skill tree. */
public record SkillTreeNode(
        int schemaVersion,
        ContentId id,
        Tree tree,
        MessageKey title,
        int cost,
        List<ContentId> prerequisites,
        Unlocks unlocks) {

    public static final int CURRENT_SCHEMA_VERSION = 1;

    public SkillTreeNode {
        prerequisites = List.copyOf(prerequisites);
        if (cost < 0) {
            throw new IllegalArgumentException("Cost must not be negative");
        }
        // Only a node naming itself directly is rejected here; longer cycles through other nodes
        // are not checked.
        if (prerequisites.contains(id)) {
            throw new IllegalArgumentException("Node " + id + " cannot require itself");
        }
    }

    public enum Tree {
        LANGUAGE,
        ALGORITHMIC,
        ENGINEERING;

        public String jsonName() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Tree fromJson(String name) {
            return valueOf(name.toUpperCase(Locale.ROOT));
        }
    }

    public record Unlocks(
            List<String> features,
            List<String> headers,
            List<String> functions,
            List<ContentId> codex,
            List<ContentId> recipes) {

        /**
         * Shared empty value for nodes that unlock nothing.
         */
        public static final Unlocks NONE = new Unlocks(List.of(), List.of(), List.of(), List.of(), List.of());

        /**
         * The input order is lost and the lists returned by toList are unmodifiable, so later
         * edits to the caller's lists never reach this record.
         */
        public Unlocks {
            features = features.stream().sorted().toList();
            headers = headers.stream().sorted().toList();
            functions = functions.stream().sorted().toList();
            codex = codex.stream().sorted().toList();
            recipes = recipes.stream().sorted().toList();
        }
    }
}
