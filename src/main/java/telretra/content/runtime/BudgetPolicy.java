package telretra.content.runtime;

import java.util.Iterator;
import java.util.List;

/**
 * Maps the nominal cycle budget to the slice actually granted to automatons this tick.
 */
@FunctionalInterface
public interface BudgetPolicy {
  /**
   * The cycle budget granted this tick.
   *
   * @param nominal the configured cycle budget
   * @param previousTickCycles cycles consumed in the previous tick
   */
  long effectiveBudget(long nominal, long previousTickCycles);

  /** No slowdown: every slice gets the nominal budget. */
  static BudgetPolicy unlimited() {
    return (nominal, previous) -> nominal;
  }

  /**
   * Uniform slowdown: when the last tick used more than the global budget, every slice shrinks by
   * the same ratio (rounded down, floor 1).
   */
  static BudgetPolicy uniformSlowdown(final long globalCyclesPerTick) {
    if (globalCyclesPerTick <= 0) {
      throw new IllegalArgumentException("Global budget must be positive");
    }
    return (nominal, previous) -> {
      // At or below the global budget nothing shrinks.
      if (previous <= globalCyclesPerTick) {
        return nominal;
      }
      // multiplyExact throws rather than wrapping on overflow. Example: nominal 1000, global 5000,
      // previous 10000 gives 500.
      final long scaled = Math.multiplyExact(nominal, globalCyclesPerTick) / previous;
      // The floor of 1 keeps every slice from getting zero cycles.
      return Math.max(1, scaled);
    };
  }

  /**
   * Replays the slice budgets recorded in {@code live}, one per call, in order; fails once they run
   * out. The budgets are collected up front.
   */
  static BudgetPolicy recorded(final List<TickReport> live) {
    // Budgets run in tick order, then in slice order within each tick.
    final Iterator<Long> budgets =
        live.stream()
            .flatMap(t -> t.slices().stream())
            .map(TickReport.Slice::budget)
            .toList()
            .iterator();

    return (nominal, previous) -> {
      if (!budgets.hasNext()) {
        throw new IllegalStateException(
            "replay diverged: more slices than the recording holds (" + nominal + " nominal)");
      }
      // nominal and previous are ignored; only the recorded order decides each budget.
      return budgets.next();
    };
  }
}
