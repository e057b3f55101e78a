package telretra.lang.blocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.LineMap;

/**
 * A whole block document: a source text and the list of blocks that covers it.
 *
 * @param path the source path
 * @param text the source they describe
 * @param shape the form the top level takes: declarations or statements
 * @param items the top-level blocks, in order and disjoint
 */
public record BlockDocument(String path, String text, SlotShape shape, List<Block> items) {

  public BlockDocument {
    items = List.copyOf(items);
    if (shape != SlotShape.DECLARATIONS && shape != SlotShape.STATEMENTS) {
      throw new IllegalArgumentException("A document is not a list of " + shape);
    }
    Ranged.checkInside(items, 0, text.length(), "Item");
    Slot.checkFits(shape, items, SlotRole.ITEMS);
    // Only whitespace may stand between the top-level blocks.
    int cursor = 0;
    for (int i = 0; i <= items.size(); i++) {
      int next = i < items.size() ? items.get(i).start() : text.length();
      for (int offset = cursor; offset < next; offset++) {
        if (!isBlank(text, offset)) {
          throw new IllegalArgumentException("No block covers offset " + offset);
        }
      }
      cursor = i < items.size() ? items.get(i).end() : next;
    }
  }

  /** The block at {@code path}, or empty if the path leads off the tree. */
  public Optional<Block> resolve(BlockPath path) {
    List<Integer> steps = path.steps();
    List<Block> level = items;
    for (int i = 0; ; i += 2) {
      int index = steps.get(i);
      if (index >= level.size()) {
        return Optional.empty();
      }
      Block block = level.get(index);
      if (i + 1 == steps.size()) {
        return Optional.of(block);
      }
      int slot = steps.get(i + 1);
      if (slot >= block.slots().size()) {
        return Optional.empty();
      }
      level = block.slots().get(slot).blocks();
    }
  }

  /**
   * The slot at coordinate {@code (owner, slot)}.
   *
   * @param owner the block the slot belongs to, or {@code null} for the document's blocks
   */
  public Optional<Slot> slot(@Nullable BlockPath owner, int slot) {
    if (owner == null) {
      return slot == 0
          ? Optional.of(new Slot(SlotRole.ITEMS, shape, 0, text.length(), items))
          : Optional.empty();
    }
    return resolve(owner)
        .filter(block -> slot >= 0 && slot < block.slots().size())
        .map(block -> block.slots().get(slot));
  }

  /** The innermost block whose span holds {@code offset}, or empty. */
  public Optional<BlockPath> pathAt(int offset) {
    return innermost(offset, offset + 1, false);
  }

  /**
   * The innermost block everything from {@code start} to {@code end} is a part of. A bare caret
   * just past the end of a block counts as inside it.
   */
  public Optional<BlockPath> pathCovering(int start, int end) {
    Optional<BlockPath> covering = innermost(start, Math.max(end, start + 1), false);
    if (covering.isEmpty() && end <= start && start > 0) {
      return innermost(start - 1, start, false);
    }
    return covering;
  }

  /**
   * The innermost block the caret stands in; where no block holds it, the block ending at the
   * caret or the next block on the same line.
   */
  public Optional<BlockPath> pathNearCaret(int caret) {
    return innermost(caret, caret + 1, true);
  }

  /** The block whose span is exactly {@code [start, end)}. */
  public Optional<BlockPath> pathOf(int start, int end) {
    return outermost(start, end, true);
  }

  /** The outermost block starting at {@code offset}, or empty. */
  public Optional<BlockPath> outermostStartingAt(int offset) {
    return outermost(offset, offset + 1, false);
  }

  /**
   * The listed blocks that start on {@code line}, outermost first; empty for a line outside the
   * map.
   *
   * @param lines the line map
   * @param line a 1-based line
   */
  public List<BlockPath> startingOnLine(LineMap lines, int line) {
    if (line < 1 || line > lines.lineCount()) {
      return List.of();
    }
    int from = lines.lineStart(line);
    int to = lines.lineEnd(line);
    List<BlockPath> found = new ArrayList<>();
    Deque<Visit> pending = new ArrayDeque<>();
    for (int i = items.size() - 1; i >= 0; i--) {
      // A document's items are always listed, whatever their kind.
      pending.push(new Visit(BlockPath.item(i), items.get(i), true));
    }
    while (!pending.isEmpty()) {
      Visit visit = pending.pop();
      Block block = visit.block();
      if (block.end() <= from || block.start() >= to) {
        continue;
      }
      if (visit.listed() && block.start() >= from) {
        found.add(visit.path());
      }
      for (int s = block.slots().size() - 1; s >= 0; s--) {
        Slot slot = block.slots().get(s);
        for (int i = slot.blocks().size() - 1; i >= 0; i--) {
          pending.push(new Visit(visit.path().child(s, i), slot.blocks().get(i),
              slot.shape().isVertical()));
        }
      }
    }
    return List.copyOf(found);
  }

