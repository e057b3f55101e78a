package telretra.editor.blocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.regex.Pattern;

import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockKind;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.SlotRole;
import telretra.lang.blocks.SlotShape;

/**
 * Lays out a block document as a vertical column of boxes. Each top-level
 * box is cached by its text, its structure and its fold state, so re-laying
 * a file after an edit re-measures only the blocks the edit changed.
 *
 * <p>Text width and the line height are injected. Zoom and scroll are view
 * state over the laid column: they never change the layout itself.
 */
public final class BlockLayout {

    /** The smallest zoom the layout accepts, in percent. */
    public static final int ZOOM_MIN = 50;
    /** The largest zoom the layout accepts, in percent. */
    public static final int ZOOM_MAX = 200;
    /** One zoom step, in percent. */
    public static final int ZOOM_STEP = 10;

    /** Horizontal padding inside a block's frame. */
    static final int PAD = 4;
    /** Vertical padding above and below a block's words. */
    static final int PAD_Y = 2;
    static final int GAP = 4;
    /** How far the children of a block's body are inset. */
    static final int INDENT = 12;
    /** The width of an empty slot's hole. */
    static final int SOCKET = 16;
    /** Space between top-level blocks in the column. */
    static final int ITEM_GAP = 6;

    /**
     * A CRLF pair, a lone CR and a lone LF each count as one line break.
     */
    private static final Pattern LINE_BREAK = Pattern.compile("\r\n?|\n");

    /** Splits text at line breaks, keeping trailing empty lines. */
    static List<String> lines(String text) {
      // The limit of -1 keeps trailing empty strings, so "a\n" gives two lines, "a" and "", and a
      // field ending in a newline measures one line taller. Empty text still gives one empty line.
      return List.of(LINE_BREAK.split(text, -1));
    }

    /** How a block's frame is drawn. */
    public enum Shape {
        /** A function definition. */
    HAT,
        /** A block with a body of children below its head. */
    CONTAINER,
        /** A block in a vertical slot. */
    STATEMENT,
        /** A block in a value slot: an inline chip. */
    VALUE,
        /** A block in a condition slot. */
    CONDITION,
        /** A source directive line ({@code #include}, a pragma, ...). */
    DIRECTIVE,
        /** A comment. */
    COMMENT,
    /** Raw text the grammar does not model. */
    RAW
    }

    /** What a piece of a laid block is. */
    public enum PieceKind {
        WORD,
        /** A role label. */
        HINT,
        /** A field the caret can land on. */
    FIELD,
        /** An empty slot hole the caret can land on. */
    EMPTY
    }

    /**
     * One painted fragment of a block: a word, a role label, a field or an
     * empty hole.
     *
     * @param index the owning field or slot, or {@code -1}
     */
    public record Piece(PieceKind kind, int x, int y, int width, int height,
                        String text, List<String> lines, int index) {
        public Piece {
            // The copy is unmodifiable and cannot change after the piece is built. List.copyOf
            // rejects null elements.
            lines = List.copyOf(lines);
        }
    }

    /** A body mouth the caret can be parked in. */
    public record Mouth(int slot, int x, int y, int width, int height) {}

