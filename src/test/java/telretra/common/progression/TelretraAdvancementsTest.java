/*
 * Drives one whole session through PlayedGame.play, which returns everything shown from boot to
 * stop, and checks the chat line and the advancements screen that two finished quests produce.
 */
package telretra.common.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telretra.forge.PlayedGame.play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TelretraAdvancementsTest {

	@Test
	void aFiredEventMeetsItsAdvancementOnceAndTheTabListsIt(@TempDir Path game) throws Exception {
		// Two quests done: quest_done fires twice, its advancement is made once.
		String shown = play(game, "give terminal", "place 0 0 2", "give miner", "place 3 0 2", "key K",
				"click 32 338", "screen");

		// Counts by split with limit -1: n occurrences give n + 1 pieces even at the string's end,
		// so one message yields 2 - 1 = 1.
		assertEquals(1, shown.split("made the advancement", -1).length - 1, shown);
		assertTrue(shown.contains("[chat] Player has made the advancement [Quest Complete]"), shown);
		assertTrue(shown.contains("Advancements (AdvancementsScreen)"), shown);
		assertTrue(shown.contains("telretra:root"), shown);
		assertTrue(shown.contains("It Compiles!: Compile a program without errors"), shown);
	}
}
