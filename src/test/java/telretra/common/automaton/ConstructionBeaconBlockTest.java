package telretra.common.automaton;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static telretra.forge.PlayedGame.play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConstructionBeaconBlockTest {

	/** A miner digs inside the zone of its owner's beacon and is stopped when it digs outside. */
	@Test
	void aMinerDigsOnlyInsideItsOwnersConstructionZone(@TempDir Path game) throws Exception {
		String shown = play(game, "give terminal", "give miner", "place 0 0 2", "slot 1", "use 3 -1 2",
				"give construction_beacon", "place 6 0 6", "slot 4", "use 0 0 2", "click 560 120", "key ctrl+A",
				"type #include <telretra/bot.h>\\nint main(void) {\\nbot_dig_down();\\n"
						+ "for (int i = 0; i < 25; i++) bot_move_forward();\\nbot_dig_down();\\nreturn 0;\\n}\\n",
				"click 180 340", "tick 900");

		assertTrue(shown.contains("at 6 0 6 is telretra:construction_beacon"), shown);
		// The first dig, beside the beacon, goes through; the one 25 blocks away stops the miner.
		assertTrue(shown.contains("[chat] Your automaton was stopped: it tried to act outside its zone, at 3 -1 -23."),
				shown);
	}
}
