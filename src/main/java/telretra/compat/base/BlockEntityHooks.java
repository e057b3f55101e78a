package telretra.compat.base;

import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;

/** Block entity hooks. Implemented by game classes. */
public interface BlockEntityHooks {

  /** Saves persistent data. */
  default void saveData(DataOut data) {}

  /** Loads persistent data. */
  default void loadData(DataIn data) {}

  /** Whether block entity syncs to client. */
  default boolean syncsToClient() {
    // Default false: the shell then returns the superclass update tag and a null update packet.
    return false;
  }

  /** Whether block entity carries data to drops. */
  default boolean carries() {
    // When false, the shell never calls saveCarried or loadCarried.
    return false;
  }

  /** Writes carried data. */
  default void saveCarried(DataOut data) {}

  /** Reads carried data. */
  default void loadCarried(DataIn data) {}
}
