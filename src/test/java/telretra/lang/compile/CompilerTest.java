/*
 * End-to-end compiler tests. The first runs a full program with console input and checks its exit
 * code and output. The second checks that an undeclared name yields a failure whose error maps
 * back to a one-based line and column. The third checks that a restricted profile refuses a for
 * loop and names the locked feature in the diagnostic.
 */
package telretra.lang.compile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import telretra.lang.Programs;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;
import telretra.lang.source.LineColumn;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmStatus;

class CompilerTest {

  @Test
  void programWithFunctionLoopArrayMacroAndIncludeRunsWithConsoleInput() {
    String main = """
        #include <stdio.h>
        #include "square.h"
        #define COUNT 4

        int main(void) {
            int values[COUNT];
            int n;
            if (scanf("%d", &n) != 1) {
                return 1;
            }
            for (int i = 0; i < COUNT; i++) {
                values[i] = square(n + i);
            }
            int sum = 0;
            for (int i = 0; i < COUNT; i++) {
                sum += values[i];
            }
            printf("sum of squares from %d: %d\\n", n, sum);
            return 0;
        }
        """;
    // The square function comes from a workspace header, so this also checks that quoted includes
    // resolve through the in-memory resolver.
    var compiled = Programs.compile(main, Map.of("square.h", "static int square(int x) { return x * x; }\n"),
        LanguageProfile.everything());
    // With input 3 the loop stores square(3) through square(6), which are 9, 16, 25 and 36, and
    // their sum is 86.
    VirtualMachine vm = Programs.run(compiled, "3");

    assertEquals(VmStatus.HALTED, vm.status(), () -> String.valueOf(vm.fault()));
    assertEquals(0, vm.exitCode());
    assertEquals("sum of squares from 3: 86\n", vm.consoleOutput());
  }

  @Test
  void errorIsReportedAtItsLineAndColumnAndNothingRuns() {
    var compiled = Programs.compile("""
        int main(void) {
            int x = 1;
            return x + y;
        }
        """);

    var failure = assertInstanceOf(CompilationResult.Failure.class, compiled.result());
    // Only the first error is checked; other diagnostics, such as warnings, may come before or
    // after it.
    Diagnostic error = failure.diagnostics().stream().filter(Diagnostic::isError).findFirst().orElseThrow();
    assertEquals(DiagnosticCode.UNDECLARED_IDENTIFIER, error.code());
    LineColumn at = compiled.main().lineMap().positionOf(error.span().start());
    // Line and column are one-based: on the third line, "    return x + " takes columns 1 to 15,
    // so y falls on column 16.
    assertEquals(new LineColumn(3, 16), at);
  }

  @Test
  void profileRefusesALockedConstructNamingItsFeature() {
    var compiled = Programs.compile("""
        int main(void) {
            for (;;) {
                return 0;
            }
        }
        """, Map.of(), Profiles.ACT1_CH1);

    var failure = assertInstanceOf(CompilationResult.Failure.class, compiled.result());
    // The feature is matched by its id string in the diagnostic's "feature" argument, not by the
    // message text.
    assertTrue(failure.diagnostics().stream().anyMatch(d -> d.code() == DiagnosticCode.FEATURE_LOCKED
            && LanguageFeature.FOR_STATEMENT.id().equals(d.arguments().get("feature"))),
        failure.diagnostics()::toString);
  }
}
