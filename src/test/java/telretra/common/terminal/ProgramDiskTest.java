package telretra.common.terminal;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static telretra.forge.PlayedGame.play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program disk carries a project from a terminal to another terminal, and from a miner. */
class ProgramDiskTest {

	@Test
	void aDiskSavesATerminalsProjectLoadsItIntoAnotherAndSavesAMiners(@TempDir Path game) throws Exception {
		// Slot 2 holds the program disk, the reward the first quest gives for placing a terminal.
		String shown = play(game, "give terminal 2", "give miner", "place 0 0 2", "slot 1", "use 3 -1 2", "slot 0",
				"use 0 0 2", "click 550 120", "key ctrl+A",
				"type #include <stdio.h>\\nint main(void) {\\nprintf(\"disk\\\\n\");\\nreturn 0;\\n}\\n",
				"click 40 340", "key ESCAPE", "slot 2", "use 0 0 2", "slot 0", "place 0 0 5", "slot 2", "use 0 0 5",
				"slot 0", "use 0 0 5", "screen", "key ESCAPE", "slot 2", "sneakinteract miner");
		// A blank disk saves; a written one loads into the second terminal, whose editor then shows the program.
		assertTrue(shown.contains("[chat] Program saved to the disk (1 files).\n"), shown);
		assertTrue(shown.contains("[chat] Program loaded into the terminal (1 files).\n"), shown);
		assertTrue(shown.contains(") \"disk\\n\"\n"), shown);
		// The last action, sneak-using the disk on the miner, must end the output with a save and
		// nothing after it.
		assertTrue(shown.endsWith("[chat] Program saved to the disk (1 files).\n"), shown);
	}
}
