package telretra.editor.screen;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

import telretra.common.terminal.Marker;
import telretra.editor.blocks.BlockDrag;
import telretra.editor.blocks.BlockLayout;
import telretra.editor.blocks.BlockSelection;
import telretra.editor.blocks.Callee;
import telretra.editor.blocks.FieldEditor;
import telretra.editor.model.KeyCommand;
import telretra.editor.model.PaletteRow;
import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockChange;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockEdit;
import telretra.lang.blocks.BlockKind;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.Choice;
import telretra.lang.blocks.FieldRole;
import telretra.lang.blocks.Palette;
import telretra.lang.blocks.PaletteCategory;
import telretra.lang.blocks.PaletteEntry;
import telretra.lang.blocks.Place;
import telretra.lang.blocks.Slot;
import telretra.lang.blocks.SlotShape;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.source.LineMap;

/**
 * The block mode of the editor: the rendered document laid out by
 * {@link BlockLayout}, every manipulation a {@link BlockEdit}, and the blocks
 * palette. It sends nothing itself: the screen applies {@link #insertion},
 * {@link #edit} and {@link #key} to the shared document, so block editing is
 * another form of the same program, never a second program.
 */
final class BlocksView {
    /** Catalog key for the label pattern wrapped around a value-returning call. */
    static final String VALUE_KEY = "ui.telretra.editor.blocks.value";

    /** The right-click context menu's entries. */
    enum Action {
        DUPLICATE,
        DELETE,
        COMMENT,
        HELP,
        BREAKPOINT,
        SHOW_C
    }

    private final Palette palette;

    private final LanguageProfile profile;

    /** The source of callees and their sentences. */
    private final Function<String, Optional<Callee>> callees;

    /** The live palette entries, generated and never saved. */
    private final Supplier<List<PaletteEntry>> live;

    /** The library's snippet rows, listed under the automaton category. */
    private final Supplier<List<PaletteRow>> library;

    private final BlockLayout layout;

    private final BlockSelection selection;

    private final Map<BlockKind, PaletteCategory> categories =
            new EnumMap<>(BlockKind.class);

    /** Call entries are grouped by function name, so a named call takes its own
     * entry's category. Functions the palette does not list fall to
     * {@link PaletteCategory#FUNCTIONS}. */
    private final Map<String, PaletteCategory> callCategories = new HashMap<>();

    private @Nullable BlockDrag drag;

    /** The entry a palette drag carries. */
    private @Nullable PaletteEntry dragged;

    /** The block the gesture pressed, kept so a release without a drag can
     * still act on what it started on. */
    private BlockLayout.@Nullable Hit pressed;

    /** The cursor is outside both panels: the drop it would make is no drop. */
    private boolean outside;

    /** The inline field editor, open over one token. */
    private @Nullable FieldEditor field;

    /** The panel's drawn size, for clamping the menu; 0 until the first draw. */
    private int panelWidth;

    private int panelHeight;

    /** The derived category/entry rows of the palette panel. */
    private List<Row> rows = List.of();

    /** The open category, null when every category is shut. */
    private @Nullable PaletteCategory open;

    /** {@code open} came from a fit-scan rather than a deliberate open. */
    private boolean fitting;

    /** The highlighted row. */
    private int row;

    /** The scroll of the derived rows. */
    private int rowScroll;

    /** The context menu's entries, empty when closed. */
    private List<Action> menu = List.of();

    /** The context menu's highlighted entry. */
    private int menuRow;

    /** The context menu's top-left, in panel coordinates. */
    private int menuX;

    private int menuY;

    /** The markers of the last compile. */
    private List<Marker> markers = List.of();

    /** Block to marker, rebuilt whenever markers or the document change. */
    private Map<BlockPath, Marker> marked = Map.of();

    /** The text line a debug stop stands on, or {@code -1}. */
    private int stopLine = -1;

    /** The text lines holding a breakpoint. */
    private Set<Integer> breakpointLines = Set.of();

