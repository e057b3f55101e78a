/*
 * Boots one game and loots two chests. The igloo chest's output is captured by shown() before play
 * clears the buffer. The later assertions therefore see only the bonus chest: its menu lists one
 * code_scroll in slot 0, and using the scroll is reported in chat, in a toast and in the library
 * count.
 */
package telretra.common.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.forge.PlayedGame;

class CodeScrollsTest {

	@Test
	void aScrollFoundInAChestTeachesASnippetToTheLibrary(@TempDir Path game) throws Exception {
		PlayedGame played = PlayedGame.boot(game);
		// A table ScrollLoot does not name holds no scroll; the bonus chest always holds one.
		played.handle("loot chests/igloo_chest 6 0 4", "use 6 0 4", "menu", "menu close");
		String igloo = played.shown();
		played.play("loot chests/spawn_bonus_chest 4 0 4", "use 4 0 4", "menu", "menu 0", "menu close", "slot 8",
				"useitem", "hud", "key K", "click 304 10", "click 104 338", "screen");
		played.stop();

		String shown = played.shown();
		assertFalse(igloo.contains("code_scroll"), igloo);
		assertTrue(shown.contains("  0: 1 telretra:code_scroll"), shown);
		assertTrue(shown.contains("[chat] New snippet learned: "), shown);
		assertTrue(shown.contains("New snippet!"), shown);
		assertTrue(shown.contains("2 of 3 snippets"), shown);
	}
}
