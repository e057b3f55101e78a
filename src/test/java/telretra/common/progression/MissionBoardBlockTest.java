/*
 * Boots a game, places a mission board and opens it, then clicks it twice. The click at 300 78
 * must not start a mission, and the one at 300 54 must start Wake up.
 */
package telretra.common.progression;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.forge.PlayedGame;

class MissionBoardBlockTest {

	@Test
	void theBoardOpensOnUseAndStartsOnlyAnAvailableMission(@TempDir Path game) throws Exception {
		PlayedGame played = PlayedGame.boot(game);
		played.handle("give mission_board", "place 3 0 3", "use 3 0 3", "screen");
		String board = played.shown();
		String locked = played.play("click 300 78");
		played.handle("click 300 54");
		played.stop();

		assertTrue(board.contains("Mission board (MissionBoardScreen)"), board);
		assertTrue(board.contains("First steps 0/2 stars"), board);
		assertFalse(locked.contains("Mission started"), locked);
		// Although it is read after stop, shown still holds the text from the final click.
		assertTrue(played.shown().contains("[chat] Mission started: Wake up"), played.shown());
	}
}