    /** The blocks starting on the stop line. */
    private Set<BlockPath> stopped = Set.of();

    /** The blocks starting on a breakpoint line. */
    private Set<BlockPath> breakpoints = Set.of();

    /**
     * The layout and the selection start from the same document; the selection asks the layout
     * which blocks are folded.
     */
    BlocksView(final Palette palette, final LanguageProfile profile, final BlockDocument document,
            final Function<String, Optional<String>> catalog,
            final Function<String, Optional<Callee>> callees, final Supplier<List<PaletteEntry>> live,
            final Supplier<List<PaletteRow>> library, final ToIntFunction<String> width,
            final int lineHeight) {
        this.palette = palette;
        this.profile = profile;
        this.callees = callees;
        this.live = live;
        this.library = library;
        layout = new BlockLayout(document, width, lineHeight, catalog, callees);
        selection = new BlockSelection(document, layout::isFolded, callees);
        // The first entry that lists a function or a kind decides its category; later entries
        // never override it.
        for (final var entry : palette.entries()) {
            if (entry.kind() == BlockKind.CALL || entry.kind() == BlockKind.CALL_STATEMENT) {
                entry.functions().forEach(fn -> callCategories.putIfAbsent(fn, entry.category()));
            } else {
                categories.putIfAbsent(entry.kind(), entry.category());
            }
        }
        // No category is open yet, so the rows are only the category headers.
        rebuildRows();
    }

    BlockLayout layout() {
        return layout;
    }

    BlockSelection selection() {
        return selection;
    }

    /** The callee source. */
    Function<String, Optional<Callee>> callees() {
        return callees;
    }

    BlockDocument document() {
        return layout.document();
    }

    /** The document changed without an edit applied here: relayout, remap the
     * selection and place the markers on the new document. */
    void project(final BlockDocument after) {
        // The layout takes the new document first, because place() reads the document back from
        // the layout.
        layout.update(after);
        selection.remap(after);
        place();
    }

    /**
     * Update after an applied edit: the layout takes the new document, the
     * selection follows the change, and the markers are placed again.
     */
    void applied(final BlockEdit edit, final BlockChange change) {
        layout.update(change.after());
        selection.afterChange(edit, change);
        place();
    }

    /** Place the markers, the stop line and the breakpoint lines on the
     * document. A marker covers at least one character and lands on the block
     * covering its span. */
    private void place() {
        final var document = layout.document();
        final var lines = LineMap.of(document.text());
        final var found = new HashMap<BlockPath, Marker>();
        for (final var marker : markers) {
            final int line = marker.line() + 1;
            // A marker past the document's last line is skipped.
            if (line > lines.lineCount()) {
                continue;
            }
            // A column past the line's end is clamped to it: on a line spanning 40 to 50, column
            // 15 starts the marker at 50, not 55.
            final int start = Math.min(lines.lineStart(line) + marker.column(), lines.lineEnd(line));
            // A zero-length marker still covers one character: start 50 gives end 51.
            final int end = start + Math.max(1, marker.length());
            // A marker no block covers is dropped; of two markers of equal rank on one block, the
            // earlier in the list stays.
            document.pathCovering(start, end).ifPresent(path -> found.merge(path, marker,
                    // An error outranks any other marker on the same block.
                    (a, b) -> !a.error() && b.error() ? b : a));
        }
        marked = found;
        final Set<BlockPath> stop = new HashSet<>();
        final Set<BlockPath> breakOn = new HashSet<>();
        // -1 means no stop; the line passed on is one-based, like the marker lines.
        if (stopLine >= 0) {
            stop.addAll(document.startingOnLine(lines, stopLine + 1));
        }
        for (final int line : breakpointLines) {
            breakOn.addAll(document.startingOnLine(lines, line + 1));
        }
        stopped = stop;
        breakpoints = breakOn;
        // With every category shut the rows are only headers, which placement cannot change; an
        // open category is rebuilt because a fit-scan filters by the target slot in the new
        // document.
        if (open != null) {
            rebuildRows();
        }
    }

