package telretra.editor.progress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.common.progression.ProgressSyncData;
import telretra.content.ContentId;
import telretra.content.model.ContentReference;
import telretra.content.model.SkillTreeNode;
import telretra.i18n.MessageKey;

/**
 * The Skill Tree as plain data: which Skills are unlocked, available or locked, what each one
 * unlocks and which Skills it requires.
 *
 * <p>Prerequisites are resolved against every Skill given, so a Skill's depth and prerequisite
 * titles can reach across Trees.
 */
public final class SkillTreeModel {
    /** The screen title. */
    public static final String TITLE_KEY = "ui.telretra.skilltree.title";
    /** The Close button. */
    public static final String CLOSE_KEY = "ui.telretra.skilltree.close";
    /** A Skill button label. */
    public static final String NODE_KEY = "ui.telretra.skilltree.node";
    /** The tooltip line listing a Skill's prerequisites. */
    public static final String PREREQUISITES_KEY = "ui.telretra.skilltree.prerequisites";
    /** The note shown while the story is disabled. */
    public static final String STORY_OFF_KEY = "ui.telretra.skilltree.story_off";

    private static final String PREFIX = "ui.telretra.skilltree.";
    /**
     * narrationKey appends the lower-cased Status name. For example, LOCKED gives
     * "ui.telretra.skilltree.narration.locked".
     */
    private static final String NARRATION = PREFIX + "narration.";
    private static final String TREE = PREFIX + "tree.";
    /**
     * details() appends the kind. For example, a Skill unlocking two headers gets the key
     * "ui.telretra.skilltree.details.headers" with count 2.
     */
    private static final String DETAILS = PREFIX + "details.";

    /**
     * A node's state, which is all that decides its colour and its spoken word.
     */
    public enum Status {
        /** Already unlocked. */
        UNLOCKED,
        /** All prerequisites met; it can be unlocked. */
        AVAILABLE,
        /** A prerequisite is still missing. */
        LOCKED
    }

    /**
     * One piece of what a Skill unlocks, as a catalog key and a count.
     */
    public record Detail(String key, int count) {}

    /**
     * A button label ready to format: the catalog key, the Skill title and the status word.
     */
    public record Label(String key, String title, String statusKey) {}

    /**
     * One Skill as the screen needs it.
     */
    public record Node(
            ContentId id,
            String title,
            Status status,
            int depth,
            List<Detail> details,
            List<ContentId> prerequisites,
            List<String> prerequisiteTitles) {
        /**
         * The catalog key of the spoken status word.
         */
        public String statusKey() {
            return SkillTreeModel.narrationKey(status);
        }

        /**
         * How the button's label is composed; the screen formats it rather than the model
         * localizing a sentence.
         */
        public Label label() {
            return new Label(NODE_KEY, title, statusKey());
        }
    }

    /**
     * Within a column, shallower Skills come first, so requirements are listed before what needs
     * them. The id breaks ties, so the order does not depend on the input order.
     */
    private static final Comparator<Node> BY_DEPTH_THEN_ID =
            Comparator.comparingInt(Node::depth).thenComparing(Node::id);

    private final Map<SkillTreeNode.Tree, List<Node>> columns;
    private final boolean storyEnabled;

    private SkillTreeModel(Map<SkillTreeNode.Tree, List<Node>> columns, boolean storyEnabled) {
        // Only the map is wrapped. The column lists it holds come from Stream.toList() in of() and
        // are unmodifiable too.
        this.columns = Collections.unmodifiableMap(columns);
        this.storyEnabled = storyEnabled;
    }

    /**
     * Builds the Skill Tree model.
     *
     * <p>Prerequisites are resolved against all given Skills, not one Tree.
     *
     * @param nodes    the synchronised Skill Tree
     * @param progress the player's progression state
     * @param render   the catalog lookup for Skill titles
     */
    public static SkillTreeModel of(
            Collection<SkillTreeNode> nodes,
            ProgressSyncData progress,
            Function<MessageKey, String> render) {
        // Every Tree gets a list up front, so columns() never lacks a key. EnumMap iterates in
        // Tree declaration order, and firstBranch and firstLocked depend on that.
        Map<SkillTreeNode.Tree, List<Node>> columns = new EnumMap<>(SkillTreeNode.Tree.class);
        for (SkillTreeNode.Tree tree : SkillTreeNode.Tree.values()) {
            columns.put(tree, new ArrayList<>());
        }
        // With duplicate ids the later node wins this lookup, but both are still listed in their
        // columns.
        Map<ContentId, SkillTreeNode> byId = new HashMap<>();
        for (SkillTreeNode node : nodes) {
            byId.put(node.id(), node);
        }
        // One memo is shared by all nodes, so each depth is computed only once.
        Map<ContentId, Integer> depths = new HashMap<>();
        for (SkillTreeNode node : nodes) {
            Status status = status(node, progress);
            // A locked Skill drops its unlock details and prerequisite titles but keeps its
            // prerequisite ids.
            boolean locked = status == Status.LOCKED;
            columns.computeIfAbsent(node.tree(), t -> new ArrayList<>())
                    .add(new Node(
                            node.id(),
                            render.apply(node.title()),
                            status,
                            depth(node.id(), byId, depths),
                            // A locked Skill hides what it unlocks.
                            locked ? List.of() : details(node.unlocks()),
                            node.prerequisites(),
                            locked
                                    ? List.of()
                                    : node.prerequisites().stream()
                                            .map(id -> title(id, byId, render))
                                            .toList()));
        }
        // Runs after every node has been added, and replaces each mutable list with a sorted,
        // unmodifiable one.
        columns.replaceAll((tree, column) ->
                column.stream().sorted(BY_DEPTH_THEN_ID).toList());
        return new SkillTreeModel(columns, progress.storyEnabled());
    }

