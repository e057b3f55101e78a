/*
 * The first three tests share one booted game and run in the order set by @Order, because each
 * builds on the state the one before left: the terminal placed at 0 0 2 and its open editor. They
 * check the folder under the game directory that mirrors that terminal's files: first its default
 * program, then an editor save reaching disk, then a disk edit reaching the terminal and editor.
 * The fourth test does not use the shared game; it drives its own MirrorFolder in a fresh
 * directory.
 */
package telretra.common.mirror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import telretra.common.terminal.TerminalBlockEntity;
import telretra.forge.PlayedGame;

/** A terminal's files mirrored to its folder under the game directory and back; one game. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MirrorSyncTest {
	@TempDir
	static Path game;
	private static PlayedGame played;
	private static Path folder;

	@BeforeAll
	static void boot() throws Exception {
		played = PlayedGame.boot(game);
		// Built from the coordinates the first test places the terminal at, 0 0 2.
		folder = game.resolve("telretra/world/terminals/0_0_2");
	}

	@AfterAll
	static void stop() {
		played.stop();
	}

	@Test
	@Order(1)
	void aTerminalFirstUsedBesideAMinerProjectsItsProgramWithNothingSetAside() throws Exception {
		played.play("give terminal", "give miner", "place 0 0 2", "slot 1", "use 3 -1 2", "slot 0", "use 0 0 2",
				"tick 5");
		assertEquals(TerminalBlockEntity.DEFAULT_PROGRAM, Files.readString(folder.resolve("main.c")));
		assertFalse(Files.exists(folder.resolve("main.c.deleted")));
	}

	@Test
	@Order(2)
	void aSaveInTheEditorIsWrittenToTheFolder() throws Exception {
		played.play("key ctrl+A", "type int main(void) {\\nreturn 1;\\n}\\n", "key ctrl+S");
		assertTrue(Files.readString(folder.resolve("main.c")).contains("return 1;"));
	}

	@Test
	@Order(3)
	void aFileEditedOnDiskReachesTheTerminalAndTheOpenEditor() throws Exception {
		Files.writeString(folder.resolve("main.c"), "int main(void) {\n  return 7;\n}\n");
		String shown = "";
		// The watcher thread reports the change in its own time; the ticks then let it settle.
		for (int wait = 0; wait < 50 && !shown.contains("Reloaded main.c"); wait++) {
			Thread.sleep(100);
			// Each pass sleeps 100 ms and then ticks 5, for at most 50 passes, so the wait gives
			// up after about five seconds of sleeping.
			shown += played.play("tick 5");
		}
		assertTrue(shown.contains("[chat] Reloaded main.c"), shown);
		assertTrue(played.play("screen").contains("(550,46) 7"));
	}

	@Test
	void aPushSetsAsideDroppedNamesAndBacksUpFilesChangedOnDisk(@TempDir Path directory) throws Exception {
		MirrorFolder mirror = new MirrorFolder(directory);
		mirror.push(Map.of("main.c", "int a;\n", "util.c", "int b;\n"));
		Files.writeString(directory.resolve("main.c"), "int edited;\n");

		// This second push leaves out util.c and carries main.c while the copy on disk differs
		// from what the first push wrote.
		MirrorFolder.Pushed pushed = mirror.push(Map.of("main.c", "int c;\n"));

		assertEquals(Map.of("util.c", "util.c.deleted"), pushed.tombstoned());
		assertEquals(Map.of("main.c", "main.c.1.bak"), pushed.backedUp());
		assertEquals("int edited;\n", Files.readString(directory.resolve("main.c.1.bak")));
		assertEquals("int c;\n", Files.readString(directory.resolve("main.c")));
	}
}