    /** Replace the markers and place them on the document. */
    void setMarkers(final List<Marker> next) {
        // List.copyOf takes a snapshot, so later changes to the caller's list are not seen; it
        // rejects null elements.
        markers = List.copyOf(next);
        place();
    }

    /** Set the stop line ({@code -1} for none) and the breakpoint lines. When
     * the stop moves onto a block, the layout reveals it. */
    void setDebugLines(final int stop, final Set<Integer> breakpointsAt) {
        // Read before stopLine is overwritten below.
        final boolean moved = stop != stopLine;
        stopLine = stop;
        breakpointLines = Set.copyOf(breakpointsAt);
        place();
        // Only a changed stop reveals, so updating the breakpoints alone never moves the layout;
        // of several blocks on the stop line, one is revealed.
        if (moved && !stopped.isEmpty()) {
            layout.reveal(stopped.iterator().next());
        }
    }

    /** The marker a block wears, if any. */
    @Nullable Marker marker(final BlockPath path) {
        return marked.get(path);
    }

    /** The stop line starts on this block. */
    boolean stopped(final BlockPath path) {
        return stopped.contains(path);
    }

    /** A breakpoint line starts on this block. */
    boolean breakpoint(final BlockPath path) {
        return breakpoints.contains(path);
    }

    /** A block the profile refuses: a feature it does not allow, an include of
     * a header it does not allow, or a call to a function it has not unlocked. */
    boolean locked(final BlockPath path) {
        final Block block = document().resolve(path).orElse(null);
        // A path that does not resolve is never locked.
        if (block == null) {
            return false;
        }
        for (final var feature : block.features()) {
            if (!profile.allows(feature)) {
                return true;
            }
        }
        final var kind = block.kind();
        final boolean call = kind == BlockKind.CALL || kind == BlockKind.CALL_STATEMENT;
        for (final var field : block.fields()) {
            // Header checks apply to include blocks only.
            if (kind == BlockKind.INCLUDE
                    && field.role() == FieldRole.HEADER
                    && !profile.allowsHeader(field.text())) {
                return true;
            }
            // Only functions with an unlock entry can be locked; others never are.
            if (call
                    && field.role() == FieldRole.NAME
                    && profile.functionUnlocks().containsKey(field.text())
                    && !profile.allowsFunction(field.text())) {
                return true;
            }
        }
        return false;
    }

    /** The palette category a block belongs to, by its kind. Calls resolve by
     * their function name via {@code callCategories}. */
    PaletteCategory category(final BlockPath path, final BlockKind kind) {
        // A call with no resolvable block or no name field falls to FUNCTIONS.
        if (kind == BlockKind.CALL || kind == BlockKind.CALL_STATEMENT) {
            final var block = document().resolve(path).orElse(null);
            final var name = block == null ? null : block.field(FieldRole.NAME).orElse(null);
            return name == null ? PaletteCategory.FUNCTIONS
                    : callCategories.getOrDefault(name.text(), PaletteCategory.FUNCTIONS);
        }
        // A kind no palette entry lists falls to RAW.
        return categories.getOrDefault(kind, PaletteCategory.RAW);
    }

    /** The selection's first block, how many blocks it spans, and its part. */
    record Focus(@Nullable BlockPath first, int count, int part) {}

    /** The selection's focus, for drawing. */
    Focus focus() {
        return new Focus(selection.first().orElse(null), selection.count(), selection.part());
    }

    /** Whether the path given as steps lies within the selected run of siblings. */
    boolean selected(final List<Integer> steps) {
        final var first = selection.first();
        if (first.isEmpty()) {
            return false;
        }
        final var path = first.get().steps();
        // The selection is a run of siblings: every step but the last equals the first path's, and
        // the last lies in [first, first + count). With first [2, 1] and count 3, [2, 1] to [2, 3]
        // are selected and [2, 4] is not.
        final int last = path.size() - 1;
        // A path at another depth is never selected.
        if (steps.size() != path.size()) {
            return false;
        }
        for (int i = 0; i < last; i++) {
            if (!steps.get(i).equals(path.get(i))) {
                return false;
            }
        }
        final int index = steps.get(last);
        return index >= path.get(last) && index < path.get(last) + selection.count();
    }

