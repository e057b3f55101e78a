package telretra.editor.blocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockEdit;
import telretra.lang.blocks.BlockKind;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.PaletteEntry;
import telretra.lang.blocks.Place;
import telretra.lang.blocks.Slot;
import telretra.lang.blocks.SlotShape;

/**
 * One drag of a block: a move of blocks already in the document, or a palette block being placed.
 * The view feeds it screen points and reads back where a drop would land.
 *
 * <p>The answer is {@link #target}: while {@code dragging} over the document, a full Place (owner,
 * slot, index) together with the rectangle the insertion preview is drawn along, otherwise
 * {@code empty}. The {@link #overPalette} flag tells the view that the pointer is over the palette.
 *
 * <p>{@link #release} is the commit: {@code BlockEdit.Move} for a move, {@code BlockEdit.Fill} when
 * palette text lands in a slot that is not a list, {@code BlockEdit.Insert} when it lands anywhere
 * else, and a removal when a moved block is dropped on the palette.
 */
public final class BlockDrag {

  /** How far the mouse has to travel before a press becomes a drag; anything smaller is clicking. */
  public static final int THRESHOLD = 4;

  /** Where a drop lands and its preview; a zero height is an insertion bar, a zero width an inline marker. */
  public record Target(Place place, int x, int y, int width, int height) { }

  /**
   * The document is captured at construction; stale() compares it with what the layout shows now.
   */
  private final BlockLayout layout;
  private final BlockDocument document;
  private final @Nullable BlockPath source;
  private final int count;
  private final String text;
  private final List<BlockKind> kinds;
  private final int pressX;
  private final int pressY;

  private boolean dragging;
  private boolean overPalette;
  private Optional<Target> target = Optional.empty();

  private BlockDrag(final BlockLayout layout, final @Nullable BlockPath source, final int count,
    final String text, final List<BlockKind> kinds, final int pressX, final int pressY) {
    this.layout = layout;
    this.document = layout.document();
    this.source = source;
    this.count = count;
    this.text = text;
    // Copied so the kinds checked against target slots cannot change during the drag.
    this.kinds = List.copyOf(kinds);
    this.pressX = pressX;
    this.pressY = pressY;
  }

  /**
   * Upon a pressed mouse: picks up the block under the pointer, or nothing when no block is hit.
   */
  public static Optional<BlockDrag> press(final BlockLayout layout, final int screenX,
    final int screenY, final boolean alt) {
    final var document = layout.document();
    return layout.hit(screenX, screenY).map(hit -> {
      final var path = hit.path();
      // The hit path must name a slot of the document; otherwise this throws.
      final var holder = document.slot(path.parent().orElse(null), path.slot()).orElseThrow();
      // In a statement list the pressed block takes every block below it along; with alt, or in
      // any other slot, only the pressed block is lifted.
      final var count = (!alt && holder.shape() == SlotShape.STATEMENTS)
        ? holder.blocks().size() - path.index() : 1;
      final var kinds = new ArrayList<BlockKind>();
      for (final var block : holder.blocks().subList(path.index(), path.index() + count)) {
        kinds.add(block.kind());
      }
      return new BlockDrag(layout, path, count, "", kinds, screenX, screenY);
    });
  }

  /** Lifting a palette block right away: there is no press, it has been grabbed. */
  public static BlockDrag fromPalette(final BlockLayout layout, final PaletteEntry entry) {
    // Palette drags start as dragging, so the press spot at 0,0 and THRESHOLD never apply.
    final var drag = new BlockDrag(layout, null, 1, entry.text(), List.of(entry.kind()), 0, 0);
    drag.dragging = true;
    return drag;
  }

  /** The block being moved, or {@code empty} for one that has been lifted from the palette. */
  public Optional<BlockPath> source() {
    return Optional.ofNullable(source);
  }

  /** How many blocks a move takes: 1 for a single block, the rest of the list for a statement's press. */
  public int count() {
    return count;
  }

  /**
   * Stays false until the pointer passes THRESHOLD, and never goes back to false.
   */
  public boolean dragging() {
    return dragging;
  }

  /** While dragging: is the pointer over the palette? */
  public boolean overPalette() {
    return overPalette;
  }

  /**
   * This holds the result of the last move; release does not look the target up again.
   */
  public Optional<Target> target() {
    return target;
  }

