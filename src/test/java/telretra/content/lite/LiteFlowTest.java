/*
 * Runs the lite frontend without a game. The core pack is loaded from the test resources, and a
 * console session starts the first mission, replaces its program line by line and runs it. A
 * second LiteFlow over the same setup must then list that mission as done and none as locked.
 */
package telretra.content.lite;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.content.pack.ContentPackLoader;

class LiteFlowTest {

  private static final String M01 = "telretra:act1/ch1/m01_wake_up";

  @Test
  void aMissionIsWonThroughTheConsoleCommandsAndTheWinIsKept(@TempDir Path work) throws Exception {
    ContentPackLoader.Result loaded = new ContentPackLoader()
        .load(Path.of(LiteFlowTest.class.getResource("/resourcepacks/telretra-core").toURI()));
    // Both flows share this setup, whose FileProgressStore is built on the temp folder; that
    // shared store is where the restarted flow finds the win.
    LiteSetup setup = LiteSetup.of(work, new FileProgressStore(work), LiteSetup.bundledModCatalogues());
    LiteFlow flow = new LiteFlow(loaded.pack(), setup);

    assertTrue(keys(flow, "missions").contains("lite.missions.row.locked"));
    keys(flow, "start " + M01);
    keys(flow, "clear");
    for (String line : List.of("#include <stdio.h>", "#include <telretra/bot.h>",
        "int main(void) {", "printf(\"Hello, world!\\n\");", "bot_dig();", "return 0;", "}")) {
      keys(flow, "add " + line);
    }
    List<String> run = keys(flow, "run");
    assertTrue(run.contains("lite.run.success"), run::toString);

    LiteFlow restarted = new LiteFlow(loaded.pack(), setup);
    List<String> missions = keys(restarted, "missions");
    assertTrue(missions.contains("lite.missions.row.done"), missions::toString);
    assertFalse(missions.contains("lite.missions.row.locked"), missions::toString);
  }

  private static List<String> keys(LiteFlow flow, String line) {
    // Reduces each reply to its message key, so the checks do not depend on any catalogue's
    // wording.
    return flow.execute(LiteFlow.CONSOLE, line).stream().map(m -> m.key().value()).toList();
  }
}
