package telretra.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraftforge.launcher.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TelretraForgeBootTest {

	@Test
	void theModBootsAsForgeLoadsItAndListsTheMissionsToAPlayer(@TempDir Path game) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
		Launcher launcher = Launcher.boot(game.resolve("world"), out);

		launcher.handle("/telretra missions");
		launcher.stop();

		String shown = bytes.toString(StandardCharsets.UTF_8);
		assertTrue(shown.contains("[chat] telretra:act1/ch1/m01_wake_up - Wake up"), shown);
	}
}
