package telretra.lang.vm;

/**
 * The whole state of a {@link VirtualMachine} as an opaque byte image, taken by {@link
 * VirtualMachine#snapshot()} and put back by {@link VirtualMachine#restore(VmSnapshot)}. The image
 * is what persistence stores; the snapshot owns the array it is given.
 */
public final class VmSnapshot {

  private final byte[] bytes;

  public VmSnapshot(byte[] bytes) {
    this.bytes = bytes;
  }

  /** The image itself, uncopied, for the machine's own reading. */
  byte[] sharedBytes() {
    return bytes;
  }

  /** A copy of the image. */
  public byte[] bytes() {
    return bytes.clone();
  }

  /** The image's length in bytes. */
  public int size() {
    return bytes.length;
  }
}
