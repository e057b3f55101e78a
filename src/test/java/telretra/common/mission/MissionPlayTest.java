/*
 * Plays the first two built-in missions in one booted game, with @Order keeping the second after
 * the first. Each test stops any running mission and starts its own by id with /telretra commands.
 * It then writes and runs a program at that mission's terminal through run, which sends all the
 * steps as one play call and returns what was shown. The checks read chat lines and screen text
 * for completion, stars, the report and the next unlock.
 */
package telretra.common.mission;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import telretra.forge.PlayedGame;

/** The built-in missions played in order at their terminal: judged, starred, reported and unlocked; one game. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MissionPlayTest {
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

	/** Opens the terminal at x y z, replaces its program and runs it. */
	private static String run(String terminal, String program, int ticks) {
		// Select-all before typing makes the typed text replace the whole program; the closing
		// screen step puts the screen's text into the returned string.
		return played.play("use " + terminal, "click 560 120", "key ctrl+A", "type " + program, "click 196 318",
				"tick " + ticks, "screen");
	}

	@Test
	@Order(1)
	void wakeUpIsWonWithBothStarsAndItsReportLeadsToTheNextMission() {
		played.play("/telretra stop", "/telretra start telretra:act1/ch1/m01_wake_up", "tick 5");

		String shown = run("1 65 4", "#include <stdio.h>\\n#include <telretra/bot.h>\\nint main(void) {\\n"
				+ "printf(\"Hello, world!\\\\n\");\\nbot_dig();\\nreturn 0;\\n}\\n", 60);
		assertTrue(shown.contains("[chat] Mission complete: Wake up"), shown);
		assertTrue(shown.contains("[chat] ★ Star earned: short"), shown);
		assertTrue(shown.contains("Wake up: success!"), shown);
		assertTrue(shown.contains("Unlocked: First program"), shown);

		// The returned text spans both clicks and the five ticks, so it holds the star count as
		// well as the end and start chat lines.
		String board = played.play("click 560 340", "screen", "click 300 78", "tick 5");
		assertTrue(board.contains("Wake up 2/2 stars"), board);
		assertTrue(board.contains("[chat] Mission ended: Wake up"), board);
		assertTrue(board.contains("[chat] Mission started: First steps"), board);
	}

	@Test
	@Order(2)
	void firstStepsFailsShortOfTheCoalThenIsWonAfterARetry() {
		String started = played.play("/telretra stop", "/telretra start telretra:act1/ch1/m02_first_step", "tick 5",
				"interact");
		assertTrue(started.contains("[chat] Markers: exit, danger"), started);
		assertTrue(started.contains("minecraft:block_display at 1.5 65.5 2.5"), started);

		String failed = run("1 65 6", "#include <telretra/bot.h>\\nint main(void) {\\nbot_move_forward();\\n"
				+ "bot_move_forward();\\nbot_dig();\\nreturn 0;\\n}\\n", 100);
		assertTrue(failed.contains("[chat] Mission failed: First steps"), failed);
		assertTrue(failed.contains("[chat] ☆ Star missed: done"), failed);
		assertTrue(failed.contains("First steps: failed"), failed);
		// The retry below runs only after this reset is reported in chat.
		assertTrue(played.play("click 60 340", "tick 5").contains("[chat] The arena has been reset."));

		// One more bot_move_forward than the failed run, so the dig happens one block further on.
		String won = run("1 65 6", "#include <telretra/bot.h>\\nint main(void) {\\nbot_move_forward();\\n"
				+ "bot_move_forward();\\nbot_move_forward();\\nbot_dig();\\nreturn 0;\\n}\\n", 100);
		assertTrue(won.contains("[chat] Mission complete: First steps"), won);
		assertTrue(won.contains("First steps: success!"), won);
		played.play("key ESCAPE", "/telretra stop");
	}
}
