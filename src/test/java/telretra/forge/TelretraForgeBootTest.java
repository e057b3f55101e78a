/*
 * Boots the game, types one command and stops, then checks that the first mission and its English
 * title reached the chat.
 */
package telretra.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TelretraForgeBootTest {

	@Test
	void theModBootsAsForgeLoadsItAndListsTheMissionsToAPlayer(@TempDir Path game) throws Exception {
		String shown = PlayedGame.play(game, "/telretra missions");

		assertTrue(shown.contains("[chat] telretra:act1/ch1/m01_wake_up - Wake up"), shown);
	}
}