    /**
     * A press: selects what is hit (or clears the selection) and starts a
     * possible drag. The pressed block is remembered for the release.
     */
    void press(final int x, final int y, final boolean alt) {
        final var hit = layout.hit(x, y);
        if (hit.isPresent()) {
            selection.select(hit.get());
        } else {
            selection.clear();
        }
        // Kept even when nothing is hit, so the release then acts on nothing.
        pressed = hit.orElse(null);
        drag = BlockDrag.press(layout, x, y, alt).orElse(null);
        // A press is never a palette drag; clearing the entry keeps an earlier palette drag from
        // being dropped by this gesture.
        dragged = null;
        // Any press closes the context menu.
        menu = List.of();
    }

    /** Where a gesture coordinate is. */
    enum Zone { PALETTE, BLOCKS, OUTSIDE }

    /** The gesture moved; outside both panels the drag is not moved. */
    void drag(final int x, final int y, final Zone zone) {
        // The field is read once so the null check and the call see the same drag.
        final var drag = this.drag;
        // The zone is recorded even without a drag, for outside().
        outside = zone == Zone.OUTSIDE;
        if (drag != null && !outside) {
            drag.move(x, y, zone == Zone.PALETTE);
        }
    }

    /** The drag in progress, if it has started dragging. */
    @Nullable BlockDrag dragging() {
        final var drag = this.drag;
        return drag != null && drag.dragging() ? drag : null;
    }

    /** The cursor is outside both panels. */
    boolean outside() {
        return outside;
    }

    /** The release: a drag yields its edit; a click on a field token opens its
     * editor; a click on a slot token opens the fit-scan. A release outside
     * both panels yields nothing. */
    Optional<BlockEdit> release() {
        final var drag = this.drag;
        final var hit = pressed;
        final boolean outside = this.outside;
        // cancel() clears the drag, the press and the outside flag, so they are read into locals
        // first; dragged survives cancel and is still read below.
        cancel();
        if (drag == null || outside) {
            return Optional.empty();
        }
        // A press that never turned into a drag is a click.
        if (drag.dragging()) {
            final var applied = drag.release();
            // A palette entry dropped back over the palette inserts at the selection.
            if (applied.isEmpty() && drag.overPalette() && dragged != null) {
                return insertion(dragged);
            }
            return applied;
        }
        if (hit != null && hit.target() == BlockLayout.Target.FIELD) {
            openField(hit.path(), hit.index());
        } else if (hit != null && hit.target() == BlockLayout.Target.SLOT) {
            fitPalette();
        }
        return Optional.empty();
    }

    /** Start dragging a palette entry. */
    void dragFromPalette(final PaletteEntry entry) {
        // Nothing was pressed on the blocks, so a release without movement makes no click.
        drag = BlockDrag.fromPalette(layout, entry);
        dragged = entry;
        pressed = null;
    }

    /** Drop the current press or drag; nothing is applied. */
    void cancel() {
        drag = null;
        pressed = null;
        outside = false;
    }

    /** A press or drag is in progress. */
    boolean pressing() {
        return drag != null;
    }

    /** The panel's drawn size, for clamping the menu. */
    void setPanel(final int width, final int height) {
        panelWidth = width;
        panelHeight = height;
    }

    int panelWidth() {
        return panelWidth;
    }

    int panelHeight() {
        return panelHeight;
    }

    /** A key command, handled by the selection. */
    Optional<BlockEdit> key(final KeyCommand command, final boolean shift) {
        return selection.key(command, shift);
    }

