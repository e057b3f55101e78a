package telretra.common.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraftforge.launcher.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TelretraAdvancementsTest {

	@Test
	void aFiredEventMeetsItsAdvancementOnceAndTheTabListsIt(@TempDir Path game) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Launcher launcher = Launcher.boot(game.resolve("world"), new PrintStream(bytes, true, StandardCharsets.UTF_8));
		// Two quests done: quest_done fires twice, its advancement is made once.
		for (String line : new String[] {"give terminal", "place 0 0 2", "give miner", "place 3 0 2", "key K",
				"click 32 338", "screen"}) {
			launcher.handle(line);
		}
		launcher.stop();

		String shown = bytes.toString(StandardCharsets.UTF_8);
		assertEquals(1, shown.split("made the advancement", -1).length - 1, shown);
		assertTrue(shown.contains("[chat] Player has made the advancement [Quest Complete]"), shown);
		assertTrue(shown.contains("Advancements (AdvancementsScreen)"), shown);
		assertTrue(shown.contains("telretra:root"), shown);
		assertTrue(shown.contains("It Compiles!: Compile a program without errors"), shown);
	}
}
