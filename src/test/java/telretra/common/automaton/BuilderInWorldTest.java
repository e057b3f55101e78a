package telretra.common.automaton;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static telretra.forge.PlayedGame.play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A builder runs its C program in the world: it takes blocks from a chest and places them. */
class BuilderInWorldTest {

	@Test
	void aBuilderTakesBlocksFromAChestAndPlacesThem(@TempDir Path game) throws Exception {
		String shown = play(game, "give terminal", "give builder", "give construction_beacon", "give chest",
				"give cobblestone 5", "place 0 0 2", "slot 2", "place 6 0 6", "slot 3", "place 3 0 1", "slot 1",
				"use 3 -1 2", "use 3 0 1", "menu 58", "menu close", "slot 0", "use 0 0 2", "click 550 120",
				"key ctrl+A", "type #include <telretra/bot.h>\\nint main(void) {\\nbot_chest_take(0);\\n"
						+ "bot_turn_around();\\nbot_place(0);\\nbot_place_up(0);\\nreturn 0;\\n}\\n",
				"click 180 340", "tick 100", "key ESCAPE", "slot 8", "useon 3 0 3", "useon 3 1 2");
		assertTrue(shown.contains("Run over after 1.8 s: 2 blocks changed, gained Cobblestone ×3."), shown);
		// Behind the builder, which turned around, and above it.
		assertTrue(shown.contains("useon minecraft:cobblestone: PASS\nuseon minecraft:cobblestone: PASS\n"), shown);
	}
}