    /** Open the inline editor over a field token, offering the palette's
     * alternatives for it. */
    void openField(final BlockPath path, final int index) {
        final var document = layout.document();
        final var block = document.resolve(path);
        // A path that does not resolve, or an index outside the block's fields, opens nothing and
        // leaves field as it is.
        if (block.isEmpty() || index < 0 || index >= block.get().fields().size()) {
            return;
        }
        final String current = block.get().fields().get(index).text();
        final var choices = palette.alternatives(block.get(), index, profile).stream()
                // Locked choices are omitted, except the field's current text.
                .filter(c -> !c.locked() || c.text().equals(current))
                .map(Choice::text)
                .toList();
        field = FieldEditor.open(document, path, index, choices).orElse(null);
    }

    /** Open the inline editor over the selection's focused field (the first
     * when none is focused). Returns whether an editor opened. */
    boolean editSelection() {
        final var first = selection.first();
        if (first.isEmpty()) {
            return false;
        }
        // Without a focused field the first is taken; a block with no fields opens nothing.
        final int index = selection.field().orElse(0);
        openField(first.get(), index);
        return field != null;
    }

    /** The open field editor, or null. */
    @Nullable FieldEditor field() {
        return field;
    }

    /** Close the field editor, committing its change or reverting. A commit
     * against a document that changed meanwhile is refused as stale and leaves
     * the editor open. */
    FieldResult closeField(final boolean commit) {
        final var editor = field;
        // Reverting, or closing with nothing open, yields no edit and is never stale.
        if (editor == null || !commit) {
            field = null;
            return FieldResult.NOTHING;
        }
        // The editor stays open on a stale refusal, so field is cleared only after this check.
        if (editor.stale(layout.document())) {
            return new FieldResult(Optional.empty(), true);
        }
        field = null;
        // A commit may still yield no edit.
        return new FieldResult(editor.commit(layout.document()), false);
    }

    /** A closed field editor's outcome: the edit to apply, or the stale refusal. */
    record FieldResult(Optional<BlockEdit> edit, boolean stale) {
        static final FieldResult NOTHING = new FieldResult(Optional.empty(), false);
    }

    /** One row of the palette panel: a category header, an entry, a count of
     * locked entries, or a library snippet. */
    record Row(PaletteCategory category, @Nullable PaletteEntry entry, int locked,
            @Nullable PaletteRow code) {
        boolean header() {
            // Entry and snippet rows carry their object and a locked-count row a positive count;
            // only a header carries none of them.
            return entry == null && locked == 0 && code == null;
        }
    }

    /** The derived rows: every category, with the open one's entries. */
    List<Row> rows() {
        return rows;
    }

    /** The highlighted row. */
    int row() {
        return row;
    }

    /** The scroll of the derived rows. */
    int rowScroll() {
        return rowScroll;
    }

    /** Clamp the scroll and keep the highlighted row visible. */
    void scrollRows(final int visible) {
        // The largest scroll is the row count minus the visible rows, never below 0. With 20 rows,
        // 8 visible, scroll 3 and row 15, the scroll becomes 8 and rows 8 to 15 show.
        rowScroll = Math.max(0, Math.min(rowScroll, rows.size() - visible));
        if (row < rowScroll) {
            rowScroll = row;
        } else if (row >= rowScroll + visible) {
            rowScroll = row - visible + 1;
        }
    }

    /** Scroll the rows directly (wheel); the highlighted row stays where it is. */
    void wheelRows(final int rowsBy, final int visible) {
        // Same clamp as scrollRows, but the highlight may leave the view.
        rowScroll = Math.max(0, Math.min(rowScroll + rowsBy, rows.size() - visible));
    }

    /** The open category, or null when every category is shut. */
    @Nullable PaletteCategory open() {
        return open;
    }

    /** {@code open} came from a fit-scan. */
    boolean fitting() {
        return fitting;
    }

    /** Highlight a row, clamped to the rows. */
    void selectRow(final int index) {
        // With no rows the highlight stays at 0.
        row = Math.max(0, Math.min(index, rows.size() - 1));
    }

