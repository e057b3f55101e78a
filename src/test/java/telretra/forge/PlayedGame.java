package telretra.forge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraftforge.launcher.Launcher;

/** A game booted the launcher's way over a world in a game folder, played line by line as the player. */
public final class PlayedGame {
	/**
	 * Everything the game prints lands here; play(String...) empties it, so shown() covers only
	 * output since then.
	 */
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final Launcher launcher;

	private PlayedGame(Path game) throws IOException {
		// Autoflush pushes each printed line into the buffer at once; UTF-8 matches the decoding
		// in shown().
		launcher = Launcher.boot(game.resolve("world"), new PrintStream(bytes, true, StandardCharsets.UTF_8));
	}

	/** Boots the game over the world in {@code game}/world; what it shows from boot on is kept. */
	public static PlayedGame boot(Path game) throws IOException {
		return new PlayedGame(game);
	}

	/** Boots, plays the lines as the player, then leaves; everything shown from boot through stop. */
	public static String play(Path game, String... lines) throws IOException {
		PlayedGame played = boot(game);
		played.handle(lines);
		played.stop();
		// Read after stop so that what stopping printed is included.
		return played.shown();
	}

	/**
	 * Plays the lines, then leaves, in a game process of its own over the world in {@code game}/world, as a session
	 * before a restart; everything that process showed.
	 */
	public static String playInOwnProcess(Path game, String... lines) throws IOException, InterruptedException, URISyntaxException {
		// The class path of this test, whether the JVM's or its class loader's.
		StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
		// The java.class.path property may not list every entry a URLClassLoader loads from, so
		// its URLs are appended as well.
		if (PlayedGame.class.getClassLoader() instanceof URLClassLoader loader) {
			for (URL url : loader.getURLs()) {
				// Going through a URI turns escaped characters such as spaces into a plain file
				// path.
				classPath.append(File.pathSeparator).append(Path.of(url.toURI()));
			}
		}
		// The child runs on the same JDK as this test; stderr is merged so error text reaches the
		// exception below.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", classPath.toString(), Launcher.class.getName(), game.resolve("world").toString())
				.redirectErrorStream(true).start();
		// One line per command, then quit to end the session; closing stdin marks the end of
		// input.
		process.getOutputStream().write(String.join("\n", List.of(lines)).concat("\nquit\n").getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		// Reading all output before waiting keeps a full pipe from stalling the child; this
		// returns once the child closes its output.
		String shown = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Still running after two minutes, or exiting nonzero, fails with everything the process
		// printed.
		if (!process.waitFor(2, TimeUnit.MINUTES) || process.exitValue() != 0) {
			throw new IllegalStateException("The game process failed:\n" + shown);
		}
		return shown;
	}

	/** Plays the lines as the player, keeping what was shown before. */
	public void handle(String... lines) {
		for (String line : lines) {
			launcher.handle(line);
		}
	}

	/** Forgets what was shown, then plays the lines; what they showed. */
	public String play(String... lines) {
		bytes.reset();
		handle(lines);
		return shown();
	}

	/** What was shown since boot or the last {@link #play(String...)}. */
	public String shown() {
		return bytes.toString(StandardCharsets.UTF_8);
	}

	/** Stops the game; what stopping shows is kept. */
	public void stop() {
		launcher.stop();
	}
}
