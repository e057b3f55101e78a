package telretra.common.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.forge.PlayedGame;

/** A player comes back in the level they left; one left in the arena with no mission to resume is sent to spawn. */
class ArenaRejoinTest {

	@Test
	void aPlayerLeftInTheArenaWithoutASessionLandsAtSpawn(@TempDir Path game) throws Exception {
		// This process starts a mission, which takes the player into the arena, and it ends with
		// the mission still running.
		PlayedGame.playInOwnProcess(game, "/telretra start telretra:act1/ch1/m01_wake_up", "tick 5");
		Files.createDirectories(game.resolve("config"));
		// The story is turned off before the next start, so the mission left running has nothing
		// to resume into.
		Files.writeString(game.resolve("config/telretra-server.properties"), "story.enabled=false\n");

		String dropped = PlayedGame.playInOwnProcess(game, "tick 5");
		String restarted = PlayedGame.playInOwnProcess(game);

		assertTrue(dropped.contains("Player joined the game in telretra:arena"), dropped);
		assertTrue(dropped.contains("[chat] The story is turned off on this server."), dropped);
		// The height must read 0.0 exactly, while the first coordinate may be anything up to its
		// space.
		assertTrue(Pattern.compile("Player joined the game in minecraft:overworld at \\S+ 0\\.0 ").matcher(restarted).find(), restarted);
	}
}
