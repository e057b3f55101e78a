/*
 * Boots one game and reads its output in three slices: the HUD before anything is done, what
 * placing a terminal and opening the quests screen show, and the HUD after 100 more ticks. The
 * first slice uses handle, so it keeps the boot output. Each play clears the buffer first, so no
 * slice contains text from an earlier one. The last slice is read after stop, so it includes what
 * stopping shows.
 */
package telretra.common.quest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.forge.PlayedGame;

class QuestsTest {

	@Test
	void placingATerminalCompletesTheFirstQuestWithAToastAndTheTrackerMovesOn(@TempDir Path game) throws Exception {
		PlayedGame played = PlayedGame.boot(game);
		played.handle("hud");
		String before = played.shown();
		String after = played.play("give terminal", "place 0 0 2", "hud", "key K", "screen", "key K");
		// The toast hides once its five seconds are up; the tracker stays.
		played.play("tick 100", "hud");
		played.stop();
		String later = played.shown();

		assertTrue(before.contains("A place to write"), before);
		assertTrue(after.contains("[chat] Quest complete: A place to write. Reward: Program Disk ×1"), after);
		assertTrue(after.contains("[chat] New quest: A helping hand"), after);
		assertTrue(after.contains("Quest complete!"), after);
		assertTrue(after.contains("(26,7) A helping hand"), after);
		assertTrue(after.contains("Quests (QuestsScreen)"), after);
		assertTrue(after.contains("1 of 4 quests done"), after);
		assertTrue(later.contains("A helping hand"), later);
		assertFalse(later.contains("Quest complete!"), later);
	}
}
