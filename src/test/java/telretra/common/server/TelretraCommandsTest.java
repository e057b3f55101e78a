/*
 * Shares one booted game across its tests through the static temp folder and the BeforeAll and
 * AfterAll pair, so world state carries from test to test. No method order is set, so every test
 * must leave no mission running. Each test sees only its own output, because play clears the
 * buffer first.
 */
package telretra.common.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.forge.PlayedGame;

/** The `/telretra` subcommands as a player types them; one game for the class. */
class TelretraCommandsTest {
	/**
	 * Static so that the BeforeAll method can reach it; JUnit then makes one folder for the whole
	 * class.
	 */
	@TempDir
	static Path game;
	private static PlayedGame played;

	@BeforeAll
	static void boot() throws Exception {
		played = PlayedGame.boot(game);
	}

	@AfterAll
	static void stop() {
		played.stop();
	}

	@Test
	void missionsListsThePackAndStartHintResetStopActOnTheMission() {
		String shown = played.play("/telretra missions", "/telretra start telretra:act1/ch1/m01_wake_up", "tick 5",
				"/telretra hint", "/telretra reset", "/telretra stop");

		assertTrue(shown.contains("[chat] telretra:act1/ch1/m02_first_step - First steps"), shown);
		assertTrue(shown.contains("[chat] Mission started: Wake up"), shown);
		assertTrue(shown.contains("[chat] Hint 1 of 3"), shown);
		assertTrue(shown.contains("[chat] The arena has been reset."), shown);
		assertTrue(shown.contains("[chat] Mission ended: Wake up"), shown);
	}

	@Test
	void withoutAMissionOrAMinerTheCommandsSayWhy() {
		String shown = played.play("/telretra start nope", "/telretra stop", "/telretra reset", "/telretra hint",
				"/telretra box 99999");

		assertTrue(shown.contains("[chat] Unknown mission: telretra:nope"), shown);
		// Four pieces mean three occurrences: stop, reset and hint each get this reply, while
		// start nope gets the unknown-mission line.
		assertEquals(4, shown.split("\\[chat] No mission is running\\.", -1).length, shown);
		assertTrue(shown.contains("[chat] No automaton is linked to this terminal."), shown);
	}

	@Test
	void boxOpensTheEditorOnAFaultedMinersBlackBox() {
		String placed = played.play("give terminal", "give miner", "place 0 0 2", "slot 1", "use 3 -1 2", "slot 4",
				"interact");
		// The entity id is read from the digits before telretra:miner at 3.5 in the placement
		// output and is reused in both box commands.
		Matcher miner = Pattern.compile("(\\d+) telretra:miner at 3\\.5").matcher(placed);
		assertTrue(miner.find(), placed);
		String id = miner.group(1);

		String shown = played.play("/telretra box " + id, "use 0 0 2", "click 560 120", "key ctrl+A",
				"type int main(void) {\\nint *p = 0;\\nreturn *p;\\n}\\n", "click 180 340", "tick 20", "key ESCAPE",
				"/telretra box " + id, "screen", "key ESCAPE");

		assertTrue(shown.contains("[chat] No black box to open."), shown);
		assertTrue(shown.contains("Stopped on error E4100 at line 3."), shown);
	}
}
