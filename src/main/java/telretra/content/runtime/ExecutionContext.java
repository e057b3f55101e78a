package telretra.content.runtime;

import telretra.content.world.EntityState;
import telretra.content.world.WorldCommand;
import telretra.content.world.WorldSnapshot;

/**
 * Everything a VM slice can read or emit while the world is frozen.
 *
 * <p>
 * The snapshot is taken before any slice of the tick runs, so what a program sees never depends
 * on what other slices of the same tick did.
 */
public interface ExecutionContext {

    /**
     * The same value for every slice of one tick.
     */
    long tick();

    WorldSnapshot snapshot();

    /** The running entity's own state, as read at the start of this tick. */
    EntityState self();

    /** Emits a world mutation; it reaches the real world only after all slices of the tick ran. */
    void emit(WorldCommand command);
}
