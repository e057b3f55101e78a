package telretra.editor.net;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraftforge.launcher.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's language, chosen in its options, travels to the server, which answers in it. */
class LanguageReporterTest {

	@Test
	void theServerSpeaksTheLanguageTheClientChoseAndEnglishForOneItLacks(@TempDir Path game) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Launcher launcher = Launcher.boot(game.resolve("world"), new PrintStream(bytes, true, StandardCharsets.UTF_8));
		String shown;
		try {
			launcher.handle("lang fr_fr");
			launcher.handle("tick");
			launcher.handle("/telretra missions");
			shown = bytes.toString(StandardCharsets.UTF_8);
			assertTrue(shown.contains("[chat] telretra:act1/ch1/m01_wake_up - Réveil"), shown);

			bytes.reset();
			launcher.handle("lang de_de");
			launcher.handle("tick");
			launcher.handle("/telretra missions");
			shown = bytes.toString(StandardCharsets.UTF_8);
			assertTrue(shown.contains("[chat] telretra:act1/ch1/m01_wake_up - Wake up"), shown);
		} finally {
			launcher.stop();
		}
	}
}