    void moveRow(final int delta) {
        selectRow(row + delta);
    }

    /**
     * The fit-scan: categories are tried in declaration order with only the
     * entries the target slot accepts; the first that lists any stays open with
     * its first entry highlighted. When none does, every category is shut.
     */
    void fitPalette() {
        // Set before any rebuild, since rows are filtered by the target slot only while fitting;
        // the entries are gathered once for every try.
        fitting = true;
        final var available = openEntries();
        for (final var category : PaletteCategory.values()) {
            open = category;
            rebuildRows(available);
            if (rows.stream().anyMatch(r -> r.entry() != null)) {
                row = 0;
                // The headers of earlier categories come first, so the highlight skips ahead to
                // the first entry row.
                while (row < rows.size() && rows.get(row).entry() == null) {
                    row++;
                }
                return;
            }
        }
        // Nothing fits: every category is shut, but fitting stays set until unfit() or
        // openCategory().
        open = null;
        rebuildRows();
    }

    /** Leave the fit-scan and list the open category unfiltered. */
    void unfit() {
        fitting = false;
        rebuildRows();
        selectRow(row);
    }

    /**
     * Toggle a category from its row; the highlight lands on its header.
     */
    void toggleCategory(final int index) {
        final var category = rows.get(index).category();
        // The open category's own row closes it; any other row opens its category and shuts the
        // rest. fitting is left as it is.
        showCategory(category == open ? null : category, category);
    }

    /** Open one category, closing any other. */
    void openCategory(final PaletteCategory category) {
        fitting = false;
        showCategory(category, category);
    }

