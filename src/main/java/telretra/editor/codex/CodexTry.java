package telretra.editor.codex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.terminal.ProgramCompiler;
import telretra.content.sim.HeadlessArena;
import telretra.content.sim.RecordingPlayerSession;
import telretra.lang.profile.Profiles;

/**
 * Runs a reference entry's example through the offline compiler and the interpreter, and says whether the
 * program still prints what the entry promises.
 */
public final class CodexTry {
    /**
     * Caps for the example run: 64 KiB of RAM (65,536 bytes) and 200,000 cycles. An example that
     * loops past the cycle cap ends without halting and is reported as Failed.
     */
    static final long TRY_RAM = 64L * 1024L;

    static final long TRY_CYCLES = 200_000L;

    private static final String ENTRY = "example.c";

    private final CompletableFuture<State> result;

    private CodexTry(final CompletableFuture<State> result) {
        this.result = result;
    }

    /** Where the run stands. */
    public sealed interface State permits Running, Done, Failed {
    }

    public record Running() implements State {
    }

    /** {@code ok} is whether the output matched what the entry promises, or whether any was promised. */
    public record Done(String output, boolean ok) implements State {
    }

    /** The arena did not reach a halt. */
    public record Failed(HeadlessArena.Kind kind) implements State {
    }

    /** Starts the run on the given worker; the example is compiled against the model's locale. */
    public static CodexTry start(final CodexModel model, final Executor worker) {
        final String example = model.example();
        // Only entries with an example may be started.
        if (example == null) {
            throw new IllegalArgumentException("The entry has no example to run");
        }
        final String expected = model.expectedOutput();
        // The example and the expected output are read on the caller's thread before the work
        // moves to the worker.
        return new CodexTry(CompletableFuture.supplyAsync(() -> run(example, expected, model), worker));
    }

    /**
     * The current state: {@link Running} until the run completes.
     */
    public State state() {
        if (!result.isDone()) {
            return new Running();
        }
        try {
            // isDone was checked above, so join does not block. An exceptional completion comes
            // out as a RuntimeException and is turned into a failure state.
            return result.join();
        } catch (final RuntimeException error) {
            // A failed run is reported as a failure state rather than thrown.
            TelretraMod.LOGGER.warn("Codex Try it failed", error);
            return new Failed(HeadlessArena.Kind.NOT_LOADED);
        }
    }

    private static State run(final String example, final @Nullable String expected, final CodexModel model) {
        final ByteArrayOutputStream console = new ByteArrayOutputStream();
        final HeadlessArena.Outcome outcome;
        try {
            outcome = new HeadlessArena(Profiles.SANDBOX, ProgramCompiler.resolver(model.locale()),
                    TRY_RAM, TRY_CYCLES).run(Map.of(ENTRY, example), ENTRY,
                    new RecordingPlayerSession("codex-try"), console);
        } catch (final IOException bundledFixturesBroken) {
            return new Failed(HeadlessArena.Kind.NOT_LOADED);
        }
        if (outcome.kind() != HeadlessArena.Kind.HALTED) {
            return new Failed(outcome.kind());
        }
        // Windows line endings are folded, so output printed with CRLF still compares equal.
        final String output = console.toString(StandardCharsets.UTF_8).replace("\r\n", "\n");
        // An entry that promises no output always counts as a match.
        return new Done(output, expected == null || output.equals(expected));
    }
}