    /**
     * One laid block: where its frame sits relative to the top of its
     * top-level block, how it is drawn, and its children.
     */
    public record Box(List<Integer> steps, BlockKind kind, Shape shape,
                      int x, int y, int width, int height,
                      List<Piece> pieces, List<Mouth> mouths, List<Box> children) {
        public Box {
            // Boxes are cached and shared across relayouts, so every list is frozen here. A box
            // must never change after it is built.
            steps = List.copyOf(steps);
            pieces = List.copyOf(pieces);
            mouths = List.copyOf(mouths);
            children = List.copyOf(children);
        }

        /** Whether a block-local point falls inside the frame. */
        boolean contains(int px, int py) {
            // Half-open on both axes: the right and bottom edges belong to the next neighbour, not
            // to this frame.
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    /** A drawn box at its place in the file. */
    public record Placed(BlockPath path, Box box, int top) {}

    /** What a screen pixel points at. */
    public enum Target {
        /** Empty space inside a block. */
        BLOCK,
        /** A field — the caret lands on it. */
        FIELD,
        /** An empty slot hole, or a mouth — the caret parks in it. */
        SLOT
    }

    /** The block a pixel falls in and what part of it the pixel is on. */
    public record Hit(BlockPath path, Target target, int index) {}

    /** The laid-out file. */
    public BlockLayout(BlockDocument document, ToIntFunction<String> width,
                       int lineHeight,
                       Function<String, Optional<String>> catalog,
                       Function<String, Optional<Callee>> callees) {
        // Every field must be set before relayout, which reads all of them.
        this.document = document;
        this.width = width;
        this.lineHeight = lineHeight;
        this.catalog = catalog;
        this.callees = callees;
        relayout();
    }

    /** A top-level box's cache key: its text, its structure and whether it
     *  is folded. */
    private record Key(String text, String structure, boolean folded) {}

    private final ToIntFunction<String> width;
    private final int lineHeight;
    private final Function<String, Optional<String>> catalog;
    private final Function<String, Optional<Callee>> callees;
    /**
     * Keys hold no position, so one cached box serves the same block at any index or top. Box
     * coordinates are relative to their top-level block.
     */
    private Map<Key, Box> cache = new HashMap<>();
    private BlockDocument document;
    private List<Box> items = List.of();
    /**
     * tops[i] is the y of top-level block i. The values strictly ascend, because each block adds
     * its height plus ITEM_GAP, and the binary search in firstItemEndingAfter depends on that.
     */
    private int[] tops = new int[0];
    /** Every box in reading order — each top-level block followed by all its
     *  descendants, depth first — with the top of the block it belongs to. */
    private List<Placed> drawn = List.of();
    /** The first {@link #drawn} index of each top-level block, plus one past
     *  the end. */
    private int[] firstDrawn = new int[1];
    /** Every drawn box by path, for {@link #placed}. */
    private Map<BlockPath, Placed> byPath = Map.of();
    /**
     * The widest top-level box; only ever grows within one relayout.
     */
    private int contentWidth;
    private int contentHeight;
    /** The folded top-level blocks, by index. */
    private final Set<Integer> folded = new TreeSet<>();
    /** Displayed zoom, in percent. */
    private int zoom = 100;
    /** The scroll origin, in layout units. */
    private int scrollX;
    private int scrollY;
    private int viewportWidth;
    private int viewportHeight;

    /** The file behind the layout. */
    public BlockDocument document() {
        return document;
    }

    /** The callee resolver the layout was built with. */
    Function<String, Optional<Callee>> callees() {
        return callees;
    }

    /**
     * Lays out a successor document. Fold state follows content: each folded
     * block's start is mapped through the edit, and the fold is kept only if a
     * foldable top-level block starts there in the successor.
     */
    public void update(BlockDocument next) {
        // The successor's fold set is built against the old document's items, before the document
        // is replaced.
        var kept = new TreeSet<Integer>();
        var change = BlockSelection.Change.of(document.text(), next.text());
        // Indices in folded refer to the old document, so each one is turned back into a text
        // offset before being matched in the successor.
        for (int index : folded) {
            int start = change.map(document.items().get(index).start(), true);
            next.outermostStartingAt(start)
                // Only a top-level block can be folded.
                .filter(path -> path.steps().size() == 1
                    && isFoldable(next.items().get(path.index())))
                .ifPresent(path -> kept.add(path.index()));
        }
        document = next;
        folded.clear();
        folded.addAll(kept);
        relayout();
    }

    /** Drops every cached box and re-lays out, for when measurement itself
     *  changed, e.g. the font size. */
    public void invalidate() {
        // The key holds no measurement, so a box measured at the old size would otherwise keep
        // being reused.
        cache.clear();
        relayout();
    }

    public Box item(int index) {
        return items.get(index);
    }

    public int top(int index) {
        return tops[index];
    }

    public int contentWidth() {
        return contentWidth;
    }

    public int contentHeight() {
        return contentHeight;
    }

    /** Whether a top-level block may fold: a function, struct, union or enum
     *  with a body, or a typedef or variable whose type has one. */
    public boolean isFoldable(int index) {
        return index >= 0 && index < document.items().size()
            && isFoldable(document.items().get(index));
    }

    /** Whether a top-level block is drawn folded. */
    public boolean isFolded(int index) {
        return folded.contains(index);
    }

    public void toggleFold(int index) {
        // Unfolding always succeeds. Folding succeeds only when the block is foldable, so toggling
        // a non-foldable block leaves it unfolded.
        if (!folded.remove(index) && isFoldable(index)) {
            folded.add(index);
        }
        relayout();
    }

    private static boolean isFoldable(Block item) {
        return switch (item.kind()) {
            case FUNCTION, STRUCT, UNION, ENUM -> hasBody(item);
            case TYPEDEF, VARIABLE -> item.slot(SlotRole.TYPE).stream()
                .flatMap(slot -> slot.blocks().stream())
                .anyMatch(BlockLayout::hasBody);
            default -> false;
        };
    }

    /** Whether a block has a vertical slot: a body below its head. */
    private static boolean hasBody(Block block) {
        return block.slots().stream().anyMatch(slot -> slot.shape().isVertical());
    }

    /** The displayed zoom, in percent. */
    public int zoom() {
        return zoom;
    }

    /** Steps the zoom by {@link #ZOOM_STEP} percent per step, clamped to
     *  {@link #ZOOM_MIN}..{@link #ZOOM_MAX}, and re-clamps the scroll. */
    public void zoomBy(int steps) {
        // Example: at zoom 190 with steps 2, the sum 230 clamps to 200. The view covers a
        // different number of layout units afterwards, so the scroll is re-clamped.
        zoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, zoom + steps * ZOOM_STEP));
        scrollTo(scrollX, scrollY);
    }