  /**
   * Follows the pointer. Nothing happens until it has left the press spot by more than
   * {@link #THRESHOLD}; from then on the target is looked up in layout coordinates.
   *
   * @param screenX  pointer-horizontal, screen coordinates
   * @param screenY  pointer-vertical, screen coordinates
   * @param palette  does the pointer view the palette
   */
  public void move(final int screenX, final int screenY, final boolean palette) {
    // A travel of exactly THRESHOLD still counts as clicking. Once dragging, every move updates
    // the target.
    if (!dragging && Math.abs(screenX - pressX) <= THRESHOLD
      && Math.abs(screenY - pressY) <= THRESHOLD) {
      return;
    }
    dragging = true;
    overPalette = palette;
    // Over the palette, or once the layout shows another document, there is no target.
    target = (palette || stale())
      ? Optional.empty()
      : find(layout.layoutX(screenX), layout.layoutY(screenY));
  }

  /** The layout no longer shows the document the drag started on. */
  private boolean stale() {
    return !document.equals(layout.document());
  }

  /** The commit, or empty when nothing was dragged, no target was found, or the drag is stale. */
  public Optional<BlockEdit> release() {
    // A press released without passing THRESHOLD commits nothing, so it stays a click.
    if (!dragging || stale()) {
      return Optional.empty();
    }
    final var from = source;
    if (overPalette) {
      // Over the palette a move removes its blocks; a drag from the palette changes nothing.
      return from == null
        ? Optional.empty() : Callee.removal(document, from, count, layout.callees());
    }
    return target.map(drop -> {
      final var place = drop.place();
      final var owner = place.owner();
      if (from != null) {
        // The flag tells the edit whether the tail of a statement list moves, or a single block.
        return new BlockEdit.Move(from, count > 1, place);
      }
      // Palette text landing in a slot that is not a list fills that slot; anywhere else it
      // becomes a block of its own.
      return owner != null
        && !document.slot(owner, place.slot()).orElseThrow().shape().isList()
          ? new BlockEdit.Fill(owner, place.slot(), text)
          : new BlockEdit.Insert(place, text);
    });
  }

  private Optional<Target> find(final int x, final int y) {
    final var candidates = new ArrayList<Target>();
    // The chain runs from shallow to deep, so its last entry is the innermost block.
    final var chain = layout.chainAt(x, y);
    if (!chain.isEmpty()) {
      // Empty slots of the deepest block under the pointer come first.
      final var deepest = chain.get(chain.size() - 1);
      for (final var piece : deepest.box().pieces()) {
        final var pieceY = deepest.top() + piece.y();
        if (piece.kind() == BlockLayout.PieceKind.EMPTY
          && BlockLayout.inside(x, y, piece.x(), pieceY, piece.width(), piece.height())) {
          candidates.add(new Target(new Place(deepest.path(), piece.index(), 0),
            piece.x(), pieceY, piece.width(), piece.height()));
        }
      }
      // Then every block under the pointer, from deep to shallow: its mouths under the pointer,
      // then the inline spot around the child it holds.
      for (var i = chain.size() - 1; i >= 0; i--) {
        final var at = chain.get(i);
        for (final var mouth : at.box().mouths()) {
          final var mouthTop = at.top() + mouth.y();
          if (y >= mouthTop && y < mouthTop + mouth.height()) {
            candidates.add(inMouth(at, mouth, y));
          }
        }
        // The innermost block has no child in the chain, so it has no inline spot.
        if (i + 1 < chain.size()) {
          final var around = inline(at, chain.get(i + 1), x);
          if (around != null) {
            candidates.add(around);
          }
        }
      }
    }
    // The top-level spot is always the last resort, so a drop outside every block still has a
    // candidate.
    candidates.add(topLevel(y));
    for (final var candidate : candidates) {
      // A drop onto the moved blocks' own place, or inside them, offers no target.
      if (ownPlace(candidate.place())) {
        return Optional.empty();
      }
      if (accepts(candidate.place())) {
        return Optional.of(candidate);
      }
    }
    return Optional.empty();
  }

