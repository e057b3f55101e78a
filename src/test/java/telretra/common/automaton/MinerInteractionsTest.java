package telretra.common.automaton;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static telretra.forge.PlayedGame.play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A right-click on a miner opens its program, a sneaking one its inventory once the program has stopped. */
class MinerInteractionsTest {

	@Test
	void aMinerOpensItsEditorAndOnlyAStoppedOneItsInventory(@TempDir Path game) throws Exception {
		String shown = play(game, "give terminal", "give miner", "give cobblestone 4", "place 0 0 2", "slot 1",
				"use 3 -1 2", "interact miner", "click 550 120",
				"key ctrl+A", "type #include <telretra/bot.h>\\nint main(void) {\\nwhile (1) bot_wait(20);\\n}\\n",
				"click 180 340", "key ESCAPE", "sneakinteract miner", "interact miner", "click 518 340",
				"key ESCAPE", "sneakinteract miner", "menu 47", "menu close", "sneakinteract miner", "menu");
		assertTrue(shown.contains("[screen opened] Terminal - main.c (EditorScreen)"), shown);
		assertTrue(shown.contains("[chat] Stop the automaton first."), shown);
		assertTrue(shown.contains("[menu opened] Miner; type menu to see it"), shown);
		// The stack moved in stays in the miner's inventory once the menu is closed.
		assertTrue(shown.contains("[menu closed]\nsneakinteract MinerEntity[3 at (3.5, 0.0, 2.5)]: CONSUME\n"
				+ "[menu opened] Miner; type menu to see it\nMenu Miner (2 rows; then the inventory, then the hotbar):\n"
				+ "  0: 4 minecraft:cobblestone\n"), shown);
	}
}
