package telretra.editor.model;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import telretra.common.terminal.FileOperations;

/**
 * The open project's file tabs: one {@link EditorModel} per file, which one is
 * shown, and the screen-side reactions to the file operations below.
 */
public final class ProjectTabs {

    /** Prefix of each {@code ui.telretra.editor.file.<reason>} status key. */
    public static final String FILE_KEY_PREFIX = "ui.telretra.editor.file.";
    /** The file changed elsewhere while its tab had unsaved edits, which are kept. */
    public static final String EXTERNAL_KEY = FILE_KEY_PREFIX + "external";
    /** The file was deleted and its tab closed. */
    public static final String REMOVED_KEY = FILE_KEY_PREFIX + "removed";
    /** The delete didn't happen here — unsaved text kept for copying out. */
    public static final String REMOVED_KEPT_KEY = FILE_KEY_PREFIX + "removed_kept";

    /**
     * Tab order: {@code main.c} first, the rest after it in natural order.
     */
    private static final Comparator<String> TAB_ORDER =
        Comparator.comparing((String path) -> !path.equals("main.c"))
            .thenComparing(Comparator.naturalOrder());

    /**
     * Sorted by TAB_ORDER, where false sorts before true, so main.c is always first; paths(),
     * cycle() and the fallback after a delete all rely on this order.
     */
    private final TreeMap<String, EditorModel> models = new TreeMap<>(TAB_ORDER);
    private final BiFunction<String, String, EditorModel> factory;
    /**
     * Paths whose delete the host confirmed; fileRemoved consumes each entry once.
     */
    private final Set<String> pendingDelete = new HashSet<>();
    /**
     * Tabs whose file changed or vanished on the host while they held unsaved edits; opening,
     * reloading and saving clear the flag.
     */
    private final Set<String> external = new HashSet<>();

    private Runnable onLockedSummary = () -> {};
    private Consumer<String> onDocLink = token -> {};

    private String current;

    /**
     * @param files every known file's text, path → content
     * @param factory how a file's path and text become an editor model
     */
    public ProjectTabs(String current, Map<String, String> files,
                       BiFunction<String, String, EditorModel> factory) {
        this.factory = factory;
        // Hooks are still no-ops here; setOnLockedSummary and setOnDocLink reach these tabs later.
        files.forEach(this::open);
        // current must always name a tab, so current() never sees null; a missing file opens as an
        // empty clean buffer.
        if (!models.containsKey(current)) {
            open(current, "");
        }
        this.current = current;
    }

    public EditorModel current() {
        return Objects.requireNonNull(models.get(current));
    }

    /** Project-relative path of the shown tab. */
    public String currentPath() {
        return current;
    }

    /** The tabs, in order. */
    public List<String> paths() {
        return List.copyOf(models.keySet());
    }

    public Optional<EditorModel> model(String path) {
        return Optional.ofNullable(models.get(path));
    }

    /**
     * Show a tab.
     *
     * @return whether such a tab exists
     */
    public boolean activate(String path) {
        if (!models.containsKey(path)) {
            return false;
        }
        current = path;
        return true;
    }

    /**
     * Step through the tabs, wrapping.
     */
    public void cycle(int delta) {
        List<String> paths = paths();
        // Wraps in both directions: with 3 tabs and current at index 0, delta -1 gives
        // floorMod(-1, 3) = 2, the last tab.
        current = paths.get(Math.floorMod(paths.indexOf(current) + delta, paths.size()));
    }

    /**
     * Open or replace a tab with the file's current text (a clean buffer).
     */
    public EditorModel open(String path, String text) {
        EditorModel model = factory.apply(path, text);
        // A replaced tab's old model and its unsaved text are discarded; the new one gets the
        // hooks installed so far.
        model.setOnLockedSummary(onLockedSummary);
        model.setOnDocLink(onDocLink);
        models.put(path, model);
        external.remove(path);
        return model;
    }

    /**
     * Install the locked-summary hook on every tab; tabs opened later get it too.
     */
    public void setOnLockedSummary(Runnable hook) {
        onLockedSummary = hook;
        models.values().forEach(model -> model.setOnLockedSummary(hook));
    }

