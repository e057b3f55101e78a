/*
 * Tests the editor services on one open document that calls printf with a misspelled name. The
 * services are completion, hover and signature help. Positions are zero-based line and column
 * values derived from marker strings in the text, so the tests keep working if the text shifts.
 */
package telretra.lang.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import telretra.lang.libc.StandardHeaders;
import telretra.lang.profile.LanguageProfile;

class EditingServiceTest {

  private static final String TEXT = """
      #include <stdio.h>
      int twice(int value) {
          return 2 * value;
      }
      int main(void) {
          int total = twice(3);
          printf("%d\\n", tot);
          return 0;
      }
      """;

  /**
   * JUnit creates a new test instance for each test method by default, so each test gets a fresh
   * workspace and service.
   */
  private final EditingService service = service();

  private static EditingService service() {
    Workspace workspace = new Workspace();
    workspace.open("main.c", TEXT);
    return EditingService.builder(workspace)
        .library(LibraryIndexes.standard())
        .profile(LanguageProfile.everything())
        .systemHeaders(StandardHeaders::new)
        .build();
  }

  /** The position just after {@code marker}'s first occurrence, moved by {@code shift}. */
  private static Position after(String marker, int shift) {
    // Only the first occurrence of the marker counts; for "twice(" that is the definition's own
    // parameter list, not the call in main.
    int offset = TEXT.indexOf(marker) + marker.length() + shift;
    // The line is zero-based: it is the number of newlines before the offset.
    int line = (int) TEXT.substring(0, offset).chars().filter(c -> c == '\n').count();
    // The column is the distance from the character after the previous newline; on the first line
    // lastIndexOf gives -1, so the column equals the offset.
    return new Position(line, offset - TEXT.lastIndexOf('\n', offset - 1) - 1);
  }

  @Test
  void completionOffersTheLocalVariable() {
    // The cursor sits just after the partial name "tot", so completion should offer the local
    // variable total.
    CompletionList list = service.completion("main.c", after(", tot", 0));

    assertTrue(list.items().stream().anyMatch(item -> item.label().equals("total")
        && item.kind() == CompletionKind.VARIABLE), list.items()::toString);
  }

  @Test
  void hoverOnALibraryFunctionNamesItsHeaderAndDocumentation() {
    // Shifting by -2 puts the cursor inside the word printf rather than at its end, so the hover
    // must resolve the identifier under the cursor.
    Optional<Hover> hover = service.hover("main.c", after("    printf", -2));

    var symbol = assertInstanceOf(Hover.SymbolHover.class, hover.orElseThrow());
    assertEquals("printf", symbol.name());
    assertEquals("stdio.h", symbol.header());
    // The documentation is a translation key, not rendered text.
    assertEquals(Optional.of("doc.libc.printf"), symbol.documentation());
  }

  @Test
  void signatureHelpShowsTheCalleeAndTheActiveParameter() {
    SignatureHelp help = service.signatureHelp("main.c", after("twice(", 0)).orElseThrow();

    assertTrue(help.signature().label().contains("twice(int value)"), help.signature().label());
    assertEquals(0, help.activeParameter());
  }
}
