package telretra.lang.blocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import telretra.compat.RuntimeCompat;

/**
 * How to reach a block from the document: alternating, starting at the document — an index into the
 * document; a {@linkplain Slot slot} of that block; an index within that slot; and so on.
 *
 * @param steps at least one, an odd number of them, none negative
 */
public record BlockPath(List<Integer> steps) {

  public BlockPath {
    steps = List.copyOf(steps);
    // An even count would end on a slot rather than a block. For example, [2, 1, 0] means item 2,
    // its slot 1, and block 0 in that slot.
    if (steps.size() % 2 == 0 || steps.stream().anyMatch(step -> step < 0)) {
      throw new IllegalArgumentException("Not a block path: " + steps);
    }
  }

  /** The {@code index}-th top-level block. */
  public static BlockPath item(int index) {
    return new BlockPath(List.of(index));
  }

  /** The block that lives in {@code slot} of the block at this path, at {@code index} of it. */
  public BlockPath child(int slot, int index) {
    List<Integer> longer = new ArrayList<>(steps);
    longer.add(slot);
    longer.add(index);
    return new BlockPath(longer);
  }

  /** The block this block lives in, or empty for a top-level block. */
  public Optional<BlockPath> parent() {
    // Dropping the last slot and index leaves a path whose length is still odd.
    return steps.size() == 1
        ? Optional.empty()
        : Optional.of(new BlockPath(steps.subList(0, steps.size() - 2)));
  }

  /** The index of the block within its container. */
  public int index() {
    return RuntimeCompat.getLast(steps);
  }

  /** The slot of its container that it lives in; {@code 0} for a top-level block. */
  public int slot() {
    // The second-to-last step is the slot. A top-level block sits in the document's single slot 0.
    return steps.size() == 1 ? 0 : steps.get(steps.size() - 2);
  }

  /** The place this block stands at. */
  public Place place() {
    // A top-level block yields a null owner, which Place accepts only together with slot 0.
    return new Place(parent().orElse(null), slot(), index());
  }
}
