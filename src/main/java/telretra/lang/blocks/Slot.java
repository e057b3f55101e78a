package telretra.lang.blocks;

import java.util.List;

/**
 * A hole in a block: a socket for at most one block, or a list of them.
 *
 * @param role what the hole is
 * @param shape what the hole accepts and how its blocks stand
 * @param start the start of the hole
 * @param end the end of the hole; not before {@code start}
 * @param blocks the blocks in the hole, in order
 */
public record Slot(SlotRole role, SlotShape shape, int start, int end, List<Block> blocks)
    implements Ranged {

  public Slot {
    blocks = List.copyOf(blocks);
    // A slot may be empty: start equal to end is allowed, unlike for a block or a field.
    if (start < 0 || end < start) {
      throw new IllegalArgumentException("Slot " + role + " [" + start + ", " + end + ")");
    }
    // A socket holds at most one block, and possibly none.
    if (!shape.isList() && blocks.size() > 1) {
      throw new IllegalArgumentException("Socket " + role + " holds " + blocks.size() + " blocks");
    }
    Ranged.checkInside(blocks, start, end, "Block in slot " + role);
    // BlockDocument applies this same kind check to its top-level items.
    checkFits(shape, blocks, role);
  }

  /** Checks that every block may stand in a slot of {@code shape}, by its kind. */
  static void checkFits(SlotShape shape, List<Block> blocks, SlotRole role) {
    for (Block block : blocks) {
      if (!shape.accepts(block.kind())) {
        throw new IllegalArgumentException(block.kind() + " does not fit the " + shape + " slot " + role);
      }
    }
  }

  /** Whether the hole holds no block. */
  public boolean isEmpty() {
    return blocks.isEmpty();
  }
}
