/*
 * Places a skill tree block and a codex block in one played game, uses each and reads the screen
 * text. The checks confirm that each block opens its own screen and shows the starting state of a
 * new game.
 */
package telretra.common.progression;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static telretra.forge.PlayedGame.play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HubBlocksTest {

	@Test
	void theSkillTreeBlockOpensTheTreeAndTheCodexBlockTheCodex(@TempDir Path game) throws Exception {
		String shown = play(game, "give skill_tree", "place 0 0 2", "use 0 0 2", "screen", "key ESCAPE",
				"give codex", "place 2 0 2", "use 2 0 2", "screen");

		// The skill tree opens from the server, the codex on the client's side of the click.
		assertTrue(shown.contains("[screen opened] Skill tree (SkillTreeScreen)"), shown);
		assertTrue(shown.contains("First program, available"), shown);
		assertTrue(shown.contains("Loops, locked"), shown);
		assertTrue(shown.contains("[screen opened] Codex (CodexIndexScreen)"), shown);
		// A new game shows 0 of 1 entries in the codex index.
		assertTrue(shown.contains("0 of 1 entries"), shown);
	}
}
