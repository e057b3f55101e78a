/*
 * The first slice is read with handle, so the boot output stays in it; the German slice uses play,
 * so only its own lines are checked. The finally block stops the game even when an assertion
 * throws.
 */
package telretra.editor.net;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.forge.PlayedGame;

/** The client's language, chosen in its options, travels to the server, which answers in it. */
class LanguageReporterTest {

	@Test
	void theServerSpeaksTheLanguageTheClientChoseAndEnglishForOneItLacks(@TempDir Path game) throws Exception {
		PlayedGame played = PlayedGame.boot(game);
		String shown;
		try {
			played.handle("lang fr_fr", "tick", "/telretra missions");
			shown = played.shown();
			assertTrue(shown.contains("[chat] telretra:act1/ch1/m01_wake_up - Réveil"), shown);

			shown = played.play("lang de_de", "tick", "/telretra missions");
			assertTrue(shown.contains("[chat] telretra:act1/ch1/m01_wake_up - Wake up"), shown);
		} finally {
			played.stop();
		}
	}
}
