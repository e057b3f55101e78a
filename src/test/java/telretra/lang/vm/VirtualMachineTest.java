/*
 * Virtual machine tests. The first group checks that out-of-bounds heap and stack accesses, and an
 * address far outside memory, each fault with their own code on the line of the access. The second
 * checks that a RAM tier larger than the memory cap still loads and runs, with the memory set to
 * the cap.
 */
package telretra.lang.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Objects;

import org.junit.jupiter.api.Test;

import telretra.lang.Programs;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.libc.Libc;

class VirtualMachineTest {

  /**
   * The expected line is one-based and is taken from the start of the fault's span in the main
   * file, so the fault must point at the access itself.
   */
  private static void assertFaults(DiagnosticCode code, int line, String text) {
    var compiled = Programs.compile(text);
    VirtualMachine vm = Programs.run(compiled);
    assertEquals(VmStatus.FAULTED, vm.status(), vm::consoleOutput);
    var fault = Objects.requireNonNull(vm.fault());
    assertEquals(code, fault.code());
    assertEquals(line, compiled.main().lineMap().lineOf(fault.span().start()));
  }

  @Test
  void accessOutsideAnObjectFaultsAtTheAccess() {
    assertFaults(DiagnosticCode.HEAP_OUT_OF_BOUNDS, 5, """
        #include <stdlib.h>
        int main(void) {
            int *values = malloc(4 * sizeof(int));
            values[3] = 1;
            values[4] = 2;
            return 0;
        }
        """);
    // Reading one byte before the start of a heap block faults just as reading past its end does.
    assertFaults(DiagnosticCode.HEAP_OUT_OF_BOUNDS, 4, """
        #include <stdlib.h>
        int main(void) {
            char *text = malloc(8);
            return text[-1];
        }
        """);
    assertFaults(DiagnosticCode.STACK_OUT_OF_BOUNDS, 5, """
        int main(void) {
            int values[4] = {0};
            int *p = values;
            p[3] = 1;
            return p[4];
        }
        """);
    // Index 1 << 28 reaches far outside any object, so the fault is INVALID_ADDRESS, not a stack
    // bounds fault.
    assertFaults(DiagnosticCode.INVALID_ADDRESS, 3, """
        int main(void) {
            int values[4] = {0};
            return values[1 << 28];
        }
        """);
  }

  @Test
  void aRamTierAboveTheMemoryCapRunsOnTheWholeMemory() {
    var program = Programs.compile("int main(void) { return 7; }").success().program();
    // 64L << 20 asks for a 64 MiB tier; the check below requires the resulting memory size to
    // equal MAX_MEMORY_BYTES.
    VmOptions options = VmOptions.forTier(64L << 20, VmMemory.staticBytes(program));
    VirtualMachine vm = VirtualMachine.load(program, Libc.builder().build(), options).orThrow();

    assertEquals(VmOptions.MAX_MEMORY_BYTES, options.memoryBytes());
    assertEquals(VmStatus.HALTED, vm.run(10_000));
  }
}