    /**
     * Install the doc-link hook on every tab; tabs opened later get it too.
     */
    public void setOnDocLink(Consumer<String> hook) {
        onDocLink = hook;
        models.values().forEach(model -> model.setOnDocLink(hook));
    }

    /**
     * Why a file operation is refused, as a {@link #FILE_KEY_PREFIX} status key,
     * or empty when it may go through.
     */
    public Optional<String> refuse(FileOp op, String path, String to) {
        Set<String> files = models.keySet();
        Optional<String> suffix = switch (op) {
            case CREATE -> FileOperations.refuseCreate(files, path);
            case RENAME -> FileOperations.refuseRename(files, path, to);
            case DELETE -> FileOperations.refuseDelete(files, path);
        };
        // FileOperations gives only the reason suffix, which is checked against the open tabs'
        // paths.
        return suffix.map(reason -> FILE_KEY_PREFIX + reason);
    }

    /**
     * The host accepted our delete of this file — the coming {@link #fileRemoved}
     * drops the tab; anything else is a foreign emptying we keep the text of.
     */
    public void confirmDelete(String path) {
        pendingDelete.add(path);
    }

    /**
     * The host changed the file: reload the tab with the new text unless it has
     * unsaved edits, which stay until the next save. A path we never had a tab
     * for opens one.
     *
     * @return the status to tell the player about, if any
     */
    public Optional<String> fileChanged(String path, String text) {
        EditorModel model = models.get(path);
        if (model == null) {
            // A file we had no tab for opens clean, with nothing to report.
            open(path, text);
            return Optional.empty();
        } else if (model.isDirty()) {
            // The host's text is not applied; the local edits win until the player saves or
            // resolves the conflict.
            external.add(path);
            return Optional.of(EXTERNAL_KEY);
        } else {
            model.replaceAll(text);
            external.remove(path);
            return Optional.empty();
        }
    }

    /**
     * The host deleted the file: drop the tab — unless it has unsaved edits and
     * the delete wasn't ours, in which case the text is kept for copying out.
     *
     * @return the status to tell the player about, if any
     */
    public Optional<String> fileRemoved(String path) {
        EditorModel model = models.get(path);
        // Removed before the null check, so a confirmation never lingers for a path without a tab.
        boolean confirmed = pendingDelete.remove(path);
        if (model == null) {
            return Optional.empty();
        } else if (model.isDirty() && !confirmed) {
            external.add(path);
            return Optional.of(REMOVED_KEPT_KEY);
        } else {
            models.remove(path);
            external.remove(path);
            if (current.equals(path)) {
                // Deleting the last tab reopens it empty, keeping the rule that current has a tab.
                if (models.isEmpty()) {
                    open(path, "");
                }
                // Only a deleted shown tab moves current; closing another tab leaves it alone.
                current = models.containsKey("main.c") ? "main.c" : models.firstKey();
            }
            return Optional.of(REMOVED_KEY);
        }
    }

    /**
     * Whether an external change is pending on the given tab.
     */
    public boolean isExternal(String path) {
        return external.contains(path);
    }

    /**
     * Consume the pending-conflict flag, true once per conflict.
     */
    public boolean takePendingExternal(String path) {
        return external.remove(path);
    }

    /**
     * The host stored this text as the file — mark it saved.
     */
    public void markSaved(String path) {
        model(path).ifPresent(EditorModel::markSaved);
        external.remove(path);
    }

    /**
     * The open tabs holding unsaved edits, in tab order.
     */
    public SortedSet<String> dirtyPaths() {
        // Uses the same order as the tabs, so main.c is listed first when dirty.
        SortedSet<String> dirty = new TreeSet<>(TAB_ORDER);
        models.forEach((path, model) -> {
            if (model.isDirty()) {
                dirty.add(path);
            }
        });
        return dirty;
    }

    /**
     * Every tab's current text, path → content, unsaved buffers included.
     */
    public Map<String, String> snapshot() {
        // Plain natural order here, not tab order; this is a fresh map, so caller changes don't
        // reach the tabs.
        Map<String, String> snapshot = new TreeMap<>();
        models.forEach((path, model) -> snapshot.put(path, model.text()));
        return snapshot;
    }
}