  /** A block to visit by {@link #startingOnLine}, and whether it is listed. */
  private record Visit(BlockPath path, Block block, boolean listed) {
  }

  private Optional<BlockPath> innermost(int start, int end, boolean nearCaret) {
    List<Integer> steps = new ArrayList<>();
    List<Block> level = items;
    // The top level counts as a vertical list.
    boolean listed = true;
    int slot = -1;
    for (;;) {
      int index = indexContaining(level, start);
      if (index >= 0 && end > level.get(index).end()) {
        index = -1; // the range runs past the block holding its start
      }
      if (index < 0 && nearCaret && listed) {
        index = indexBeside(level, start);
      }
      if (index < 0) {
        return steps.isEmpty() ? Optional.empty() : Optional.of(new BlockPath(steps));
      }
      if (slot >= 0) {
        steps.add(slot);
      }
      steps.add(index);
      Block block = level.get(index);
      slot = slotHolding(block, start, end);
      if (slot < 0) {
        return Optional.of(new BlockPath(steps));
      }
      Slot holding = block.slots().get(slot);
      level = holding.blocks();
      listed = holding.shape().isVertical();
    }
  }

  /**
   * The path to the outermost block starting at {@code start}, and also ending at {@code end} when
   * {@code sameEnd} is set.
   */
  private Optional<BlockPath> outermost(int start, int end, boolean sameEnd) {
    List<Integer> steps = new ArrayList<>();
    List<Block> level = items;
    for (;;) {
      int index = indexContaining(level, start);
      if (index < 0) {
        return Optional.empty();
      }
      steps.add(index);
      Block block = level.get(index);
      if (block.start() == start && (!sameEnd || block.end() == end)) {
        return Optional.of(new BlockPath(steps));
      }
      int slot = slotHolding(block, start, end);
      if (slot < 0) {
        return Optional.empty();
      }
      steps.add(slot);
      level = block.slots().get(slot).blocks();
    }
  }

  /** The index of the block in {@code level} whose span holds {@code offset}, or {@code -1}. */
  private static int indexContaining(List<Block> level, int offset) {
    int low = 0;
    int high = level.size() - 1;
    while (low <= high) {
      int mid = (low + high) >>> 1;
      Block block = level.get(mid);
      if (offset < block.start()) {
        high = mid - 1;
      } else if (offset < block.end()) {
        return mid;
      } else {
        low = mid + 1;
      }
    }
    return -1;
  }

  /**
   * The block the caret stands beside: a block ending at the caret, else the next block when no
   * line break stands between the caret and its start; {@code -1} if neither.
   */
  private int indexBeside(List<Block> level, int caret) {
    int low = 0;
    int high = level.size();
    while (low < high) {
      int mid = (low + high) >>> 1;
      if (level.get(mid).start() < caret) {
        low = mid + 1;
      } else {
        high = mid;
      }
    }
    if (low > 0 && level.get(low - 1).end() == caret) {
      return low - 1;
    }
    int lineEnd = text.indexOf('\n', caret);
    return low < level.size() && (lineEnd < 0 || lineEnd >= level.get(low).start()) ? low : -1;
  }

  private static int slotHolding(Block block, int start, int end) {
    List<Slot> slots = block.slots();
    for (int s = 0; s < slots.size(); s++) {
      if (slots.get(s).start() <= start && end <= slots.get(s).end()) {
        return s;
      }
    }
    return -1;
  }

  /**
   * Whether the character at {@code offset} is blank: whitespace, or a byte-order mark at the very
   * front.
   */
  static boolean isBlank(String text, int offset) {
    char c = text.charAt(offset);
    return isWhiteSpace(c) || offset == 0 && c == '\ufeff';
  }

  /** Whitespace as the grammar sees it: C's set, not {@link Character#isWhitespace}'s. */
  static boolean isWhiteSpace(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u000B' || c == '\f';
  }
}
