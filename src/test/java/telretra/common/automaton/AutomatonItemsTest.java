package telretra.common.automaton;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static telretra.forge.PlayedGame.play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Automaton items and spawn eggs place bots; a bot picked up keeps its inventory in its item. */
class AutomatonItemsTest {

	@Test
	void aBotPlacedFromItsItemIsPickedUpAndPlacedAgainWithItsInventory(@TempDir Path game) throws Exception {
		String shown = play(game, "give miner", "give farmer_spawn_egg", "give cobblestone 2", "use 3 -1 2", "slot 1",
				"use 5 -1 2", "interact", "sneakinteract miner", "menu 47", "menu close", "attack miner", "interact",
				"slot 0", "use 3 -1 4", "interact", "sneakinteract miner", "menu");
		assertTrue(shown.contains("telretra:miner at 3.5 0.0 2.5\n  4 telretra:farmer at 5.5 0.0 2.5\n"), shown);
		assertTrue(shown.contains("attack MinerEntity[3 at (3.5, 0.0, 2.5)]: it is gone\n  4 telretra:farmer"), shown);
		// The machine stands again where its item was used, with what it carried.
		assertTrue(shown.contains(" telretra:miner at 3.5 0.0 4.5\n"), shown);
		assertTrue(shown.endsWith("Menu Miner (2 rows; then the inventory, then the hotbar):\n  0: 2 minecraft:cobblestone\n"),
				shown);
	}
}
