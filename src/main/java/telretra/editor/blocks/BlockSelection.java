package telretra.editor.blocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntPredicate;

import org.jspecify.annotations.Nullable;

import telretra.common.terminal.TextImport;
import telretra.editor.model.KeyCommand;
import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockChange;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockEdit;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.Place;
import telretra.lang.blocks.Slot;

/**
 * A selection over a block document: a contiguous run of sibling statements, or a single node (a
 * field or a slot) inside the first of them. It is held as a path and resolved against the current
 * document, so it survives a re-projection.
 * <p>
 * Structural edits are not applied here: they are returned as the {@code BlockEdit} that should be
 * applied, and the parse that comes back drives the selection via {@link #afterChange}.
 */
public final class BlockSelection
    {
    private final IntPredicate folded;
    private final Function<String, Optional<Callee>> callees;
    private BlockDocument document;
    /// The anchor: the first selected sibling, and how many siblings are selected starting at it.
    private @Nullable BlockPath first;
    private int count;
    /// The node-level focus inside [#first], as an index into its cursor parts, or -1 for the block.
    private int part = -1;
    /// A move whose result is not known until the document comes back.
    private BlockEdit.@Nullable Move pending;

    public BlockSelection(BlockDocument document, IntPredicate folded, Function<String, Optional<Callee>> callees)
        {
        this.document = document;
        this.folded = folded;
        this.callees = callees;
        }

    /// The document this selection resolves against.
    public BlockDocument document()
        {
        return document;
    }

    /// The first selected sibling, if anything is selected.
    public Optional<BlockPath> first()
        {
        return Optional.ofNullable(first);
    }

    /// The number of selected siblings.
    public int count()
        {
        return first == null ? 0 : count;
    }

    /// The node-level focus inside the first block: an index into [Sentence#parts(Block)], or -1.
    public int part()
        {
        return part;
    }

    /// The focused field's index as {@code BlockDocument} models it, if the focus is a field.
    public Optional<Integer> field()
        {
        return focusedPart().filter(p -> !p.slot()).map(Sentence.Part::index);
        }

    /// The focused slot's index as {@code BlockDocument} models it, if the focus is a slot.
    public Optional<Integer> slot()
        {
        return focusedPart().filter(Sentence.Part::slot).map(Sentence.Part::index);
        }

    private Optional<Sentence.Part> focusedPart()
        {
        // Every change to first goes through select or clear, which reset part. So part always
        // indexes the parts of the block first resolves to.
        return part < 0 ? Optional.empty() : block().map(b -> Sentence.parts(b).get(part));
        }

    /// Replaces the selection with a run of [#count] statements starting at a sibling path, and
    /// leaves node-level focus. A path inside a folded item collapses onto that item; a count
    /// below one still selects one statement.
    public void select(BlockPath first, int count)
        {
        // Only a path below a top-level item can be hidden by folding. Such a path collapses onto
        // the item itself and always selects exactly one statement, whatever count was asked for.
        boolean hidden = first.steps().size() > 1 && folded.test(first.steps().get(0));
        this.first = hidden ? BlockPath.item(first.steps().get(0)) : first;
        this.count = hidden ? 1 : Math.max(1, count);
        part = -1;
        }

    /// Selects what a layout hit points at: its block for block-level targets, and its node
    /// otherwise. The hit's field or slot index is converted into a cursor part.
    public void select(BlockLayout.Hit hit)
        {
        select(hit.path(), 1);
        if (hit.target() != BlockLayout.Target.BLOCK)
            {
            var wanted = new Sentence.Part(hit.target() == BlockLayout.Target.SLOT, hit.index());
            // A hit whose field or slot is not among the block's cursor parts gives -1, and the
            // focus stays on the block.
            part = block().map(b -> Sentence.parts(b).indexOf(wanted)).orElse(-1);
            }
        }

    /// Drops the selection and any node-level focus.
    public void clear()
        {
        first = null;
        part = -1;
        }

    /// The focused block, resolved against the current document.
    private Optional<Block> block()
        {
        return first == null ? Optional.empty() : document.resolve(first);
        }

    /// Follows a structural edit through the parse it produced. Selects the block spanning the
    /// focus range, or else the run starting at or covering it; a reorder selects the moved run in
    /// its final place. If nothing is found the selection clears.
    public void afterChange(BlockEdit edit, BlockChange change)
        {
        var after = change.after();
        int start = change.focusStart();
        int end = change.focusEnd();
        document = after;
        var exact = after.pathOf(start, end);
        var found = exact.isPresent() ? exact
            : after.outermostStartingAt(start).or(() -> after.pathCovering(start, end));
        // The stored move is honoured only when the edit coming back equals it. Any other edit
        // drops it, so a stale reorder never steers a later parse.
        var move = edit.equals(pending) ? pending : null;
        pending = null;
        if (found.isEmpty())
            {
            clear();
            }
        else if (move != null)
            {
            var head = found.get();
            // The code takes the found head to be the moved neighbour in its new place. For a move
            // down, the neighbour at i+count went to i; for a move up, the neighbour at i-1 went
            // before i+count.
            int block = move.block().index();
            int target = move.target().index();
            boolean down = block > target;
            // Both directions give the original run length. For i=2 and count=3: down gives block
            // 5, target 2 and run 3, with the run at head+1=3. Up gives block 1, target 5 and run
            // 5-1-1=3, with head at 4 and the run at 4-3=1.
            int run = down ? block - target : target - block - 1;
            select(sibling(head, down ? head.index() + 1 : head.index() - run), run);
            }
        else
            {
            // An exact span is one block. Otherwise the run grows over every following sibling
            // that starts before the old focus end.
            select(found.get(), exact.isPresent() ? 1 : siblingsBefore(found.get(), end));
            }
        }

    /**
     * Follows the selection into a document whose text changed by an unknown edit, mapping the
     * selected range across the single changed span.
     */
    public void remap(BlockDocument after)
        {
        var range = range();
        var before = document;
        document = after;
        pending = null;
        if (range.isEmpty())
            {
            clear();
            return;
            }
        var change = Change.of(before.text(), after.text());
        // The start is mapped as a start, so text inserted right at it is not selected.
        int start = change.map(range.get()[0], true);
        // The end never moves past text inserted at it, and is clamped so the range never inverts.
        int end = Math.max(start, change.map(range.get()[1], false));
        // This is the old start mapped as an end. It stays before text inserted at the start, so
        // the second lookup can take that insertion in.
        int kept = Math.min(end, change.map(range.get()[0], false));
        // First the exact mapped span is tried, then the same span widened back over text inserted
        // at its start.
        var exact = after.pathOf(start, end).or(() -> after.pathOf(kept, end));
        var found = exact.isPresent() ? exact : after.outermostStartingAt(start);
        found.ifPresentOrElse(head -> select(head, exact.isPresent() ? 1 : siblingsBefore(head, end)), this::clear);
        }

    /**
     * Selects the block nearest a caret offset in a new document, or clears if there is none.
     */
    public void followCaret(BlockDocument after, int caret)
        {
        document = after;
        pending = null;
        after.pathNearCaret(caret).ifPresentOrElse(head -> select(head, 1), this::clear);
        }

    /// The selected span as [start, end) offsets into the document text, if anything is selected.
    private Optional<int[]> range()
        {
        if (first == null)
            return Optional.empty();
        var siblings = siblings(first);
        int firstIndex = first.index();
        // The run is clamped to the siblings that still exist. A first index past the end yields
        // no range.
        int lastIndex = Math.min(siblings.size(), firstIndex + count) - 1;
        return firstIndex <= lastIndex ? Optional.of(new int[]{ siblings.get(firstIndex).start(), siblings.get(lastIndex).end() }) : Optional.empty();
        }

    /// The text of the selected statements, or empty if nothing is selected.
    public String copyText()
        {
        return range().map(r -> document.text().substring(r[0], r[1])).orElse("");
        }

    /// The edit that removes what is selected. With a slot focused, the child of a filled
    /// non-list slot is removed; a focused field removes nothing.
    public Optional<BlockEdit> delete()
        {
        if (first == null)
            {
            return Optional.empty();
            }
        var focused = focusedPart();
        if (focused.isEmpty())
            {
            return Callee.removal(document, first, count, callees);
            }
        var held = focused.get();
        var owner = first;
        // A focused field yields no edit. A focused slot removes only its first child, and only
        // when the slot is non-list and filled.
        return block().filter(b -> held.slot())
            .map(b -> b.slots().get(held.index()))
            .filter(slot -> !slot.shape().isList() && !slot.isEmpty())
            .flatMap(slot -> Callee.removal(document, owner.child(held.index(), 0), 1, callees));
        }

    /// The edit that inserts imported text at the selection.
    public Optional<BlockEdit> paste(TextImport.Text imported)
        {
        return Optional.of(insertAtSelection(imported.text()));
        }

    /**
     * The edit that lands {@code insertion} where the selection points: into a focused slot, after
     * the selected run in a list, or in place of the selected block.
     */
    public BlockEdit insertAtSelection(String insertion)
        {
        if (first == null)
            {
            // Nothing selected: the text becomes the last top-level item.
            return new BlockEdit.Insert(new Place(null, 0, document.items().size()), insertion);
            }
        var at = first;
        var slot = slot();
        if (slot.isPresent())
            {
            var target = document.slot(at, slot.get()).orElseThrow();
            return target.shape().isList()
                ? new BlockEdit.Insert(new Place(at, slot.get(), target.blocks().size()), insertion)
                : target.isEmpty()
                    ? new BlockEdit.Fill(at, slot.get(), insertion)
                    : new BlockEdit.Replace(at.child(slot.get(), 0), insertion);
            }
        // In a list the text goes after the whole run. In any other holder only the first selected
        // block is replaced.
        if (holder(at).shape().isList())
            {
            // Lands after the selected run.
            return new BlockEdit.Insert(new Place(at.parent().orElse(null), at.slot(), at.index() + count), insertion);
            }
        return new BlockEdit.Replace(at, insertion);
        }


    /**
     * The keyboard: moves, reorders, duplicates, descends into fields and slots, and deletes.
     * Returns nothing when the key only changes the selection, and the edit to apply otherwise.
     */
    public Optional<BlockEdit> key(KeyCommand command, boolean shift)
        {
        if (first == null)
            {
            // With nothing selected, down starts at the first path in reading order and up at the
            // last. Other keys do nothing.
            if (command == KeyCommand.DOWN || command == KeyCommand.UP)
                {
                var order = readingOrder();
                if (!order.isEmpty())
                    select(order.get(command == KeyCommand.DOWN ? 0 : order.size() - 1), 1);
                }
            return Optional.empty();
            }
        var at = first;
        switch (command)
            {
            case DOWN, UP ->
                {
                vertical(at, command == KeyCommand.DOWN ? 1 : -1, shift);
                }
            case LEFT -> left(at);
            case RIGHT -> right(at);
            // Escape leaves node focus first, and clears the selection only on a second press.
            case ESCAPE -> { if (part >= 0) {part = -1;} else clear(); }
            case DELETE, BACKSPACE -> {return delete();}
            case DUPLICATE ->
                {
                // A single block duplicates itself; a run is copied in after itself.
                return part >= 0 ? Optional.empty() : Optional.of(count == 1
                    ? new BlockEdit.Duplicate(at)
                    : new BlockEdit.Insert(new Place(at.parent().orElse(null), at.slot(), at.index() + count), copyText()));
                }
            case MOVE_DOWN, MOVE_UP -> {return moveSibling(at, command == KeyCommand.MOVE_DOWN);}
            default -> {}
            }
        return Optional.empty();
        }

    /// Up and down: walk the block's parts when one is focused; with shift, grow a run in a list;
    /// step among siblings in a holder that is not vertical; otherwise move through the document
    /// in reading order.
    private void vertical(BlockPath at, int direction, boolean shift)
        {
        if (part >= 0)
            {
            var block = block().orElseThrow();
            int next = nextFocusable(block, part, direction);
            // At either end of the focusable parts the focus stays where it is.
            part = next < 0 ? part : next;
            return;
            }
        var siblings = siblings(at);
        if (shift && holder(at).shape().isList())
            {
            // Down extends the tail, up extends the head.
            if (direction > 0 && at.index() + count < siblings.size())
                count++;
            else if (direction < 0 && at.index() > 0)
                select(sibling(at, at.index() - 1), count + 1);
            }
        else if (holder(at).shape().isVertical())
            {
            var column = readingOrder();
            // Going down steps from the last block of the run, going up from the first.
            var from = direction > 0 ? sibling(at, at.index() + count - 1) : at;
            int row = column.indexOf(from);
            // A path not in the reading order falls back to its nearest listed ancestor.
            for (var up = from.parent(); row < 0 && up.isPresent(); up = up.get().parent())
                row = column.indexOf(up.get());
            int target = row + direction;
            if (row >= 0 && target >= 0 && target < column.size())
                select(column.get(target), 1);
            }
        else
            {
            int target = at.index() + direction;
            if (target >= 0 && target < siblings.size())
                select(sibling(at, target), 1);
            }
        }

    /// Left: leaves node focus, or else selects the parent block.
    private void left(BlockPath at)
        {
        if (part >= 0)
            {
            part = -1;
            }
        else
            {
            at.parent().ifPresent(parent -> select(parent, 1));
            }
        }

    /// Right: focuses the block's first focusable part, or enters a focused filled slot.
    private void right(BlockPath at)
        {
        var block = block().orElseThrow();
        if (part < 0)
            {
            // A block with no focusable part gets -1 here and stays focused as a block.
            part = nextFocusable(block, -1, 1);
            return;
            }
        var parts = Sentence.parts(block);
        var focused = parts.get(part);
        if (focused.slot() && !block.slots().get(focused.index()).isEmpty())
            {
            // Entering a slot selects its first child.
            select(at.child(focused.index(), 0), 1);
            }
        }

    /// The next part a {@code direction} step from {@code from} may stop at, or -1 if there is none.
    private static int nextFocusable(Block block, int from, int direction)
        {
        var parts = Sentence.parts(block);
        for (int p = from + direction; p >= 0 && p < parts.size(); p += direction)
            if (Sentence.focusable(block, parts.get(p)))
                return p;
        return -1;
        }

    /// Moves the selected run one place down or up by moving the neighbouring sibling across it.
    /// Declined with node focus, outside a list, and at either end.
    private Optional<BlockEdit> moveSibling(BlockPath at, boolean down)
        {
        var siblings = siblings(at);
        // Reordering needs a list holder and block-level focus.
        if (part >= 0 || !holder(at).shape().isList())
            return Optional.empty();
        Place parent = at.place();
        BlockEdit.Move move;
        if (down && at.index() + count < siblings.size())
            move = new BlockEdit.Move(sibling(at, at.index() + count), false, new Place(parent.owner(), parent.slot(), at.index()));
        else if (!down && at.index() > 0)
            move = new BlockEdit.Move(sibling(at, at.index() - 1), false, new Place(parent.owner(), parent.slot(), at.index() + count));
        else
            return Optional.empty();
        // The move is remembered so the parse it produces can reselect the run in its new place.
        pending = move;
        return Optional.of(move);
        }

    /// The paths in depth-first order: every top-level item, then the children of each block.
    /// Only children of vertical slots are listed, and folded items are not entered.
    List<BlockPath> readingOrder()
        {
        var order = new ArrayList<BlockPath>();
        var visits = new ArrayDeque<Visit>();
        // Pushing in reverse makes the stack pop items in order, giving a depth-first pre-order.
        for (int i = document.items().size() - 1; i >= 0; i--)
            visits.push(new Visit(BlockPath.item(i), true));
        while (!visits.isEmpty())
            {
            var visit = visits.pop();
            var path = visit.path();
            if (visit.listed())
                order.add(path);
            // A folded item is listed, but its children are skipped.
            if (path.steps().size() == 1 && folded.test(path.index()))
                continue;
            var block = document.resolve(path).orElseThrow();
            for (int s = block.slots().size() - 1; s >= 0; s--)
                {
                var slot = block.slots().get(s);
                for (int b = slot.blocks().size() - 1; b >= 0; b--)
                    visits.push(new Visit(path.child(s, b), slot.shape().isVertical()));
                }
            }
        return order;
        }

    /// A path to walk, and whether it is listed in the reading order.
    private record Visit(BlockPath path, boolean listed)
        {
        }

    /// The holder of an anchor: its parent's slot, or the program's own item row at the top level.
    private Slot holder(BlockPath path)
        {
        // A path with no parent is a top-level item, and its holder is looked up with a null
        // owner.
        return document.slot(path.parent().orElse(null), path.slot()).orElseThrow();
        }

    private List<Block> siblings(BlockPath path)
        {
        return holder(path).blocks();
        }

    /// The path of a sibling: the anchor's holder, at the given index.
    private static BlockPath sibling(BlockPath path, int index)
        {
        return path.parent().map(parent -> parent.child(path.slot(), index)).orElseGet(() -> BlockPath.item(index));
        }

    /// How many siblings, starting at the path, begin before {@code end}; at least one.
    private int siblingsBefore(BlockPath path, int end)
        {
        var siblings = siblings(path);
        // The path's own block always counts, even if it starts at or after end.
        int n = 1;
        while (path.index() + n < siblings.size() && siblings.get(path.index() + n).start() < end)
            n++;
        return n;
        }

    /**
     * The single changed span between two texts: the length of the common prefix, where the common
     * suffix starts in the old text, and the change in length.
     */
    record Change(int prefix, int suffixStart, int delta)
        {
        /**
         * Computes the single contiguous edit between {@code before} and {@code after}.
         */
        static Change of(String before, String after)
            {
            int limit = Math.min(before.length(), after.length());
            int prefix = 0;
            while (prefix < limit && before.charAt(prefix) == after.charAt(prefix))
                prefix++;
            int suffix = 0;
            // The suffix scan is bounded by what the prefix left over, so the two never overlap in
            // the shorter text. For "abc" to "abXc": prefix 2, suffix 1, suffixStart 2, delta 1.
            while (suffix < limit - prefix
                && before.charAt(before.length() - 1 - suffix) == after.charAt(after.length() - 1 - suffix))
                suffix++;
            return new Change(prefix, before.length() - suffix, after.length() - before.length());
            }

        /**
         * The new offset for an old offset. Offsets outside the change are adjusted.
         * An end inside the inserted span does not claim it, while a start there moves past it.
         */
        int map(int offset, boolean start)
            {
            // With a pure insertion at offset x, x lies in both prefix and suffix. In "abc" to
            // "abXc", offset 2 maps to 3 as a start and stays 2 as an end.
            boolean inPrefix = offset <= prefix;
            boolean inSuffix = offset >= suffixStart;
            if (inSuffix && (start || !inPrefix)) return offset + delta;
            // An offset strictly inside a replaced span falls back to the end of the common
            // prefix.
            return inPrefix ? offset : prefix;
            }
        }
    }
