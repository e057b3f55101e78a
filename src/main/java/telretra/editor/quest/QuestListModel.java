/*
 * Turns a collection of quests into positioned nodes for a quest tree, and answers small questions
 * over the same data. tree sorts the quests and gives each one a column from its longest chain of
 * known prerequisites. It gives each one a row from a depth-first walk under first parents, then
 * pairs those positions with a state, rendered texts, an icon and a frame. tracked picks one node
 * from that output, while tutorialFinished and doneCount read the quests and the set of done id
 * strings directly.
 */
package telretra.editor.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.model.Quest;
import telretra.i18n.MessageKey;

public final class QuestListModel {
    public static final String AVAILABLE_KEY = "ui.telretra.hub.quests.available";

    public static final String LOCKED_KEY = "ui.telretra.hub.quests.locked";

    public static final String DONE_KEY = "ui.telretra.hub.quests.done";

    public static final String NODE_KEY = "ui.telretra.hub.quests.node";

    public static final String REQUIRES_KEY = "ui.telretra.hub.quests.requires";

    public static final String DRAG_KEY = "ui.telretra.hub.quests.drag";

    public static final String HINT_KEY = "ui.telretra.hub.quests.hint";

    public static final String REWARD_KEY = "ui.telretra.hub.quests.reward";

    public static final String ALL_DONE_KEY = "ui.telretra.hub.quests.all_done";

    public static final String PROGRESS_KEY = "ui.telretra.hub.quests.progress";

    public static final String LOAD_KEY = "ui.telretra.hub.quests.load";

    public static final String TRACK_KEY = "ui.telretra.hub.quests.track";

    public static final String UNTRACK_KEY = "ui.telretra.hub.quests.untrack";

    public static final String ADVANCEMENTS_KEY = "ui.telretra.hub.quests.advancements";

    /**
     * Ascending order with ties broken by id. This sorted order fixes which roots come first, the
     * order of each children list, and so the rows, and the order of the returned nodes.
     */
    private static final Comparator<Quest> BY_ORDER =
            Comparator.comparingInt(Quest::order).thenComparing(Quest::id);

    private QuestListModel() {}

    public enum State { LOCKED, AVAILABLE, DONE }

    public enum Frame { TASK, GOAL, CHALLENGE }

    public record Node(ContentId id, int column, int row, State state,
                       List<ContentId> parents,
                       String title, String text, String hint,
                       Map<ContentId, Integer> reward,
                       @Nullable ContentId icon, Frame frame,
                       Map<ContentId, Integer> load) {
        /**
         * Copies parents, reward and load so later changes to the caller's collections don't reach
         * the node; the map copies keep their source's iteration order.
         */
        public Node {
            parents = List.copyOf(parents);
            reward = Collections.unmodifiableMap(new LinkedHashMap<>(reward));
            load = Collections.unmodifiableMap(new LinkedHashMap<>(load));
        }
    }

