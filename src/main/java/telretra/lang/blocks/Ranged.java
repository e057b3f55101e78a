package telretra.lang.blocks;

import java.util.List;

/** Something that stands at a span of the document: a field, a slot, or a block. */
sealed interface Ranged permits Block, Field, Slot {

  /** The start of the span. */
  int start();

  /** The end of the span. */
  int end();

  /** Checks that the parts are in order, do not overlap, and lie within {@code [start, end)}. */
  static void checkInside(List<? extends Ranged> parts, int start, int end, String what) {
    // The cursor starts at the container's start, so the first part cannot begin before it.
    // Neighbouring parts may touch but not overlap.
    int cursor = start;
    for (Ranged part : parts) {
      // A part's own start-before-end rule is enforced by the Block, Field and Slot constructors,
      // not here.
      if (part.start() < cursor || part.end() > end) {
        throw new IllegalArgumentException(
            what
                + " ["
                + part.start()
                + ", "
                + part.end()
                + ") overlaps the previous one or lies outside ["
                + start
                + ", "
                + end
                + ")");
      }
      cursor = part.end();
    }
  }

  /** Checks that no field overlaps a slot; both lists are in order. */
  static void checkDisjoint(List<Field> fields, List<Slot> slots) {
    int s = 0;
    for (Field field : fields) {
      // Slots ending at or before the field are skipped, so touching spans are not overlaps. s
      // only moves forward, making this one pass over both lists.
      while (s < slots.size() && slots.get(s).end() <= field.start()) {
        s++;
      }
      if (s < slots.size() && slots.get(s).start() < field.end()) {
        Slot slot = slots.get(s);
        throw new IllegalArgumentException(
            "Field ["
                + field.start()
                + ", "
                + field.end()
                + ") overlaps slot ["
                + slot.start()
                + ", "
                + slot.end()
                + ")");
      }
    }
  }
}
