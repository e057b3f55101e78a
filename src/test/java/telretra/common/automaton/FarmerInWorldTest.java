package telretra.common.automaton;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static telretra.forge.PlayedGame.play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A farmer runs its C program in the world: it plants seeds and harvests the ripe wheat. */
class FarmerInWorldTest {

	@Test
	void aFarmerPlantsSeedsAndHarvestsTheRipeWheat(@TempDir Path game) throws Exception {
		String shown = play(game, "give terminal", "give farmer", "give construction_beacon", "give stone",
				"give farmland", "give wheat_seeds 3", "give bone_meal 8", "place 0 0 2", "slot 3", "place 5 0 2",
				"slot 4", "place 5 0 1", "slot 2", "place 6 0 6", "slot 1", "use 5 0 2", "sneakinteract farmer",
				"menu 50", "menu close", "slot 0", "use 0 0 2", "click 550 120", "key ctrl+A",
				"type #include <stdio.h>\\n#include <telretra/bot.h>\\nint main(void) {\\nbot_use(0);\\n"
						+ "printf(\"early %d\\\\n\", bot_use(0));\\nwhile (bot_inspect() < 7) bot_wait(20);\\n"
						+ "printf(\"harvest %d\\\\n\", bot_use(0));\\nreturn 0;\\n}\\n",
				"click 180 340", "tick 40", "screen", "key ESCAPE", "slot 6", "useon 5 1 1", "useon 5 1 1",
				"useon 5 1 1", "useon 5 1 1", "tick 60");
		// An unripe crop is neither harvested nor planted over; bone meal ripens it.
		assertTrue(shown.contains(") early -1\n"), shown);
		assertTrue(shown.contains("[chat] harvest 0"), shown);
		assertTrue(shown.contains("gained Wheat ×1."), shown);
	}
}
