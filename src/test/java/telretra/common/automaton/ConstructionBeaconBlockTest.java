package telretra.common.automaton;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraftforge.launcher.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConstructionBeaconBlockTest {

	/** A miner digs inside the zone of its owner's beacon and is stopped when it digs outside. */
	@Test
	void aMinerDigsOnlyInsideItsOwnersConstructionZone(@TempDir Path game) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Launcher launcher = Launcher.boot(game.resolve("world"), new PrintStream(bytes, true, StandardCharsets.UTF_8));
		for (String line : new String[] {"give terminal", "give miner", "place 0 0 2", "slot 1", "use 3 -1 2",
				"give construction_beacon", "place 6 0 6", "slot 4", "use 0 0 2", "click 560 120", "key ctrl+A",
				"type #include <telretra/bot.h>\\nint main(void) {\\nbot_dig_down();\\n"
						+ "for (int i = 0; i < 25; i++) bot_move_forward();\\nbot_dig_down();\\nreturn 0;\\n}\\n",
				"click 180 340", "tick 900"}) {
			launcher.handle(line);
		}
		launcher.stop();

		String shown = bytes.toString(StandardCharsets.UTF_8);
		assertTrue(shown.contains("at 6 0 6 is telretra:construction_beacon"), shown);
		// The first dig, beside the beacon, goes through; the one 25 blocks away stops the miner.
		assertTrue(shown.contains("[chat] Your automaton was stopped: it tried to act outside its zone, at 3 -1 -23."),
				shown);
	}
}