    /**
     * Example: root A, with B and C requiring A and D requiring B, in that sorted order, gives
     * columns A 0, B 1, C 1, D 2 and rows A 0, B 0, D 0, C 1, so the next root starts on row 2.
     */
    public static List<Node> tree(Collection<Quest> quests,
            Set<String> done, Function<MessageKey, String> render) {
        List<Quest> sorted = quests.stream().sorted(BY_ORDER).toList();
        Map<ContentId, Quest> byId = new LinkedHashMap<>();
        sorted.forEach(quest -> byId.put(quest.id(), quest));

        Map<ContentId, Integer> columns = new HashMap<>();
        Map<ContentId, List<Quest>> children = new HashMap<>();
        for (Quest quest : sorted) {
            column(quest, byId, columns);
            // Each quest hangs under its first known parent only; further parents affect its
            // column and frame but not its row.
            parents(quest, byId).stream().findFirst().ifPresent(parent ->
                    children.computeIfAbsent(parent, k -> new ArrayList<>()).add(quest));
        }

        // Rows by a depth-first walk: a chain under its first parent stays on
        // one row, and each further child opens a new row below.
        Map<ContentId, Integer> rows = new HashMap<>();
        int next = 0;
        for (Quest quest : sorted) {
            if (parents(quest, byId).isEmpty()) {
                next = place(quest, next, rows, children) + 1;
            }
        }
        // Quests never reached from a root, such as those whose first-parent chain loops back, are
        // walked here in sorted order, so every quest ends up with a row.
        for (Quest quest : sorted) {
            if (!rows.containsKey(quest.id())) {
                next = place(quest, next, rows, children) + 1;
            }
        }

        Set<ContentId> available = Quest.available(sorted, done).stream()
                .map(Quest::id).collect(Collectors.toSet());
        List<Node> nodes = new ArrayList<>();
        for (Quest quest : sorted) {
            // Done wins over available; done is matched on the id's string form, available on the
            // ContentId itself.
            State state = done.contains(quest.id().toString())
                    ? State.DONE
                    : available.contains(quest.id()) ? State.AVAILABLE : State.LOCKED;
            ContentId icon = quest.icon();
            // Without an explicit icon the first reward key, in the reward map's iteration order,
            // stands in; with no reward either, the icon stays null.
            if (icon == null && !quest.reward().isEmpty()) {
                icon = quest.reward().keySet().iterator().next();
            }
            List<ContentId> parents = parents(quest, byId);
            Quest.Run run = quest.run();
            // A quest without a run is a TASK; one with a run is a CHALLENGE with two or more
            // known parents and a GOAL otherwise, and only a run supplies a load.
            nodes.add(new Node(quest.id(),
                    columns.getOrDefault(quest.id(), 0), rows.getOrDefault(quest.id(), 0), state,
                    parents, render.apply(quest.title()), render.apply(quest.text()),
                    render.apply(quest.hint()), quest.reward(), icon,
                    run == null ? Frame.TASK
                            : parents.size() >= 2 ? Frame.CHALLENGE : Frame.GOAL,
                    run == null ? Map.of() : run.inventory()));
        }
        return List.copyOf(nodes);
    }

    /**
     * Returns null when off; otherwise the pinned node unless it is absent or DONE, else the first
     * AVAILABLE node in list order, else null. A null pinned never matches.
     */
    public static @Nullable Node tracked(List<Node> nodes,
            @Nullable ContentId pinned, boolean off) {
        if (off) return null;
        return nodes.stream()
                .filter(node -> node.id().equals(pinned) && node.state() != State.DONE)
                .findFirst()
                .or(() -> nodes.stream()
                        .filter(node -> node.state() == State.AVAILABLE).findFirst())
                .orElse(null);
    }

    private static List<ContentId> parents(Quest quest, Map<ContentId, Quest> byId) {
        // Keeps the declared order but drops ids not in the list, so a quest whose requirements
        // are all absent counts as a root.
        return quest.requires().stream().filter(byId::containsKey).toList();
    }

    /**
     * One more than the highest parent column, or 0 without known parents, memoized in columns. In
     * a cycle where X requires Y and Y requires X, Y becomes 1 and X becomes 2.
     */
    private static int column(Quest quest, Map<ContentId, Quest> byId,
            Map<ContentId, Integer> columns) {
        Integer known = columns.get(quest.id());
        if (known != null) return known;

        // Reserving 0 before resolving the parents stops the recursion on
        // cycles and self-requires.
        columns.put(quest.id(), 0);
        int column = 0;
        for (ContentId parent : parents(quest, byId)) {
            column = Math.max(column, column(Objects.requireNonNull(byId.get(parent)),
                    byId, columns) + 1);
        }
        columns.put(quest.id(), column);
        return column;
    }

    /**
     * Puts quest on row. The first unplaced child shares that row, and each later one starts one
     * below the last row its previous sibling's subtree used. Returns the deepest row used; placed
     * children are skipped, which also ends loops.
     */
    private static int place(Quest quest, int row, Map<ContentId, Integer> rows,
            Map<ContentId, List<Quest>> children) {
        rows.put(quest.id(), row);
        int last = row;
        boolean first = true;
        for (Quest child : children.getOrDefault(quest.id(), List.of())) {
            if (!rows.containsKey(child.id())) {
                last = place(child, first ? row : last + 1, rows, children);
                first = false;
            }
        }
        return last;
    }

    /**
     * Also true when there are no tutorial quests.
     */
    public static boolean tutorialFinished(Collection<Quest> quests, Set<String> done) {
        return quests.stream().filter(Quest::tutorial)
                .allMatch(quest -> done.contains(quest.id().toString()));
    }

    /**
     * Ids in done with no matching quest are ignored, and a quest appearing twice in the
     * collection counts twice.
     */
    public static int doneCount(Collection<Quest> quests, Set<String> done) {
        return (int) quests.stream().filter(quest -> done.contains(quest.id().toString())).count();
    }
}
