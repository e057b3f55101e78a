package telretra.content.runtime;

/**
 * Scheduler settings.
 *
 * @param budgetPolicy    how nominal CPU cycles are converted into the budget for each tick
 * @param watchdogTicks   the watchdog threshold in ticks; must not be negative
 */
public record SchedulerConfig(BudgetPolicy budgetPolicy, int watchdogTicks) {

    public SchedulerConfig {
        // Zero is allowed.
        if (watchdogTicks < 0) {
            throw new IllegalArgumentException("Watchdog threshold must not be negative");
        }
    }

    public static SchedulerConfig defaults() {
        // An unlimited budget policy and a 100-tick watchdog.
        return new SchedulerConfig(BudgetPolicy.unlimited(), 100);
    }
}
