package telretra.common.automaton;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraftforge.launcher.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A builder runs its C program in the world: it takes blocks from a chest and places them. */
class BuilderInWorldTest {

	/** Plays the lines as the player, then leaves; what the player saw. */
	private static String play(Path game, String... lines) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Launcher launcher = Launcher.boot(game.resolve("world"), new PrintStream(bytes, true, StandardCharsets.UTF_8));
		for (String line : lines) launcher.handle(line);
		launcher.stop();
		return bytes.toString(StandardCharsets.UTF_8);
	}

	@Test
	void aBuilderTakesBlocksFromAChestAndPlacesThem(@TempDir Path game) throws Exception {
		String shown = play(game, "give terminal", "give builder", "give construction_beacon", "give chest",
				"give cobblestone 5", "place 0 0 2", "slot 2", "place 6 0 6", "slot 3", "place 3 0 1", "slot 1",
				"use 3 -1 2", "use 3 0 1", "menu 58", "menu close", "slot 0", "use 0 0 2", "click 550 120",
				"key ctrl+A", "type #include <telretra/bot.h>\\nint main(void) {\\nbot_chest_take(0);\\n"
						+ "bot_turn_around();\\nbot_place(0);\\nbot_place_up(0);\\nreturn 0;\\n}\\n",
				"click 180 340", "tick 100", "key ESCAPE", "slot 8", "useon 3 0 3", "useon 3 1 2");
		assertTrue(shown.contains("Run over after 1.8 s: 2 blocks changed, gained Cobblestone ×3."), shown);
		// Behind the builder, which turned around, and above it.
		assertTrue(shown.contains("useon minecraft:cobblestone: PASS\nuseon minecraft:cobblestone: PASS\n"), shown);
	}
}
