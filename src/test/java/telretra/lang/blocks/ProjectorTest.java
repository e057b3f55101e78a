/*
 * Checks the round trip between text and blocks: the source is projected into a block document,
 * and the block covering the second call is found by its character span. That block is replaced
 * with a new call, and the regenerated text must keep the surrounding statements and their
 * four-space indentation.
 */
package telretra.lang.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import telretra.lang.libc.StandardHeaders;

class ProjectorTest {

  @Test
  void programProjectsToBlocksAndAnEditComesBackAsText() {
    String text = """
        #include <telretra/bot.h>
        int main(void) {
            bot_move_forward();
            bot_turn_left();
            return 0;
        }
        """;
    BlockDocument document = Projector.project("main.c", text, StandardHeaders::new);
    int call = text.indexOf("bot_turn_left();");
    // The span runs from the call's first character to just past its semicolon, so it selects the
    // whole call statement and not only the identifier.
    BlockPath turn = document.pathCovering(call, call + "bot_turn_left();".length()).orElseThrow();
    assertEquals(BlockKind.CALL_STATEMENT, document.resolve(turn).orElseThrow().kind());

    BlockChange change = BlockEdits.apply(document, new BlockEdit.Replace(turn, "bot_turn_right();"),
        StandardHeaders::new);

    // The expected text includes the newline and indentation of both lines, so the edit must not
    // change the neighbouring statement or the layout.
    assertTrue(change.after().text().contains("    bot_move_forward();\n    bot_turn_right();\n"),
        change.after().text());
  }
}