    /**
     * Every Tree with its nodes; an empty Tree has an empty list, never a missing key.
     */
    public Map<SkillTreeNode.Tree, List<Node>> columns() {
        return columns;
    }

    /**
     * The Tree to open on: the first one holding a locked Skill, or Language if there is none.
     */
    public SkillTreeNode.Tree firstBranch() {
        // Trees are checked in declaration order, so the first Tree with a locked Skill wins.
        return columns.entrySet().stream()
                .filter(column -> column.getValue().stream().anyMatch(node -> node.status() == Status.LOCKED))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(SkillTreeNode.Tree.LANGUAGE);
    }

    /**
     * The node with {@code id} in {@code tree}, if it exists there.
     */
    public Optional<Node> node(SkillTreeNode.Tree tree, @Nullable ContentId id) {
        // A null id matches nothing, because equals(null) is false.
        return columns.getOrDefault(tree, List.of()).stream()
                .filter(node -> node.id().equals(id))
                .findFirst();
    }

    /**
     * The note to show above the Skills, if the story is disabled.
     */
    public Optional<String> noteKey() {
        return storyEnabled ? Optional.empty() : Optional.of(STORY_OFF_KEY);
    }

    /**
     * The first locked Skill anywhere in the tree.
     */
    public Optional<Node> firstLocked() {
        // This is the first locked Skill in Tree declaration order, then depth and id. So it lies
        // in the Tree that firstBranch picks whenever any Skill is locked.
        return columns.values().stream()
                .flatMap(List::stream)
                .filter(node -> node.status() == Status.LOCKED)
                .findFirst();
    }

    /**
     * The catalog key of the spoken status word.
     */
    public static String narrationKey(Status status) {
        return NARRATION + status.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The catalog key of a branch title.
     */
    public static String treeKey(SkillTreeNode.Tree tree) {
        return TREE + tree.jsonName();
    }

    /**
     * One Skill's depth within the whole tree, guarding against prerequisite cycles anyway.
     */
    private static int depth(
            ContentId id,
            Map<ContentId, SkillTreeNode> byId,
            Map<ContentId, Integer> depths) {
        Integer known = depths.get(id);
        if (known != null) {
            return known;
        }
        // Placeholder stored before recursing: a prerequisite cycle reaches this entry and gets 0
        // instead of recursing forever.
        depths.put(id, 0);
        SkillTreeNode node = byId.get(id);
        int depth = 0;
        // A prerequisite id that is not among the given Skills has depth 0, so the Skill that
        // needs it gets depth 1.
        if (node != null) {
            for (ContentId prerequisite : node.prerequisites()) {
                // Depth is the longest prerequisite chain. For example, if A needs B and B needs
                // C, then C is 0, B is 1 and A is 2.
                depth = Math.max(depth, depth(prerequisite, byId, depths) + 1);
            }
        }
        depths.put(id, depth);
        return depth;
    }

    private static String title(
            ContentId id, Map<ContentId, SkillTreeNode> byId, Function<MessageKey, String> render) {
        SkillTreeNode node = byId.get(id);
        // A prerequisite not among the given Skills shows its id string instead of a title.
        return node == null ? id.toString() : render.apply(node.title());
    }

    private static Status status(SkillTreeNode node, ProgressSyncData progress) {
        // Checked before prerequisites, so an unlocked Skill stays UNLOCKED even if a prerequisite
        // is not.
        if (progress.unlocked(ContentReference.skill(node.id()).toString())) {
            return Status.UNLOCKED;
        }
        // A single missing prerequisite makes the Skill LOCKED. A Skill with no prerequisites is
        // AVAILABLE.
        for (ContentId prerequisite : node.prerequisites()) {
            if (!progress.unlocked(ContentReference.skill(prerequisite).toString())) {
                return Status.LOCKED;
            }
        }
        return Status.AVAILABLE;
    }

    private static List<Detail> details(SkillTreeNode.Unlocks unlocks) {
        List<Detail> details = new ArrayList<>();
        // The detail lines always appear in this order: features, headers, functions, codex.
        detail(details, "features", unlocks.features().size());
        detail(details, "headers", unlocks.headers().size());
        detail(details, "functions", unlocks.functions().size());
        detail(details, "codex", unlocks.codex().size());
        return List.copyOf(details);
    }

    private static void detail(List<Detail> details, String kind, int count) {
        // Kinds with a zero count are dropped, so a Skill that unlocks nothing has no detail
        // lines.
        if (count > 0) {
            details.add(new Detail(DETAILS + kind, count));
        }
    }
}