    public int scrollX() {
        return scrollX;
    }

    public int scrollY() {
        return scrollY;
    }

    /** Tells the layout how large the viewport is, in displayed pixels. */
    public void setViewport(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        scrollTo(scrollX, scrollY);
    }

    /** Scrolls to a clamped origin: never negative, never past the content
     *  edge. A file smaller than the viewport pins to 0. */
    public void scrollTo(int x, int y) {
        // When the content is narrower than the view, the inner min is negative and the outer max
        // pins it to 0. Example: content 300, view 400 gives max(0, min(x, -100)) = 0.
        scrollX = Math.max(0, Math.min(x, contentWidth - viewWidth()));
        scrollY = Math.max(0, Math.min(y, contentHeight - viewHeight()));
    }

    /** Brings a block into the viewport on both axes, leaving the scroll
     *  alone where it already is. A block larger than the viewport aligns on
     *  its leading edge. */
    public void reveal(BlockPath path) {
        placed(path).ifPresent(at -> {
            var box = at.box();
            scrollTo(
                least(scrollX, viewWidth(), box.x(), box.width()),
                least(scrollY, viewHeight(), at.top() + box.y(), box.height()));
        });
    }

    /** Least-motion alignment on one axis: a span already inside keeps the
     *  origin; one starting before it aligns on its leading edge; one ending
     *  past it scrolls just far enough to show its end, or aligns on its
     *  leading edge when wider than the viewport. */
    private static int least(int scroll, int viewport, int lead, int extent) {
        // Example with scroll 100 and viewport 50: a span at 130 of extent 40 ends at 170, past
        // 150, so the result is min(130, 120) = 120. With extent 80 it is min(130, 160) = 130, its
        // leading edge.
        if (lead < scroll) {
            return lead;
        }
        return lead + extent > scroll + viewport
            ? Math.min(lead, lead + extent - viewport)
            : scroll;
    }

    private int viewWidth() {
        // The width in layout units, truncated. Example: 800 pixels at zoom 200 gives 400.
        return viewportWidth * 100 / zoom;
    }

