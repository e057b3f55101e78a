/*
 * Walks one terminal through five ordered steps on a game booted once for the class. The Order
 * annotations matter because each step depends on the editor state the one before left behind:
 * which file is open, the helpers.h header, and a saved program still missing a semicolon. Each
 * step sees only its own output, because play clears the buffer first.
 */
package telretra.common.terminal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import telretra.forge.PlayedGame;

/** A terminal beside a miner, worked from its editor screen: files, compile, run with input, debug; one game. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TerminalEditorTest {
	@TempDir
	static Path game;
	private static PlayedGame played;

	@BeforeAll
	static void boot() throws Exception {
		played = PlayedGame.boot(game);
	}

	@AfterAll
	static void stop() {
		played.stop();
	}

	@Test
	@Order(1)
	void aNewTerminalOpensOnItsTemplateBesideAFreshMiner() {
		String shown = played.play("give terminal", "give miner", "place 0 0 2", "slot 1", "use 3 -1 2", "slot 0",
				"use 0 0 2", "screen");
		assertTrue(shown.contains("[screen opened] Terminal - main.c (EditorScreen)"), shown);
		// The fresh miner has no program: the terminal keeps its own.
		assertTrue(shown.contains("\"Hello, Telretra!\""), shown);
		assertFalse(shown.contains("took over"), shown);
	}

	@Test
	@Order(2)
	void filesAreCreatedRenamedSwitchedAndDeleted() {
		// util.h is made and filled, then renamed to helpers.h. scratch.c exists only to be
		// deleted and confirmed with ENTER, so afterwards only helpers.h may be named.
		String shown = played.play("key ctrl+N", "type util.h\\n", "type int twice(int x) { return 2 * x; }\\n",
				"key ctrl+R", "type helpers.h\\n", "key ctrl+N", "type scratch.c\\n", "key ctrl+shift+DELETE",
				"key ENTER", "screen");
		assertTrue(shown.contains("scratch.c was deleted."), shown);
		assertTrue(shown.contains("\"helpers.h\""), shown);
		assertFalse(shown.contains("\"util.h\""), shown);
		assertFalse(shown.contains("\"scratch.c\""), shown);

		String switched = played.play("key ctrl+TAB", "screen");
		assertTrue(switched.contains("(8,8) Terminal - helpers.h"), switched);
		assertTrue(switched.contains("twice"), switched);
		// With two files open, a second ctrl+TAB returns from helpers.h to main.c, which the next
		// step overwrites.
		played.play("key ctrl+TAB");
	}

	@Test
	@Order(3)
	void aCompileErrorReachesTheChatAndTheDiagnosticsPanelAtItsLine() {
		String shown = played.play("key ctrl+A",
				"type #include <stdio.h>\\n#include \"helpers.h\"\\nint main(void) {\\n"
						+ "int n = 0;\\nscanf(\"%d\", &n);\\nprintf(\"%d\\\\n\", twice(n))\\nreturn 0;\\n}\\n",
				"key ctrl+S", "key UP 2", "screen");
		assertTrue(shown.contains("[chat] [E1001] Expected `;`, found `return`"), shown);
		assertTrue(shown.contains("(10,186) [E1001] Expected `;`, found `return`"), shown);
	}

	@Test
	@Order(4)
	void theSavedProgramRunsAndReadsTheConsoleInput() {
		// The input 21 goes through scanf into twice. The console shows the echoed 21 and then 2 ×
		// 21 = 42 on the row 9 pixels lower.
		String shown = played.play("key UP", "key END", "type ;", "key ctrl+S", "click 180 340", "tick 5",
				"click 100 317", "type 21\\n", "tick 20", "screen");
		assertTrue(shown.contains("[chat] Program started."), shown);
		assertTrue(shown.contains("[chat] Your automaton finished its program (exit code 0)."), shown);
		assertTrue(shown.contains("(10,258) 21"), shown);
		assertTrue(shown.contains("(10,267) 42"), shown);
	}

	@Test
	@Order(5)
	void aBreakpointPausesTheRunAndStepsShowTheVariables() {
		String shown = played.play("click 550 120", "key ctrl+A",
				"type #include <stdio.h>\\nint main(void) {\\nint total = 0;\\nfor (int i = 0; i < 5; i++) {\\n"
						+ "total += i;\\n}\\nprintf(\"%d\\\\n\", total);\\nreturn 0;\\n}\\n",
				"key ctrl+S", "key UP 5", "key F9", "click 180 340", "tick 20", "key F10", "tick 5", "key F10",
				"tick 5", "screen");
		// Over the loop's step back to line 5, where i is 1 and the sum not yet taken.
		assertTrue(shown.contains("Paused at line 5."), shown);
		assertTrue(shown.contains("int total = 0"), shown);
		assertTrue(shown.contains("int i = 1"), shown);

		String resumed = played.play("key F5", "tick 20", "screen");
		assertTrue(resumed.contains("Paused at the breakpoint on line 5."), resumed);
		assertTrue(resumed.contains("int total = 1"), resumed);
		assertTrue(resumed.contains("int i = 2"), resumed);
	}
}
