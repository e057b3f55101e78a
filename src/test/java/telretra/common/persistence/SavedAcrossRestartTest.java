package telretra.common.persistence;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.forge.PlayedGame;

/**
 * A first session, played in a game process of its own, leaves the world; a second one starts over the same
 * world folder and finds the player's progress, quests, terminal files and stored automaton in it.
 */
class SavedAcrossRestartTest {
	@TempDir
	static Path game;
	private static String firstSession;
	private static String secondJoin;
	private static PlayedGame played;

	@BeforeAll
	static void playTheFirstSessionThenStartAgain() throws Exception {
		// The first session runs in a process of its own, so the boot below sees only what that
		// process left in the world folder. The miner is attacked last, after its program has run,
		// so it is picked up carrying that program.
		firstSession = PlayedGame.playInOwnProcess(game, "give terminal", "give miner", "place 0 0 2", "slot 1",
				"use 3 -1 2", "slot 0", "use 0 0 2", "key ctrl+A",
				"type #include <stdio.h>\\nint main(void) {\\nprintf(\"stored\\\\n\");\\nreturn 0;\\n}\\n",
				"click 180 340", "tick 20", "key ESCAPE", "attack miner");

		played = PlayedGame.boot(game);
		secondJoin = played.shown();
	}

	@AfterAll
	static void stop() {
		played.stop();
	}

	@Test
	void aFirstJoinPointsAtTheHubAndALaterJoinDoesNot() {
		assertTrue(firstSession.contains("[chat] Press K to open the Telretra Hub."), firstSession);
		assertTrue(firstSession.contains("[chat] Quest complete: A place to write."), firstSession);
		// Only the first join points at the hub. The check is on "Press K" alone, so any wording
		// of the pointer on the second join fails it.
		assertFalse(secondJoin.contains("Press K"), secondJoin);
	}

	@Test
	void progressQuestsTerminalFilesAndTheStoredAutomatonOutliveTheRestart() {
		String shown = played.play("hud", "use 0 0 2", "screen", "key ESCAPE");
		assertTrue(shown.contains("Read the manual"), shown);
		assertTrue(shown.contains("\"stored\\n\""), shown);

		// The miner picked up in the first session is placed again beside a new terminal, which takes its program.
		String redeployed = played.play("give terminal", "slot 3", "place 100 0 2", "slot 1", "use 103 -1 2",
				"use 100 0 2", "screen");
		assertTrue(redeployed.contains("(550,57) \"stored\\n\""), redeployed);
	}
}
