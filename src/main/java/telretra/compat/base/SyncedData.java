package telretra.compat.base;

import net.minecraft.network.syncher.EntityDataAccessor;

/** Synced entity data definitions. */
public interface SyncedData {

  /** Defines one accessor. */
  <T> void define(EntityDataAccessor<T> accessor, T initial);
}