    private int viewHeight() {
        return viewportHeight * 100 / zoom;
    }

    /** The screen X of layout X {@code x}, rounded up; the inverse of
     *  {@link #layoutX}. */
    public int screenX(int x) {
        // -floorDiv(-n, 100) is n / 100 rounded toward positive infinity. Example at zoom 150: an
        // offset of 3 gives 450, then 5; an offset of -3 gives -450, then -4.
        return -Math.floorDiv(-((x - scrollX) * zoom), 100);
    }

    /** The screen Y of layout Y {@code y}, rounded up; the inverse of
     *  {@link #layoutY}. */
    public int screenY(int y) {
        return -Math.floorDiv(-((y - scrollY) * zoom), 100);
    }

    /** The layout X of screen X {@code x}, floored, so a pixel left of the
     *  origin maps to a negative column. */
    int layoutX(int x) {
        // floorDiv, not plain division: at zoom 200, screen -1 gives floor(-0.5) = -1, where /
        // would give 0 and land on the origin column.
        return Math.floorDiv(x * 100, zoom) + scrollX;
    }

    /** The layout Y of screen Y {@code y}; same floor rule as
     *  {@link #layoutX}. */
    int layoutY(int y) {
        return Math.floorDiv(y * 100, zoom) + scrollY;
    }

    /**
     * Collects the drawn boxes the scrolled viewport can see, in reading
     * order. Only the top-level blocks overlapping the viewport's rows are
     * walked; within them every box is tested against the viewport.
     */
    public void visible(List<Placed> into) {
        into.clear();
        int left = scrollX;
        int right = scrollX + viewWidth();
        int top = scrollY;
        int bottom = scrollY + viewHeight();
        // Starts at the first block reaching below the view's top and stops at the first block
        // starting at or below its bottom; ascending tops make every later block miss too.
        for (int i = firstItemEndingAfter(top);
             i < items.size() && tops[i] < bottom;
             i++) {
            // firstDrawn[i + 1] is the end of block i's run; the extra last entry covers the final
            // block.
            for (int d = firstDrawn[i]; d < firstDrawn[i + 1]; d++) {
                var at = drawn.get(d);
                var box = at.box();
                int y = at.top() + box.y();
                // Strict comparisons match the half-open frames: a box that only touches an edge
                // of the view is skipped.
                if (y < bottom && y + box.height() > top
                    && box.x() < right && box.x() + box.width() > left) {
                    into.add(at);
                }
            }
        }
    }

    /** The drawn box of a path, or empty. */
    public Optional<Placed> placed(BlockPath path) {
        return Optional.ofNullable(byPath.get(path));
    }

    /** Resolves a screen pixel to the innermost drawn box under it and what
     *  the pixel lands on: a field, an empty slot hole, a mouth, or the block
     *  itself. Empty where nothing is drawn. */
    public Optional<Hit> hit(int screenX, int screenY) {
        // Pieces are checked before mouths, so a field or hole wins over the mouth around it. A
        // word or hint piece falls through to the mouths and then to the block.
        int x = layoutX(screenX);
        int y = layoutY(screenY);
        List<Placed> chain = chainAt(x, y);
        if (chain.isEmpty()) {
            return Optional.empty();
        }
        Placed at = chain.get(chain.size() - 1);
        // Box y values are relative to the top of the top-level block, so only y is shifted.
        // Top-level blocks lie at x 0, so x is used as it is.
        int ly = y - at.top();
        for (var piece : at.box().pieces()) {
            if (inside(x, ly, piece.x(), piece.y(), piece.width(), piece.height())) {
                if (piece.kind() == PieceKind.FIELD) {
                    return Optional.of(new Hit(at.path(), Target.FIELD, piece.index()));
                }
                if (piece.kind() == PieceKind.EMPTY) {
                    return Optional.of(new Hit(at.path(), Target.SLOT, piece.index()));
                }
            }
        }
        for (var mouth : at.box().mouths()) {
            if (inside(x, ly, mouth.x(), mouth.y(), mouth.width(), mouth.height())) {
                return Optional.of(new Hit(at.path(), Target.SLOT, mouth.slot()));
            }
        }
        return Optional.of(new Hit(at.path(), Target.BLOCK, -1));
    }

