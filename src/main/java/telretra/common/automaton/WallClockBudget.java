package telretra.common.automaton;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongSupplier;

import telretra.content.runtime.BudgetPolicy;

/**
 * A global wall-clock budget per server tick.
 *
 * <p>Every slice run through {@link #execute} is timed. At the end of each tick the spend is added to a
 * window; once the window is full and its average passes the configured budget, every machine's cycle
 * budget is scaled down through the proportional {@link #scale}, and it is doubled back up when the
 * average falls under three quarters of the budget. A {@code 0} budget turns the throttle off.
 */
public final class WallClockBudget implements BudgetPolicy, Executor {
    /** Ticks per measurement window. */
    public static final int WINDOW_TICKS = 20;

    /** The unthrottled scale: a nominal budget passes untouched. */
    public static final long SCALE_ONE = 1024L;

    /** The lowest scale, a sixteenth of nominal. */
    public static final long FLOOR = SCALE_ONE / 16;

    /** Runs slices on the delegate and adds up their measured nanos. */
    private final SliceTimer timer;

    private long budgetNanos;

    /** The delegate plus its spend. */
    private record SliceTimer(LongSupplier nanos, Executor delegate, LongAdder spent) implements Executor {
        @Override
        public void execute(final Runnable slice) {
            // Time is taken inside the delegated task, so waiting in the delegate's queue is not
            // charged. The finally block still charges a slice that throws.
            delegate.execute(() -> {
                final long started = nanos.getAsLong();
                try {
                    slice.run();
                } finally {
                    spent.add(nanos.getAsLong() - started);
                }
            });
        }
    }

    private long scale = SCALE_ONE;
    private long windowNanos;
    private int windowTicks;
    private long throttledTicks;

    /** The previous tick's spend. */
    private long lastTickNanos;

    public WallClockBudget(final long budgetNanos, final LongSupplier clock, final Executor delegate) {
        if (budgetNanos < 0L) {
            throw new IllegalArgumentException("Negative global budget " + budgetNanos);
        }
        this.budgetNanos = budgetNanos;
        // The LongAdder takes concurrent adds from whatever threads the delegate runs slices on.
        this.timer = new SliceTimer(clock, delegate, new LongAdder());
    }

    /** Runs the slice through the timer, so its time is charged. */
    @Override
    public void execute(final Runnable slice) {
        timer.execute(slice);
    }

    @Override
    public long effectiveBudget(final long nominalBudget, final long previousTickCycles) {
        if (scale == SCALE_ONE) {
            return nominalBudget;
        }
        // Nominal 1000 at scale 256 gives 250. While throttled the result is never below 1, even
        // for a nominal 0. An overflowing product throws ArithmeticException.
        return Math.max(1L, Math.multiplyExact(nominalBudget, scale) / SCALE_ONE);
    }

    /** Closes the tick: reads what was spent, maintains the scale. */
    public void endTick() {
        // The spend is reset every tick, even with the throttle off, so lastTickNanos stays
        // current.
        lastTickNanos = timer.spent().sumThenReset();

        if (budgetNanos == 0L) {
            return;
        }

        if (scale < SCALE_ONE) {
            // Counts the tick just closed, which ran under the scale set before it.
            throttledTicks += 1L;
        }

        windowNanos += lastTickNanos;
        windowTicks++;
        if (windowTicks < WINDOW_TICKS) {
            return;
        }

        final long averageNanos = windowNanos / WINDOW_TICKS;
        // With a 5 ms budget, a 10 ms average halves scale 1024 to 512. A 100 ms average gives 51,
        // which is raised to the floor of 64.
        if (averageNanos > budgetNanos) {
            // Over budget: scale straight to the ratio that fits, not below the floor.
            scale = Math.max(FLOOR, scale * budgetNanos / averageNanos);
        } else if (averageNanos < budgetNanos * 3 / 4 && scale < SCALE_ONE) {
            // Under three quarters: double back up; the gap keeps a hovering tick from bouncing the scale.
            scale = Math.min(SCALE_ONE, scale * 2);
        }

        // Windows do not overlap; the next one starts empty.
        windowNanos = 0L;
        windowTicks = 0;
    }

    /** Sets the per-tick budget. {@code 0} turns the throttle off and resets the scale and window. */
    public void setBudgetNanos(final long budgetNanos) {
        if (budgetNanos < 0L) {
            throw new IllegalArgumentException("Negative global budget " + budgetNanos);
        }
        this.budgetNanos = budgetNanos;
        // A nonzero change keeps the current scale and partial window.
        if (budgetNanos == 0L) {
            scale = SCALE_ONE;
            windowNanos = 0L;
            windowTicks = 0;
        }
    }

    public long budgetNanos() {
        return budgetNanos;
    }

    public long scale() {
        return scale;
    }

    public boolean throttled() {
        return scale < SCALE_ONE;
    }

    /** Ticks spent below full scale. */
    public long throttledTicks() {
        return throttledTicks;
    }

    /** The last finished tick's spend, in nanoseconds. */
    public long lastTickNanos() {
        return lastTickNanos;
    }
}
