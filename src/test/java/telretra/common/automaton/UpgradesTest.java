/*
 * Plays one game in which a miner is placed beside a terminal and a program calling bot_place_up
 * is submitted before and after a builder module kit is used on the miner. Two tier-2 cargo cards
 * are then used on it and its menu is read. The assertions check that the lock error comes before
 * the kit message, that a later compile succeeds, and that the cargo size is applied while the
 * second card is refused.
 */
package telretra.common.automaton;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static telretra.forge.PlayedGame.play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Upgrades and module kits installed on a miner, and what they change. */
class UpgradesTest {

	@Test
	void aModuleKitUnlocksItsFunctionsAndACargoUpgradeGrowsTheInventory(@TempDir Path game) throws Exception {
		String shown = play(game, "give terminal", "give miner", "give builder_module", "give cargo_t2",
				"give cargo_t2", "place 0 0 2", "slot 1", "use 3 -1 2", "slot 0", "use 0 0 2", "click 550 120",
				"key ctrl+A", "type #include <telretra/bot.h>\\nint main(void) {\\nreturn bot_place_up(0);\\n}\\n",
				"click 100 340", "key ESCAPE", "slot 2", "interact miner", "slot 0", "use 0 0 2", "click 100 340",
				"key ESCAPE", "slot 3", "interact miner", "interact miner", "slot 5", "sneakinteract miner",
				"menu");
		// Locked before the kit, compiled after it.
		int kit = shown.indexOf("Builder Module Kit installed. New functions: bot_chest_put, bot_chest_take, "
				+ "bot_place_down, bot_place_up\n");
		int locked = shown.indexOf("[E3000] The function `bot_place_up` is locked");
		assertTrue(locked >= 0 && kit > locked, shown);
		// Searching from the kit message's index only accepts a compile report that comes after
		// the install.
		assertTrue(shown.indexOf("[chat] Compiled.", kit) > 0, shown);
		assertTrue(shown.contains("Cargo Upgrade (Tier 2) installed: Cargo: 34 slots"), shown);
		// The same tier again is refused and the card kept.
		assertTrue(shown.contains("already has as good or better: Cargo: 34 slots"), shown);
		assertTrue(shown.contains("  3: 1 telretra:cargo_t2"), shown);
		assertTrue(shown.contains("Menu Miner (4 rows;"), shown);
	}
}
