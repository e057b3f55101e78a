package telretra.lang.sema;

import java.util.List;
import java.util.Optional;

import telretra.lang.types.CType;

/**
 * How an object is initialized: its (completed) type and size, whether its storage is zeroed
 * first, and the writes that follow, sorted by offset and never overlapping.
 *
 * @param type the initialized type, an incomplete array completed by its initializer
 * @param size the object's size in bytes
 * @param zeroFilled whether every byte not written is zero (a braced or static initializer)
 * @param writes the writes, in offset order
 */
public record Initialization(CType type, long size, boolean zeroFilled, List<InitialWrite> writes) {

  public Initialization {
    writes = List.copyOf(writes);
  }

  /** Returns the write covering exactly {@code size} bytes at {@code offset}, if there is one. */
  public Optional<InitialWrite> writeAt(long offset, long size) {
    for (InitialWrite write : writes) {
      if (write.offset() == offset && write.size() == size && !write.isBitField()) {
        return Optional.of(write);
      }
    }
    return Optional.empty();
  }
}
