package telretra.common.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraftforge.launcher.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeScrollsTest {

	@Test
	void aScrollFoundInAChestTeachesASnippetToTheLibrary(@TempDir Path game) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Launcher launcher = Launcher.boot(game.resolve("world"), new PrintStream(bytes, true, StandardCharsets.UTF_8));
		// A table ScrollLoot does not name holds no scroll; the bonus chest always holds one.
		for (String line : new String[] {"loot chests/igloo_chest 6 0 4", "use 6 0 4", "menu", "menu close"}) {
			launcher.handle(line);
		}
		String igloo = bytes.toString(StandardCharsets.UTF_8);
		bytes.reset();
		for (String line : new String[] {"loot chests/spawn_bonus_chest 4 0 4", "use 4 0 4", "menu", "menu 0", "menu close",
				"slot 8", "useitem", "hud", "key K", "click 304 10", "click 104 338", "screen"}) {
			launcher.handle(line);
		}
		launcher.stop();

		String shown = bytes.toString(StandardCharsets.UTF_8);
		assertFalse(igloo.contains("code_scroll"), igloo);
		assertTrue(shown.contains("  0: 1 telretra:code_scroll"), shown);
		assertTrue(shown.contains("[chat] New snippet learned: "), shown);
		assertTrue(shown.contains("New snippet!"), shown);
		assertTrue(shown.contains("2 of 3 snippets"), shown);
	}
}
