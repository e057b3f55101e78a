package telretra.lang.blocks;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import telretra.lang.profile.LanguageFeature;

/**
 * One block of a document.
 *
 * <p>The blocks the block contains live in its {@link #slots()} and nothing else.
 *
 * @param kind what it is
 * @param start the offset of its first character
 * @param end the offset past its last character
 * @param fields its fields, in order and disjoint
 * @param slots the holes inside it, in order
 * @param features the features it needs
 */
public record Block(
    BlockKind kind,
    int start,
    int end,
    List<Field> fields,
    List<Slot> slots,
    Set<LanguageFeature> features
) implements Ranged {

  public Block {
    fields = List.copyOf(fields);
    slots = List.copyOf(slots);
    // Features are copied into an EnumSet, so iteration follows LanguageFeature's declaration
    // order and the block's set cannot be modified afterwards.
    features = copyOf(features);
    // A block always spans at least one character, unlike a slot, which may be empty.
    if (start < 0 || end <= start) {
      throw new IllegalArgumentException("Block " + kind + " [" + start + ", " + end + ")");
    }
    Ranged.checkInside(fields, start, end, "Field of " + kind);
    Ranged.checkInside(slots, start, end, "Slot of " + kind);
    // This relies on both lists being in order, which the two checkInside calls above have just
    // ensured.
    Ranged.checkDisjoint(fields, slots);
  }

  /** The field with {@code role}, or empty if the block has none of that role. */
  public Optional<Field> field(FieldRole role) {
    // If several fields share a role, the first one in order is returned.
    for (Field field : fields) {
      if (field.role() == role) {
        return Optional.of(field);
      }
    }
    return Optional.empty();
  }

  /** The slot with {@code role}, or empty if that hole is not there. */
  public Optional<Slot> slot(SlotRole role) {
    for (Slot slot : slots) {
      if (slot.role() == role) {
        return Optional.of(slot);
      }
    }
    return Optional.empty();
  }

  private static Set<LanguageFeature> copyOf(Collection<LanguageFeature> source) {
    Set<LanguageFeature> copy = EnumSet.noneOf(LanguageFeature.class);
    copy.addAll(source);
    return Collections.unmodifiableSet(copy);
  }
}
