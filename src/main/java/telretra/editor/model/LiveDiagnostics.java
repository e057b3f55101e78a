package telretra.editor.model;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.common.terminal.Marker;

/// Keeps the editor's diagnostics current while the text is edited, compiling off the calling thread.
///
/// - Debounce. An edit is parked and submitted only after [#DEBOUNCE_TICKS] ticks without a newer edit; each edit replaces the parked text and restarts the count.
/// - One compile at a time. While a compile is in flight nothing new is submitted; the parked text waits for it to finish.
/// - Generations. Every edit bumps a generation, a submit carries the one it was made under, and its markers are delivered only if no edit came since.
///
/// The worker and the main thread are injected executors; the completion runs on the main thread. [#workerThreads()] builds daemon threads with [#WORKER_STACK_BYTES] of stack.
public final class LiveDiagnostics {
    /// The ticks a parked edit waits before it is compiled.
    public static final int DEBOUNCE_TICKS = 3;

    /// The stack [#workerThreads()] gives a compile, 8 MiB.
    public static final long WORKER_STACK_BYTES = 8L << 20;

    /// Compiles a text into markers. A throw counts as no answer.
    private final Function<String, List<Marker>> compile;
    /// Runs compiles.
    private final Executor worker;
    /// Runs completions, where the state of this object is touched.
    private final Executor mainThread;
    /// Receives delivered markers, on the main thread.
    private final Consumer<List<Marker>> deliver;

    /// The parked edit, `null` when nothing waits.
    private @Nullable String pending;
    /// The ticks left before [#pending] is submitted.
    private int ticksLeft;
    /// Whether a compile is running.
    private boolean inFlight;
    /// The edit counter, stamped onto each submit and compared at delivery.
    private int generation;
    /// The most recent delivery.
    private @Nullable Delivered last;

    /// A delivered compile answer together with the text it was compiled from.
    ///
    /// @param text    the text the markers were compiled from
    /// @param markers what the compile reported
    public record Delivered(String text, List<Marker> markers) {
    }

    public LiveDiagnostics(final Function<String, List<Marker>> compile, final Executor worker, final Executor mainThread,
                           final Consumer<List<Marker>> deliver) {
        this.compile = compile;
        this.worker = worker;
        this.mainThread = mainThread;
        this.deliver = deliver;
    }

    /// A thread factory for the worker: daemon threads with [#WORKER_STACK_BYTES] of stack.
    public static ThreadFactory workerThreads() {
        return runnable -> {
            final Thread thread = new Thread(null, runnable, "telretra-editor-compile", WORKER_STACK_BYTES);
            thread.setDaemon(true);
            return thread;
        };
    }

    /// Parks the edited text, restarts the debounce and starts a new generation.
    public void edited(final String text) {
        pending = text;
        ticksLeft = DEBOUNCE_TICKS;
        generation++;
    }

    /// Counts down the debounce of a parked edit and submits it to the worker when it runs out, unless a compile is already in flight.
    public void tick() {
        if (pending == null || inFlight) {
            return;
        }
        if (--ticksLeft > 0) {
            return;
        }
        final String text = pending;
        final int submitted = generation;
        pending = null;
        inFlight = true;
        try {
            worker.execute(() -> compileAndDeliver(text, submitted));
        } catch (RejectedExecutionException e) {
            /* The worker refused the task: nothing is running. */
            inFlight = false;
        }
    }

    /// Runs on the worker and hands the result to the main thread. A failed compile delivers nothing but still frees the slot.
    private void compileAndDeliver(final String text, final int submitted) {
        @Nullable List<Marker> result = null;
        try {
            result = tryCompile(text);
        } finally {
            final @Nullable List<Marker> markers = result;
            mainThread.execute(() -> {
                inFlight = false;
                /* Markers compiled from a text that has since been edited are dropped. */
                if (markers != null && submitted == generation) {
                    last = new Delivered(text, markers);
                    deliver.accept(markers);
                }
            });
        }
    }

    /// The compile's answer, or `null` when it threw.
    private @Nullable List<Marker> tryCompile(final String text) {
        try {
            return compile.apply(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /// Whether a compile is running.
    public boolean inFlight() {
        return inFlight;
    }

    /// The most recent delivery, if any.
    public Optional<Delivered> lastDelivered() {
        return Optional.ofNullable(last);
    }
}
