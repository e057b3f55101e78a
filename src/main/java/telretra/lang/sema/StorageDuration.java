package telretra.lang.sema;

/**
 * How long the storage of an object lasts.
 *
 * @see VariableSymbol#storageDuration()
 */
public enum StorageDuration {
  /** The object exists and retains its last-stored value for the whole program execution. */
  STATIC,
  /** The object exists, retaining its last-stored value, only during its block's execution. */
  AUTOMATIC,
  /** The object exists and retains its last-stored value for its thread's whole execution. */
  THREAD
}
