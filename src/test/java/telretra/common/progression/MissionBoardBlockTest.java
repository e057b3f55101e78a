package telretra.common.progression;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraftforge.launcher.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MissionBoardBlockTest {

	@Test
	void theBoardOpensOnUseAndStartsOnlyAnAvailableMission(@TempDir Path game) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Launcher launcher = Launcher.boot(game.resolve("world"), new PrintStream(bytes, true, StandardCharsets.UTF_8));
		for (String line : new String[] {"give mission_board", "place 3 0 3", "use 3 0 3", "screen"}) {
			launcher.handle(line);
		}
		String board = bytes.toString(StandardCharsets.UTF_8);
		bytes.reset();
		launcher.handle("click 300 78");
		String locked = bytes.toString(StandardCharsets.UTF_8);
		launcher.handle("click 300 54");
		launcher.stop();

		assertTrue(board.contains("Mission board (MissionBoardScreen)"), board);
		assertTrue(board.contains("First steps 0/2 stars"), board);
		assertFalse(locked.contains("Mission started"), locked);
		assertTrue(bytes.toString(StandardCharsets.UTF_8).contains("[chat] Mission started: Wake up"), bytes.toString());
	}
}
