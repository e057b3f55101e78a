package telretra.content.lite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

import telretra.content.pack.ContentPackLoader;
import telretra.content.sim.GridWorld;
import telretra.content.world.BlockPos;
import telretra.content.world.Direction;
import telretra.content.world.Region;

/**
 * The console adapter of the lite frontend: each line typed on standard input goes to {@link
 * LiteFlow#execute} for one console source, the lines it returns are printed, and deployed
 * machines are ticked on a steady clock, as game ticks would, in an empty world around the
 * origin. End of input ends it.
 *
 * <p>Usage: {@code LiteConsole [work-dir]}; progress is kept in the work directory.
 */
public final class LiteConsole {

  /** Where the built-in pack sits on the classpath. */
  private static final String BUILTIN_PACK = "/resourcepacks/telretra-core";

  /** The empty world deployed machines work in, centred on the origin. */
  private static final Region AREA =
      new Region(
          BlockPos.ORIGIN.offset(-LiteFlow.AREA_RADIUS, -LiteFlow.AREA_RADIUS, -LiteFlow.AREA_RADIUS),
          BlockPos.ORIGIN.offset(LiteFlow.AREA_RADIUS, LiteFlow.AREA_RADIUS, LiteFlow.AREA_RADIUS));

  /** One game tick. */
  private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

  /** The queue entry that marks the end of input. */
  private static final String END = new String("");

  private LiteConsole() {}

  public static void main(final String[] args) throws InterruptedException {
    Path workDir = Path.of(args.length > 0 ? args[0] : "telretra-lite");
    LiteBoot boot = LiteBoot.preload(LiteConsole::builtinPack);
    CompletableFuture<LiteFlow> ready = new CompletableFuture<>();
    boot.attach(
        pack ->
            LiteSetup.of(
                    workDir, new FileProgressStore(workDir), LiteSetup.bundledModCatalogues())
                .withWorld(LiteWorld.fixed(new GridWorld(AREA), BlockPos.ORIGIN, Direction.NORTH)),
        new LiteBoot.Listener() {
          @Override
          public void ready(final LiteFlow lite, final ContentPackLoader.Result result) {
            ready.complete(lite);
          }

          @Override
          public void failed(final String reason, final @Nullable Throwable cause) {
            ready.completeExceptionally(new IllegalStateException(reason, cause));
          }
        });
    LiteFlow flow;
    try {
      flow = ready.get();
    } catch (ExecutionException e) {
      System.err.println("telretra lite cannot start: " + e.getCause().getMessage());
      System.exit(1);
      return;
    }
    run(flow, readLines());
  }

  /** Runs commands as they arrive and ticks deployed machines between them, until the end marker. */
  private static void run(final LiteFlow flow, final BlockingQueue<String> lines)
      throws InterruptedException {
    long next = System.nanoTime() + TICK_NANOS;
    while (true) {
      String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
      if (line == END) {
        break;
      }
      if (line != null) {
        print(flow.execute(LiteFlow.CONSOLE, line));
        continue;
      }
      for (String source : flow.deployed()) {
        print(flow.tick(source));
      }
      next += TICK_NANOS;
    }
    flow.close(LiteFlow.CONSOLE);
  }

  private static void print(final List<LiteMessage> messages) {
    messages.forEach(message -> System.out.println(message.text()));
    System.out.flush();
  }

  /** Standard input's lines, read on a daemon thread, then the end marker. */
  private static BlockingQueue<String> readLines() {
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader =
        new Thread(
            () -> {
              try (BufferedReader in =
                  new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                  lines.add(line);
                }
              } catch (IOException e) {
                throw new UncheckedIOException(e);
              } finally {
                lines.add(END);
              }
            },
            "telretra-lite-input");
    reader.setDaemon(true);
    reader.start();
    return lines;
  }

  private static Path builtinPack() throws URISyntaxException {
    URI uri =
        Objects.requireNonNull(LiteConsole.class.getResource(BUILTIN_PACK), BUILTIN_PACK).toURI();
    if ("jar".equals(uri.getScheme())) {
      try {
        FileSystems.newFileSystem(uri, Map.of());
      } catch (FileSystemAlreadyExistsException e) {
        // the archive's file system is already open
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return Path.of(uri);
  }
}
