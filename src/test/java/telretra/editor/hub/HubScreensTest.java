package telretra.editor.hub;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static telretra.forge.PlayedGame.play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each run boots over a fresh JUnit temporary folder, so no quest progress carries over from
 * another test.
 */
class HubScreensTest {

	@Test
	void theHubKeyOpensTheQuestsAndItsTabsReachEveryScreen(@TempDir Path game) throws Exception {
		// Quests first while the tutorial runs; then codex, its About page, recipes, library, stats, skills, story.
		String shown = play(game, "key K", "click 304 10", "click 273 71", "key ESCAPE", "click 32 338", "key ESCAPE",
				"click 104 338", "click 363 10", "screen", "click 227 10", "click 156 10", "key K");

		// Only presence is checked, not order; each label must match the title and class the game
		// logs.
		for (String screen : new String[] {"Quests (QuestsScreen)", "Codex (CodexIndexScreen)", "About Telretra (CodexScreen)",
				"Recipes (RecipesScreen)", "Snippet library (LibraryScreen)", "Statistics (StatsScreen)",
				"Skill tree (SkillTreeScreen)", "Mission board (MissionBoardScreen)"}) {
			assertTrue(shown.contains("[screen opened] " + screen), screen + " in:\n" + shown);
		}
		// A fresh world has finished none of the four quests.
		assertTrue(shown.contains("Quests done: 0/4"), shown);
		// The hub key closes the hub again.
		assertTrue(shown.contains("[screen closed]"), shown);
	}
}
