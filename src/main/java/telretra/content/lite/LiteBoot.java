package telretra.content.lite;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import telretra.content.pack.ContentPack;
import telretra.content.pack.ContentPackLoader;

/**
 * Boots a lite frontend off the calling thread: the pack loads on a background thread as soon as
 * {@link #preload} is called, and a flow is built over it when the frontend attaches.
 */
public final class LiteBoot {

  /** Hears how an attached boot ends. */
  public interface Listener {

    /**
     * Fires once, on a thread of the telretra-light family, with the flow the frontend binds commands to.
     *
     * @param lite the lite flow, built over the setup the frontend supplied
     * @param result the loaded pack
     */
    void ready(LiteFlow lite, ContentPackLoader.Result result);

    /**
     * Fires once, on a thread of the telretra-light family, when the pack cannot become a flow.
     *
     * @param reason what failed
     * @param cause the thrown cause, or {@code null}
     */
    void failed(String reason, @Nullable Throwable cause);
  }

  /** A handle that silences a boot's listener once cancelled. */
  public static final class Attachment {

    /**
     * This is volatile because cancel and tell run on different threads.
     */
    private volatile boolean cancelled;

    /** Withdraws the boot, after which {@link LiteBoot.Listener} is never called. */
    public void cancel() {
      cancelled = true;
    }

    /** Runs the call unless the boot was withdrawn, the one door through which a listener speaks. */
    void tell(final Runnable call) {
      if (!cancelled) {
        call.run();
      }
    }
  }

  /** The work directory and source name of the warm-up run. */
  private static final String WARM_UP = "telretra-light-warm-up";

  /** The stack size, in bytes, of every thread this boot starts. */
  private static final long STACK_BYTES = 4L << 20;

  /**
   * Load completes this exactly once, either with the result or with what it threw. Attach waits
   * on it.
   */
  private final CompletableFuture<ContentPackLoader.Result> pack = new CompletableFuture<>();

  private LiteBoot() {}

  /**
   * Starts loading the pack now, on a background thread.
   *
   * @param findDir finds the pack's directory, run on a background thread
   * @return the boot to attach once the frontend is ready
   */
  public static LiteBoot preload(final Callable<Path> findDir) {
    LiteBoot boot = new LiteBoot();
    thread("telretra-light-preload", () -> boot.load(findDir));
    return boot;
  }

  /**
   * Builds a flow over the loaded pack on a background thread and hands it to the listener.
   *
   * @param buildSetup builds the setup around the pack, once it loads
   * @param listener hears whether the flow was built
   * @return a handle cancelling this attempt
   */
  public Attachment attach(
      final Function<ContentPack, LiteSetup> buildSetup, final Listener listener) {
    Attachment attachment = new Attachment();
    thread("telretra-light-attach", () -> create(attachment, buildSetup, listener));
    return attachment;
  }

  /**
   * Copies a pack directory to a fresh one, replacing what the target held.
   *
   * @param source a pack directory
   * @param target where the copy goes
   * @return the directory copied to
   * @throws IOException when either directory cannot be read or written
   */
  public static Path copyPack(final Path source, final Path target) throws IOException {
    if (Files.exists(target)) {
      try (Stream<Path> old = Files.walk(target)) {
        // Reverse order visits children before their directory, so each directory is empty when it
        // is deleted.
        for (Path path : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) {
          Files.delete(path);
        }
      }
    }
    Path base = source.toAbsolutePath();
    try (Stream<Path> files = Files.walk(source)) {
      // The walk starts with the source itself, which maps to the target, and yields each
      // directory before its contents.
      for (Path from : (Iterable<Path>) files::iterator) {
        // The path is resolved through a string so the target may sit on another file system.
        Path to = target.resolve(base.relativize(from.toAbsolutePath()).toString());
        if (Files.isDirectory(from)) {
          Files.createDirectories(to);
        } else {
          // No existing file is replaced here, because the target was emptied above.
          Files.copy(from, to);
        }
      }
    }
    return target;
  }

  private static void thread(final String name, final Runnable body) {
    // Every boot thread asks for a 4 MiB stack (4 << 20 = 4,194,304 bytes).
    Thread thread = new Thread(null, body, name, STACK_BYTES);
    // Daemon threads never keep the process alive on their own.
    thread.setDaemon(true);
    thread.start();
  }

  private void load(final Callable<Path> findDir) {
    try {
      ContentPackLoader.Result loaded = new ContentPackLoader().load(findDir.call());
      // A pack with errors skips the warm-up but still completes, so attach can report its
      // problems.
      if (!loaded.hasErrors()) {
        // Runs one command in a throwaway setup to warm the engine up.
        LiteSetup setup =
            LiteSetup.of(
                Paths.get(WARM_UP), ProgressStore.inMemory(), LiteSetup.bundledModCatalogues());
        // A failure here completes the future exceptionally, so attach reports it instead of a
        // flow.
        new LiteFlow(loaded.pack(), setup).execute(WARM_UP, "help");
      }
      pack.complete(loaded);
    } catch (Exception | LinkageError broken) {
      pack.completeExceptionally(broken);
    }
  }

  private void create(
      final Attachment attachment,
      final Function<ContentPack, LiteSetup> buildSetup,
      final Listener listener) {
    try {
      // This blocks the attach thread until the preload has finished.
      ContentPackLoader.Result loaded = pack.get();
      if (loaded.hasErrors()) {
        attachment.tell(
            () ->
                listener.failed(
                    "the content pack has errors: " + loaded.problems(), null));
        return;
      }
      // buildSetup runs on the attach thread, and whatever it throws reaches the listener as a
      // failure.
      LiteFlow flow = new LiteFlow(loaded.pack(), buildSetup.apply(loaded.pack()));
      attachment.tell(() -> listener.ready(flow, loaded));
    } catch (Exception | LinkageError broken) {
      // This unwraps the failure that load stored, so the listener hears what actually broke.
      Throwable cause = broken instanceof ExecutionException && broken.getCause() != null
          ? broken.getCause()
          : broken;
      attachment.tell(() -> listener.failed(String.valueOf(cause), cause));
    }
  }
}