    /** The root-to-leaf chain of boxes under a layout point: at each box, the
     *  first child containing the point, else none. Empty where nothing is
     *  drawn. */
    List<Placed> chainAt(int x, int y) {
        int item = firstItemEndingAfter(y);
        // A point in the ITEM_GAP below a block finds the next block, whose frame starts lower, so
        // it hits nothing.
        if (item >= items.size() || !items.get(item).contains(x, y - tops[item])) {
            return List.of();
        }
        var chain = new ArrayList<Placed>();
        var box = items.get(item);
        while (box != null) {
            chain.add(placed(item, box));
            Box inner = null;
            // The first child in list order that contains the point wins.
            for (var child : box.children()) {
                if (child.contains(x, y - tops[item])) {
                    inner = child;
                    break;
                }
            }
            box = inner;
        }
        return List.copyOf(chain);
    }

    /** Whether a point falls inside a rectangle. */
    static boolean inside(int px, int py, int x, int y, int width, int height) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /** The first block whose bottom edge is below {@code y}: the first one a
     *  block above the screen can overhang into, and the first one a point at
     *  {@code y} can be inside. */
    int firstItemEndingAfter(int y) {
        int low = 0;
        int high = items.size();
        while (low < high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            int middle = (low + high) >>> 1;
            // The test is false for a prefix of the blocks and true after it, because tops ascend;
            // low ends at the first block whose bottom is below y, or at size() when there is
            // none.
            if (tops[middle] + items.get(middle).height() <= y) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    private Placed placed(int item, Box box) {
        var steps = new ArrayList<Integer>();
        steps.add(item);
        steps.addAll(box.steps());
        // The path is the top-level index followed by the box's own slot and entry steps.
        return new Placed(new BlockPath(steps), box, tops[item]);
    }

    private void relayout() {
        String text = document.text();
        List<Block> blocks = document.items();
        // Lookup in this pass comes first, so identical blocks in one document share a single box.
        var stays = new HashMap<Key, Box>();
        List<Box> laid = new ArrayList<>(blocks.size());
        tops = new int[blocks.size()];
        int y = 0;
        contentWidth = 0;
        for (int i = 0; i < blocks.size(); i++) {
            var block = blocks.get(i);
            var key = new Key(
                text.substring(block.start(), block.end()),
                structure(block),
                folded.contains(i));
            Box box = stays.get(key);
            if (box == null) {
                box = cache.get(key);
            }
            if (box == null) {
                // Laid out at 0, 0 with empty steps, so the box carries nothing that ties it to
                // this index or top.
                box = layout(block, text, List.of(),
                    shape(block, document.shape()), 0, 0, key.folded());
            }
            stays.put(key, box);
            laid.add(box);
            tops[i] = y;
            // Every block adds ITEM_GAP after itself; the trailing gap is removed again below.
            y += box.height() + ITEM_GAP;
            contentWidth = Math.max(contentWidth, box.width());
        }
        // Only the boxes of the current document stay cached.
        cache = stays;
        items = List.copyOf(laid);
        // An empty document leaves y at 0, and max keeps the height at 0 rather than -ITEM_GAP.
        contentHeight = Math.max(0, y - ITEM_GAP);
        // place reads the new items and tops, so it must run after both are set. The scroll is
        // then re-clamped because the content may have shrunk.
        place();
        scrollTo(scrollX, scrollY);
    }

    /** Flattens every box depth first, in reading order, and indexes each by
     *  path. */
    private void place() {
        var all = new ArrayList<Placed>();
        var paths = new HashMap<BlockPath, Placed>();
        // One extra entry, so block i's run is always firstDrawn[i] up to firstDrawn[i + 1].
        firstDrawn = new int[items.size() + 1];
        var pending = new ArrayDeque<Box>();
        for (int i = 0; i < items.size(); i++) {
            firstDrawn[i] = all.size();
            pending.push(items.get(i));
            while (!pending.isEmpty()) {
                var box = pending.pop();
                var at = placed(i, box);
                all.add(at);
                paths.put(at.path(), at);
                // Children are pushed in reverse so the first child pops first, giving reading
                // order.
                for (int c = box.children().size() - 1; c >= 0; c--) {
                    pending.push(box.children().get(c));
                }
            }
        }
        firstDrawn[items.size()] = all.size();
        drawn = List.copyOf(all);
        byPath = paths;
    }

    /** A block's structure apart from its words: the kinds, fields and slots
     *  of it and all nested blocks, with offsets relative to the block's own
     *  start, so that equal text parsed differently gets a different key. */
    private static String structure(Block item) {
        var out = new StringBuilder();
        // Offsets relative to the block's own start keep the key equal when text above the block
        // moves it.
        int origin = item.start();
        var pending = new ArrayDeque<Block>();
        pending.push(item);
        while (!pending.isEmpty()) {
            var block = pending.pop();
            out.append(block.kind()).append('@').append(block.start() - origin);
            out.append('-').append(block.end() - origin);
            for (var field : block.fields()) {
                out.append('f').append(field.role()).append('@').append(field.start() - origin);
                out.append('-').append(field.end() - origin);
            }
            for (var slot : block.slots()) {
                out.append('s').append(slot.role()).append('/').append(slot.shape());
                out.append('@').append(slot.start() - origin).append('-').append(slot.end() - origin);
                // The child count says how many of the following entries belong to this slot, so
                // different nestings of the same blocks give different strings.
                out.append('#').append(slot.blocks().size());
                for (int b = slot.blocks().size() - 1; b >= 0; b--) {
                    pending.push(slot.blocks().get(b));
                }
            }
            out.append(';');
        }
        return out.toString();
    }

    private static Shape shape(Block block, SlotShape holder) {
        return switch (block.kind()) {
            case FUNCTION -> Shape.HAT;
            case RAW -> Shape.RAW;
            case COMMENT -> Shape.COMMENT;
            case INCLUDE, DEFINE, UNDEF, CONDITIONAL_LINE, PRAGMA, EMBED,
                 ERROR, WARNING, LINE -> Shape.DIRECTIVE;
            // A block with a body is a container; otherwise the slot holding
            // it decides.
            default -> hasBody(block) ? Shape.CONTAINER
                : holder.isVertical() ? Shape.STATEMENT
                : holder == SlotShape.CONDITION ? Shape.CONDITION
                : Shape.VALUE;
        };
    }

    /**
     * Boxes one block at ({@code x}, {@code y}), recursively. Each row's
     * words, fields and inline slots run left to right; a row's body
     * children stack below it, indented.
     */
    private Box layout(Block block, String text, List<Integer> steps, Shape shape,
                       int x, int y, boolean folded) {
        List<Piece> pieces = new ArrayList<>();
        List<Box> children = new ArrayList<>();
        var rows = new ArrayList<int[]>();
        // Even a row with no pieces is at least 2 * PAD wide.
        int right = x + 2 * PAD;
        int cursorY = y;
        for (var row : Sentence.rows(block)) {
            int top = cursorY + PAD_Y;
            int cursorX = x + PAD;
            int height = lineHeight;
            for (var token : Sentence.tokens(block, row, text, catalog, callees)) {
                switch (token.kind()) {
                    case WORD, HINT -> {
                        int w = width.applyAsInt(token.text());
                        pieces.add(piece(token.kind() == Sentence.Kind.WORD
                            ? PieceKind.WORD : PieceKind.HINT, cursorX, top, w, lineHeight, token.text(), -1));
                        // Every piece is followed by PAD. The last one's gap doubles as the
                        // frame's right padding.
                        cursorX += w + PAD;
                    }
                    case FIELD -> {
                        var field = block.fields().get(token.index());
                        // A multi-line value keeps every line: the piece
                        // widens to the longest line and grows downward.
                        var flines = lines(field.text());
                        // A field always has at least one line; orElse only covers the stream's
                        // empty case.
                        int w = flines.stream().mapToInt(width).max()
                            .orElse(0);
                        // Example: three lines at a line height of 14 give a piece 42 high.
                        int h = flines.size() * lineHeight;
                        pieces.add(new Piece(PieceKind.FIELD, cursorX, top, w, h,
                            field.text(), flines, token.index()));
                        cursorX += w + PAD;
                        height = Math.max(height, h);
                    }
                    case SLOT -> {
                        var slot = block.slots().get(token.index());
                        if (slot.isEmpty()) {
                            // An empty slot draws as a hole.
                            int hole = SOCKET;
                            pieces.add(piece(PieceKind.EMPTY, cursorX,
                                top, hole, lineHeight, "", token.index()));
                            cursorX += hole + PAD;
                        }
                        // A token naming an entry draws only that block of
                        // the slot; otherwise it draws all of them.
                        int from = Math.max(0, token.entry());
                        int to = token.entry() < 0
                            ? slot.blocks().size() : token.entry() + 1;
                        for (int b = from; b < to; b++) {
                            if (b > from) {
                                int w = width.applyAsInt(",");
                                // The comma sits in the previous piece's trailing gap, and the
                                // cursor moves by its width only, so "a, b" keeps single spacing.
                                pieces.add(piece(PieceKind.WORD, cursorX - PAD,
                                    top, w, lineHeight, ",", -1));
                                cursorX += w;
                            }
                            var item = slot.blocks().get(b);
                            var child = layout(item, text,
                                append(steps, token.index(), b),
                                shape(item, slot.shape()), cursorX, top, folded);
                            children.add(child);
                            cursorX += child.width() + PAD;
                            // The row grows to its tallest inline child.
                            height = Math.max(height, child.height());
                        }
                    }
                }
            }
            right = Math.max(right, cursorX - PAD + PAD);
            // The next row starts below this row's tallest piece plus PAD_Y.
            cursorY = top + height + PAD_Y;
            if (row.body() < 0) {
                continue;
            }
            if (folded) {
                // break, not continue: a folded block shows only its rows up to the first one with
                // a body; every later row is dropped.
                break; // body collapsed: no children drawn
            }
            // Body children stack below the row, indented.
            var body = block.slots().get(row.body());
            // The mouth starts where the body starts, just below its row.
            int mouthTop = cursorY;
            for (int b = 0; b < body.blocks().size(); b++) {
                var item = body.blocks().get(b);
                var child = layout(item, text,
                    append(steps, row.body(), b),
                    shape(item, body.shape()), x + INDENT, cursorY, false);
                children.add(child);
                cursorY += child.height();
                right = Math.max(right, child.x() + child.width());
            }
            if (body.isEmpty()) {
                cursorY += lineHeight; // an empty body still takes a line
            }
            // Each entry is {body slot, mouth top, mouth height}.
            rows.add(new int[]{row.body(), mouthTop, cursorY - mouthTop});
        }
        int boxWidth = right - x;
        // Each mouth spans the frame right of the indent, over its body.
        var mouths = new ArrayList<Mouth>();
        for (var row : rows) {
            // A mouth spans from the indent to the right edge of the frame, over the whole body,
            // even when the body is empty.
            mouths.add(new Mouth(row[0], x + INDENT, row[1], boxWidth - INDENT, row[2]));
        }
        // The height includes the final row's lower PAD_Y, or the last body's height.
        return new Box(steps, block.kind(), shape, x, y, boxWidth, cursorY - y,
            pieces, mouths, children);
    }

    private static Piece piece(PieceKind kind, int x, int y, int width, int height, String text,
                               int index) {
        return new Piece(kind, x, y, width, height, text, lines(text), index);
    }

    private static List<Integer> append(List<Integer> steps, int slot, int index) {
        // A fresh list for each child, so siblings never share or alter their parent's steps.
        var longer = new ArrayList<>(steps);
        longer.add(slot);
        longer.add(index);
        return longer;
    }
}
