package telretra.common.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.content.pack.DemoPack;
import telretra.forge.PlayedGame;

/** The game's `/reload`, as a player types it: the mod reads its content again, the world's data packs included. */
class ContentReloadTest {

	@Test
	void aPackDroppedIntoTheWorldsDatapacksIsListedAfterReload(@TempDir Path game) throws Exception {
		PlayedGame played = PlayedGame.boot(game);
		String before = played.play("/telretra missions");
		// The pack is written while the game runs, so only /reload can bring it in, and the
		// listing before it must not show the pack.
		DemoPack.write(game.resolve("world/datapacks/demo"), DemoPack.MISSION);
		String after = played.play("/reload", "/telretra missions");
		played.stop();

		assertFalse(before.contains("demo:act1/first"), before);
		assertTrue(after.contains("[chat] demo:act1/first - "), after);
	}
}
