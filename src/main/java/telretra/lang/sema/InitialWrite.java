package telretra.lang.sema;

import telretra.lang.types.CType;

/**
 * One store of an initialization: {@code value} written as {@code type} at {@code offset} bytes
 * into the object. A bit-field write also names its bit offset and width within the unit at
 * {@code offset}.
 *
 * @param offset the byte offset in the initialized object
 * @param type the written type, unqualified
 * @param size the written size in bytes
 * @param bitOffset the first bit within the storage unit, for a bit-field
 * @param bitWidth the bit-field's width, or 0 for an ordinary write
 * @param value the written value
 */
public record InitialWrite(long offset, CType type, long size, int bitOffset, int bitWidth, InitialValue value) {

  /** Returns whether this write stores a bit-field. */
  public boolean isBitField() {
    return bitWidth > 0;
  }

  /** Returns the offset one past the last byte this write covers. */
  public long end() {
    return offset + size;
  }
}
