package telretra.lang.bytecode;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** Declares persistent storage for one global variable. */
public final class GlobalInfo {
  private final String name;
  private final int size;
  private final int alignment;
  private final byte[] initialBytes;
  private final String typeSpelling;
  private final boolean isConst;
  private final Span declaration;

  /** Creates exact-size zero-filled or exact initial-byte metadata. */
  public GlobalInfo(final String name, final int size, final int alignment,
      final byte[] initialBytes, final String typeSpelling,
      final boolean isConst, final Span declaration) {
    if (size < 0)
      throw new IllegalArgumentException(
          "Global " + name + " has negative size " + size);
    // bitCount of 1 means a power of two. Combined with the range, only 1, 2, 4, 8 and 16 pass.
    if (alignment < 1 || alignment > 16
        || Integer.bitCount(alignment) != 1)
      throw new IllegalArgumentException("Global " + name
          + ": alignment must be 1, 2, 4, 8 or 16, got " + alignment);
    // An empty array means zero-filled storage. Any other length must match size exactly, so
    // partial initialisers are rejected.
    if (initialBytes.length != 0 && initialBytes.length != size)
      throw new IllegalArgumentException("Global " + name + ": "
          + initialBytes.length + " initial bytes for size " + size);
    this.name = name;
    this.size = size;
    this.alignment = alignment;
    // The array is cloned so caller changes cannot alter the contents that equals and hashCode
    // depend on.
    this.initialBytes = initialBytes.clone();
    this.typeSpelling = typeSpelling;
    this.isConst = isConst;
    this.declaration = declaration;
  }

  /** Creates zero-filled global metadata. */
  public static GlobalInfo zeroed(final String name, final int size,
      final int alignment, final String typeSpelling) {
    // This always produces a non-const global without a declaration span.
    return new GlobalInfo(name, size, alignment, new byte[0], typeSpelling, false, Span.NONE);
  }

  /** Returns the global name. */
  public String name() {
    return name;
  }

  /** Returns the byte size. */
  public int size() {
    return size;
  }

  /** Returns the power-of-two alignment in bytes. */
  public int alignment() {
    return alignment;
  }

  /** Returns a copy of the initial bytes, or an empty array for zero-filled storage. */
  public byte[] initialBytes() {
    return initialBytes.clone();
  }

  /** Returns true when initial bytes replace exact-size zero initialisation. */
  public boolean isInitialised() {
    return initialBytes.length != 0;
  }

  /** Copies the initial bytes, if any, without exposing the internal array. */
  public void copyInitialBytesTo(final byte[] target, final int offset) {
    // Nothing is copied for zero-filled storage, so the target range must already hold zeros. The
    // target needs offset + size bytes of room, or arraycopy throws.
    System.arraycopy(initialBytes, 0, target, offset, initialBytes.length);
  }

  /** Returns the source type spelling. */
  public String typeSpelling() {
    return typeSpelling;
  }

  /** Returns whether the global is constant. */
  public boolean isConst() {
    return isConst;
  }

  /** Returns the declaration span. */
  public Span declaration() {
    return declaration;
  }

  /** Returns structural equality, including copied initial bytes. */
  @Override
  public boolean equals(@Nullable final Object other) {
    // Arrays.equals compares contents, whereas array equals would compare identity.
    return other instanceof GlobalInfo global && name.equals(global.name)
        && size == global.size && alignment == global.alignment
        && Arrays.equals(initialBytes, global.initialBytes)
        && typeSpelling.equals(global.typeSpelling)
        && isConst == global.isConst && declaration.equals(global.declaration);
  }

  /** Returns structural hash, including copied initial bytes. */
  @Override
  public int hashCode() {
    int result = name.hashCode();
    result = 31 * result + size;
    result = 31 * result + alignment;
    // Content-based hashing keeps hashCode consistent with equals.
    result = 31 * result + Arrays.hashCode(initialBytes);
    result = 31 * result + typeSpelling.hashCode();
    result = 31 * result + Boolean.hashCode(isConst);
    return 31 * result + declaration.hashCode();
  }

  /** Returns the name, type, and size. */
  @Override
  public String toString() {
    return "GlobalInfo[" + name + " : " + typeSpelling + ", " + size
        + " bytes]";
  }
}