    private void showCategory(final @Nullable PaletteCategory shown,
            final PaletteCategory header) {
        open = shown;
        // Rebuilt before the search so the index refers to the new rows; each category has exactly
        // one header row.
        rebuildRows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).header() && rows.get(i).category() == header) {
                row = i;
            }
        }
    }

    /** Open or close the category of a row. */
    void setCategoryOpen(final int index, final boolean opened) {
        // Acts only when the open state differs, so asking for the current state does nothing.
        if ((rows.get(index).category() == open) != opened) {
            toggleCategory(index);
        }
    }

    /** Insert an entry at the selection, as decided by
     * {@link BlockSelection#insertAtSelection}. */
    Optional<BlockEdit> insertion(final PaletteEntry entry) {
        return Optional.of(selection.insertAtSelection(entry.text()));
    }

    /** Insert a library snippet at the top level, before the selection's
     * top-level block or at the end. */
    BlockEdit insertion(final PaletteRow row) {
        // The snippet goes before the selection's top-level ancestor: a selection at [3, 0, 2]
        // inserts at 3. Without a selection it goes after the last item. Place(null, 0, …) is the
        // root slot, as in target().
        final int at = selection.first().map(p -> p.steps().get(0)).orElse(document().items().size());
        return new BlockEdit.Insert(new Place(null, 0, at), row.snippet());
    }

    /** The shape of the slot the selection targets: the selected slot, else
     * the slot holding the selection, else the document's root slot. */
    private Optional<SlotShape> target() {
        final var document = layout.document();
        final var first = selection.first();
        if (first.isEmpty()) {
            // With no selection the root slot is the target.
            return document.slot(null, 0).map(Slot::shape);
        }
        final var slot = selection.slot();
        if (slot.isPresent()) {
            return document.slot(first.get(), slot.get()).map(Slot::shape);
        }
        // A selected block targets the slot that holds it.
        final var place = first.get().place();
        return document.slot(place.owner(), place.slot()).map(Slot::shape);
    }

    private void rebuildRows() {
        rebuildRows(open == null ? List.of() : openEntries());
    }

    /** The entries a category may show: the profile's visible entries plus the
     * live ones. */
    private List<PaletteEntry> openEntries() {
        // A fresh list each call; live entries follow the visible ones within a category.
        final var entries = new ArrayList<>(palette.visible(profile));
        entries.addAll(live.get());
        return entries;
    }

    private void rebuildRows(final List<PaletteEntry> entries) {
        // While fitting, only entries the target slot accepts are listed.
        final var shape = fitting ? target() : Optional.<SlotShape>empty();
        final var next = new ArrayList<Row>();
        for (final var category : PaletteCategory.values()) {
            next.add(new Row(category, null, 0, null));
            if (category == open) {
                for (final var entry : entries) {
                    if (entry.category() == category && (!fitting
                            || shape.isPresent() && shape.get().accepts(entry.kind()))) {
                        next.add(new Row(category, entry, 0, null));
                    }
                }
                // The automaton category also lists the library's snippets, but not while fitting.
                if (category == PaletteCategory.AUTOMATON && !fitting) {
                    for (final var row : library.get()) {
                        next.add(new Row(category, null, 0, row));
                    }
                }
                // The locked count follows the entries, also while fitting.
                final int held = palette.locked(category, profile);
                if (held > 0) {
                    next.add(new Row(category, null, held, null));
                }
            }
        }
        rows = next;
        // The highlight is clamped to the new rows.
        selectRow(row);
    }

    /** Entries the profile shows in a category. */
    long count(final PaletteCategory category) {
        // Live entries are not counted.
        return palette.visible(profile).stream().filter(e -> e.category() == category).count();
    }

    /**
     * Open the context menu for the selection at a panel point, clamped so the
     * whole menu stays inside the panel once its size is known.
     */
    void openMenu(final int x, final int y) {
        final var first = selection.first();
        if (first.isEmpty()) {
            return;
        }
        final var entries = new ArrayList<>(List.of(Action.DUPLICATE, Action.DELETE, Action.COMMENT));
        // Help is offered for calls only.
        final var kind = layout.document().resolve(first.get()).orElseThrow().kind();
        if (kind == BlockKind.CALL || kind == BlockKind.CALL_STATEMENT) {
            entries.add(Action.HELP);
        }
        entries.add(Action.BREAKPOINT);
        entries.add(Action.SHOW_C);
        menu = entries;
        menuRow = 0;
        // Before the first draw no size is known: the raw point is kept.
        final boolean drawn = panelWidth > 0;
        // The left edge lies in [0, panelWidth - MENU_WIDTH], and is 0 when the panel is narrower
        // than the menu. For a 200-wide panel and an 80-wide menu, a press at x 170 opens at 120.
        menuX = drawn ? Math.max(0, Math.min(x, panelWidth - BlocksPanel.MENU_WIDTH)) : x;
        // The menu is entries × ROW + 2 tall. Six entries with rows of 10 make 62, so on a
        // 100-high panel a press at y 80 opens at 38.
        menuY = drawn ? Math.max(0, Math.min(y, panelHeight - entries.size() * BlocksPanel.ROW - 2)) : y;
    }

    List<Action> menu() {
        return menu;
    }

    int menuRow() {
        return menuRow;
    }

    int menuX() {
        return menuX;
    }

    int menuY() {
        return menuY;
    }

    /** Move the menu highlight, wrapping. */
    void moveMenu(final int delta) {
        // floorMod wraps both ways: row 0 moved by -1 among six entries lands on 5. max(1, …)
        // keeps a closed menu from dividing by zero.
        menuRow = Math.floorMod(menuRow + delta, Math.max(1, menu.size()));
    }

    void selectMenu(final int index) {
        // On an empty menu the highlight stays at 0.
        menuRow = Math.max(0, Math.min(index, menu.size() - 1));
    }

    /** Close the menu, returning the highlighted action when choosing. */
    Optional<Action> closeMenu(final boolean choose) {
        // The menu closes either way; an out-of-range highlight chooses nothing.
        final var chosen = choose && menuRow < menu.size() ? Optional.of(menu.get(menuRow)) : Optional.<Action>empty();
        menu = List.of();
        return chosen;
    }

    /** The document edit a menu action makes; actions handled elsewhere
     * yield nothing. */
    Optional<BlockEdit> edit(final Action action) {
        final var first = selection.first();
        if (first.isEmpty()) {
            return Optional.empty();
        }
        // The switch covers every Action without a default, so a new action does not compile until
        // it is handled here.
        return switch (action) {
            case DELETE -> selection.delete();
            // Duplicate takes the same path as its key command.
            case DUPLICATE -> selection.key(KeyCommand.DUPLICATE, false);
            case COMMENT -> comment(first.get());
            case BREAKPOINT, SHOW_C, HELP -> Optional.empty();
        };
    }

    /** Insert the palette's first comment entry right after the selected
     * blocks, if they sit in a list slot. */
    private Optional<BlockEdit> comment(final BlockPath path) {
        // Entries come from the whole palette, not only those the profile shows.
        return palette.entries().stream()
                .filter(entry -> entry.category() == PaletteCategory.COMMENT)
                .findFirst()
                .flatMap(entry -> {
                    final var place = path.place();
                    // The selection's holding slot must exist; orElseThrow fails otherwise.
                    final var holder = layout.document().slot(place.owner(), place.slot()).orElseThrow();
                    // The comment goes after the whole run: index 2 with 3 selected inserts at 5.
                    // A block in a non-list slot gets no comment.
                    return holder.shape().isList()
                            ? Optional.of(new BlockEdit.Insert(new Place(place.owner(), place.slot(),
                                    place.index() + selection.count()), entry.text()))
                            : Optional.empty();
                });
    }

    /** An entry's palette label: its sentence with each placeholder shown as
     * an ellipsis. */
    static String label(final PaletteEntry entry, final Function<String, Optional<String>> catalog) {
        // A key missing from the catalog is shown as it is.
        final String sentence = catalog.apply(entry.sentenceKey()).orElse(entry.sentenceKey());
        return Palette.PLACEHOLDER.matcher(sentence).replaceAll("\u2026");
    }

    /** The palette label, preferring a single-function call's own callee
     * sentence; a value call's label is wrapped in the {@link #VALUE_KEY}
     * pattern. */
    static String label(final PaletteEntry entry, final Function<String, Optional<String>> catalog,
            final Function<String, Optional<Callee>> callees) {
        String text = label(entry, catalog);
        // Only a call entry naming exactly one function uses its callee's sentence, and only when
        // that sentence is not empty.
        if ((entry.kind() == BlockKind.CALL || entry.kind() == BlockKind.CALL_STATEMENT)
                && entry.functions().size() == 1) {
            final var sentence = callees.apply(entry.functions().iterator().next())
                    .map(Callee::sentence).orElse("");
            if (!sentence.isEmpty()) {
                text = Palette.PLACEHOLDER.matcher(sentence).replaceAll("\u2026");
            }
        }
        // Only value calls are wrapped; statement calls keep the plain label. Every %s in the
        // pattern takes the label, and without the pattern the label stands alone.
        if (entry.kind() == BlockKind.CALL) {
            // Copied to a final local for the lambda.
            final String shown = text;
            return catalog.apply(VALUE_KEY).map(f -> f.replace("%s", shown)).orElse(text);
        }
        return text;
    }

    /** The catalog keys this view uses. */
    static List<String> keys() {
        return List.of(
                "ui.telretra.editor.blocks.stale",
                "ui.telretra.editor.blocks.refused",
                "ui.telretra.editor.blocks.field_stale",
                "ui.telretra.editor.blocks.category",
                "ui.telretra.editor.blocks.fits",
                "ui.telretra.editor.blocks.zoom",
                VALUE_KEY,
                "ui.telretra.editor.blocks.archive",
                "ui.telretra.editor.blocks.menu.duplicate",
                "ui.telretra.editor.blocks.menu.delete",
                "ui.telretra.editor.blocks.menu.comment",
                "ui.telretra.editor.blocks.menu.help",
                "ui.telretra.editor.blocks.menu.breakpoint",
                "ui.telretra.editor.blocks.menu.show_c");
    }
}
