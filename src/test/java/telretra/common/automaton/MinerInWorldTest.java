package telretra.common.automaton;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static telretra.forge.PlayedGame.play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A miner runs its C program in the world: it digs, and the drop goes into its inventory. */
class MinerInWorldTest {

	/** The coal ore in front is dug into the miner's inventory; the mod's own beacon beside it is never dug. */
	@Test
	void aMinerDigsCoalOreAndKeepsTheCoal(@TempDir Path game) throws Exception {
		String shown = play(game, "give terminal", "give miner", "give construction_beacon", "give coal_ore",
				"place 0 0 2", "slot 1", "use 3 -1 2", "slot 2", "place 2 0 2", "slot 3", "place 3 0 1",
				"slot 0", "use 0 0 2", "click 550 120", "key ctrl+A",
				"type #include <stdio.h>\\n#include <telretra/bot.h>\\nint main(void) {\\nbot_dig();\\n"
						+ "bot_turn_left();\\nprintf(\"beacon %d\\\\n\", bot_dig());\\nreturn 0;\\n}\\n",
				"click 180 340", "tick 100", "screen", "key ESCAPE", "slot 8", "useon 3 0 1", "useon 2 0 2",
				"sneakinteract miner", "menu");
		assertTrue(shown.contains("gained Coal ×1."), shown);
		assertTrue(shown.contains("useon minecraft:air: PASS\nuseon telretra:construction_beacon: PASS\n"), shown);
		assertTrue(shown.contains(") beacon -1\n"), shown);
		assertTrue(shown.contains("  0: 1 minecraft:coal\n"), shown);
	}
}
