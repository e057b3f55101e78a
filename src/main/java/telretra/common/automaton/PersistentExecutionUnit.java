package telretra.common.automaton;

import telretra.content.runtime.ExecutionUnit;

/** An {@link ExecutionUnit} whose state can be saved. */
public interface PersistentExecutionUnit extends ExecutionUnit {

  /** The serialized state of this unit. */
  byte[] saveState();

  /** The seed of this unit. */
  long seed();
}
