package telretra.common.quest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraftforge.launcher.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuestsTest {

	@Test
	void placingATerminalCompletesTheFirstQuestWithAToastAndTheTrackerMovesOn(@TempDir Path game) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Launcher launcher = Launcher.boot(game.resolve("world"), new PrintStream(bytes, true, StandardCharsets.UTF_8));
		launcher.handle("hud");
		String before = bytes.toString(StandardCharsets.UTF_8);
		bytes.reset();
		for (String line : new String[] {"give terminal", "place 0 0 2", "hud", "key K", "screen", "key K"}) {
			launcher.handle(line);
		}
		String after = bytes.toString(StandardCharsets.UTF_8);
		bytes.reset();
		// The toast hides once its five seconds are up; the tracker stays.
		launcher.handle("tick 100");
		launcher.handle("hud");
		launcher.stop();
		String later = bytes.toString(StandardCharsets.UTF_8);

		assertTrue(before.contains("A place to write"), before);
		assertTrue(after.contains("[chat] Quest complete: A place to write. Reward: Program Disk ×1"), after);
		assertTrue(after.contains("[chat] New quest: A helping hand"), after);
		assertTrue(after.contains("Quest complete!"), after);
		assertTrue(after.contains("(26,7) A helping hand"), after);
		assertTrue(after.contains("Quests (QuestsScreen)"), after);
		assertTrue(after.contains("1 of 4 quests done"), after);
		assertTrue(later.contains("A helping hand"), later);
		assertFalse(later.contains("Quest complete!"), later);
	}
}