  /** Between the placed statements, at half height, or a bar for the empty mouth. */
  private static Target inMouth(final BlockLayout.Placed at, final BlockLayout.Mouth mouth,
    final int y) {
    final var stacked = new ArrayList<BlockLayout.Box>();
    for (final var child : at.box().children()) {
      final var steps = child.steps();
      // The second-to-last step of a child's path is its slot, and the last is its index.
      if (steps.get(steps.size() - 2) == mouth.slot()) {
        stacked.add(child);
      }
    }
    var index = 0;
    while (index < stacked.size()) {
      // A pointer at or above a statement's midpoint inserts before it. For a statement at y 10
      // with height 20, and at.top() 100, the midpoint is 120: y 120 gives index 0 and y 121 gives
      // index 1.
      final var mid = at.top() + stacked.get(index).y() + stacked.get(index).height() / 2;
      if (mid >= y) {
        break;
      }
      index++;
    }
    // The bar sits at the top of the next statement, at the bottom of the last one, or at the
    // mouth's top when the mouth is empty.
    final var lineY = index < stacked.size()
      ? stacked.get(index).y()
      : stacked.isEmpty() ? mouth.y()
        : stacked.get(index - 1).y() + stacked.get(index - 1).height();
    return new Target(new Place(at.path(), mouth.slot(), index),
      mouth.x(), at.top() + lineY, mouth.width(), 0);
  }

  /**
   * The spot before or after a child in a horizontal list slot, picked by which half of the child
   * the pointer is in; {@code null} when the child sits in any other slot.
   *
   * @param at     the block holding the child
   * @param child  the next block in the chain under the pointer
   * @param x      pointer position, where the half of the child is decided
   */
  private @Nullable Target inline(final BlockLayout.Placed at, final BlockLayout.Placed child,
    final int x) {
    final var steps = child.path();
    final var slot = layout.document().slot(at.path(), steps.slot()).orElseThrow();
    if (!slot.shape().isList() || slot.shape().isVertical()) {
      return null;
    }
    final var box = child.box();
    // Exactly half counts as after. For a box at x 10 with width 30, x 25 and above drops after
    // the child.
    final var after = x >= box.x() + box.width() / 2;
    return new Target(new Place(at.path(), steps.slot(), steps.index() + (after ? 1 : 0)),
      after ? box.x() + box.width() : box.x(), child.top() + box.y(), 0, box.height());
  }

  /** With no block in range: between the top-level statements, at half height. */
  private Target topLevel(final int y) {
    final var items = layout.document().items().size();
    var index = 0;
    while (index < items) {
      final var mid = layout.top(index) + layout.item(index).height() / 2;
      if (mid >= y) {
        break;
      }
      index++;
    }
    // The bar is drawn 3 above the statement it precedes, or 3 below all content when it goes
    // last.
    final var lineY = index < items
      ? layout.top(index) - 3 : layout.contentHeight() + 3;
    // A null owner with slot 0 is the top-level list.
    return new Target(new Place(null, 0, index), 0, lineY, layout.contentWidth(), 0);
  }

  /** Does the target slot accept every kind this drag brings along, and may the moved blocks go there? */
  private boolean accepts(final Place place) {
    final var slot = document.slot(place.owner(), place.slot());
    // A missing slot, or a single kind it refuses, rejects the place.
    if (slot.isEmpty() || !kinds.stream().allMatch(slot.get().shape()::accepts)) {
      return false;
    }
    final var from = source;
    if (from == null) {
      return true;
    }
    // A move goes only from a list to a list, and leaves its own list only when the source has
    // no fixed default.
    final var holder = document.slot(from.parent().orElse(null), from.slot()).orElseThrow();
    return holder.shape().isList() && slot.get().shape().isList()
      && (sameList(place) || Callee.fixedDefault(document, from, layout.callees()).isEmpty());
  }

  /** Is the place in the list the moved blocks come from? */
  private boolean sameList(final Place place) {
    // This is only reached with a source present, because both callers return earlier without one.
    final var from = Objects.requireNonNull(source);
    return Objects.equals(place.owner(), from.parent().orElse(null))
      && place.slot() == from.slot();
  }

  /**
   * Is the place inside the moved blocks, or in their own list at or right after them?
   */
  private boolean ownPlace(final Place place) {
    final var from = source;
    if (from == null) {
      return false;
    }
    final var steps = from.steps();
    // The last step is the index inside the parent's slot; the steps before it name the parent and
    // slot.
    final var depth = steps.size() - 1;
    // A slot owned by one of the moved blocks or their descendants.
    final var owner = place.owner() == null ? List.<Integer>of() : place.owner().steps();
    // For a source at index 3 with count 2, an owner path whose step at that depth is 3 or 4 lies
    // inside the moved blocks.
    final var insideMoved = owner.size() > depth
      && owner.subList(0, depth).equals(steps.subList(0, depth))
      && owner.get(depth) >= from.index() && owner.get(depth) < from.index() + count;
    // Any index in the moved range, including the one just past it, is the origin.
    return insideMoved
      || sameList(place) && place.index() >= from.index()
      && place.index() <= from.index() + count;
  }

}
