/*
 * One PlayedGame.play session. A screen placed at 200 0 200, far from the miner placed later,
 * gives the unlinked reply. The screen at 2 0 4 links to the miner, and its look output is read
 * after the program has had 20 ticks.
 */
package telretra.common.terminal;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static telretra.forge.PlayedGame.play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleScreenBlockTest {

	/** A screen links to the nearest miner on use, says so, and shows what the miner's program prints. */
	@Test
	void aScreenLinksToTheNearestMinerAndShowsItsConsole(@TempDir Path game) throws Exception {
		String shown = play(game, "give screen", "place 200 0 200", "use 200 0 200", "give terminal",
				"give miner", "place 0 0 2", "slot 1", "use 3 -1 2", "give screen", "place 2 0 4", "slot 4", "use 2 0 4",
				"use 0 0 2", "click 560 120", "key ctrl+A",
				"type #include <stdio.h>\\nint main(void) {\\nprintf(\"On screen\\\\n\");\\nreturn 0;\\n}\\n",
				"click 180 340", "tick 20", "key ESCAPE", "look 2 0 4");

		assertTrue(shown.contains("[chat] No automaton linked"), shown);
		assertTrue(shown.contains("[chat] Linked to an automaton"), shown);
		// The doubled escape leaves a newline escape in the C source, so On screen prints as a
		// whole line of its own.
		assertTrue(shown.contains("\n  On screen\n"), shown);
	}
}
