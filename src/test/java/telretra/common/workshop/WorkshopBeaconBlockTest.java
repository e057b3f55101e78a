package telretra.common.workshop;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static telretra.forge.PlayedGame.play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkshopBeaconBlockTest {

	/**
	 * The first beacon builds on a plain stone floor; a second one inside that workshop does not fit; in creative
	 * the workshop comes stocked, with its terminal and a miner in its bay.
	 */
	@Test
	void theBeaconBuildsItsWorkshopWhereItFitsAndRefusesWhereItDoesNot(@TempDir Path game) throws Exception {
		// The second beacon at 12 0 10 lies within the workshop the first one built at 10 0 10.
		// The third one goes far off at 40 0 40, in creative.
		String shown = play(game, "give workshop_beacon 2", "place 10 0 10", "slot 1", "use 7 0 10",
				"slot 0", "place 12 0 10", "gamemode creative", "place 40 0 40", "slot 1", "use 37 0 38", "key ESCAPE",
				"interact");

		assertTrue(shown.contains("[chat] Welcome to your workshop!"), shown);
		assertTrue(shown.contains("use minecraft:chest"), shown);
		assertTrue(shown.contains("[chat] The workshop does not fit here: it needs 7 × 2 × 5 free blocks."), shown);
		assertTrue(shown.contains("use telretra:terminal: CONSUME"), shown);
		// The miner stands 2 blocks from the creative beacon at 40 along both x and z, centred on
		// its block, hence 42.5.
		assertTrue(shown.contains("telretra:miner at 42.5 0.0 42.5"), shown);
	}
}
