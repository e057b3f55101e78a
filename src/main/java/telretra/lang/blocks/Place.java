package telretra.lang.blocks;

import org.jspecify.annotations.Nullable;

/**
 * A position between blocks: in a slot of a block, or in the document's own items.
 *
 * @param owner the block whose slot this is, or {@code null} for the document's items
 * @param slot which of {@code owner}'s slots; {@code 0} when {@code owner} is {@code null}
 * @param index how many blocks in the slot stand before this place
 */
public record Place(@Nullable BlockPath owner, int slot, int index) {

  public Place {
    // Zero is allowed for both counters. Whether index exceeds the slot's block count is not
    // checked here.
    if (slot < 0 || index < 0 || owner == null && slot != 0) {
      throw new IllegalArgumentException("Not a place: " + owner + " slot " + slot + " " + index);
    }
  }
}
