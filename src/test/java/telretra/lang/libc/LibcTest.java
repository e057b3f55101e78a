/*
 * Libc tests. The first compiles every mirrored header and checks that the declarations without a
 * body match the bound syscalls and API functions, name for name and argument count for argument
 * count. The others run printf across its flags, widths, precisions and length modifiers. They
 * also check that calloc refuses an overflowing request and that an unknown conversion faults at
 * run time.
 */
package telretra.lang.libc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import telretra.lang.Programs;
import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.api.ApiFunctions;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.mirror.MirrorLayout;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.types.FunctionType;
import telretra.lang.vm.SyscallDescriptor;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmStatus;

class LibcTest {

  @Test
  void theHeadersDeclareExactlyTheBoundFunctionsWithTheirArguments() {
    StringBuilder text = new StringBuilder();
    // Every header listed in MirrorLayout is included at once, so a clash or bad declaration in
    // any of them shows up as a diagnostic.
    MirrorLayout.HEADERS.forEach(header -> text.append("#include <").append(header).append(">\n"));
    text.append("int main(void) { return 0; }\n");
    var success = Programs.compile(text.toString()).success();
    // Even warnings fail the test here, not only errors.
    assertEquals(0, success.diagnostics().size(), success.diagnostics()::toString);

    Map<String, Integer> bound = new TreeMap<>();
    for (SyscallDescriptor descriptor : Libc.descriptors()) {
      bound.put(descriptor.name(), descriptor.argumentCount());
    }
    for (ApiFunctionInfo info : ApiFunctions.ALL) {
      bound.put(info.name(), info.descriptor().argumentCount());
    }
    Map<String, Integer> declared = new TreeMap<>();
    for (FunctionSymbol function : success.model().functionDeclarations()) {
      // Only declarations without a body count; main is defined, so it is left out.
      if (!function.isDefined()) {
        // Arguments as the call passes them: a record result's address, a variadic count and block.
        FunctionType type = function.type();
        // For example, a variadic function returning int with one named parameter counts 1 + 0 + 2
        // = 3 passed arguments.
        declared.put(function.name(), type.parameters().size() + (type.returnType().isRecord() ? 1 : 0)
            + (type.isVariadic() ? 2 : 0));
      }
    }
    // Both maps are TreeMaps, so equality means the same names with the same counts, with nothing
    // missing or extra on either side.
    assertEquals(bound, declared);
  }

  @Test
  void printfConversionsFollowTheirFlagsWidthsPrecisionsAndLengths() {
    String output = Programs.output("""
        #include <stdio.h>
        int main(void) {
            printf("[%-5d|%05d|%+d|% d|%*d|%-*d]\\n", 42, 42, 42, 42, 4, 7, 3, 8);
            printf("[%.3d|%.0d|%#x|%#X|%#o|%o|%u]\\n", 5, 0, 255, 255, 8, 8, -1);
            printf("[%hhd|%hd|%ld|%lld|%zu|%hhu]\\n", 300, 70000, -5L, 1LL << 40, sizeof(int), 257);
            printf("[%c|%%|%5s|%-5s|%.2s|%s]\\n", 'A', "ab", "ab", "abcdef", (char *) 0);
            printf("[%.2f|%8.3f|%-8.1f|%e|%.0e|%g|%g|%G]\\n", 3.14159, -2.5, 1.25, 12345.678, 5.5, 0.0001, 1e20, 1e-10);
            printf("[%a|%.1a|%.*f|%#.0f]\\n", 1.0, 1.0, 2, 2.0 / 3, 3.0);
            return 0;
        }
        """);

    // Length modifiers truncate the value: 300 as %hhd is 300 - 256 = 44, 70000 as %hd is 70000 -
    // 65536 = 4464 and 257 as %hhu is 1. %.0d of 0 prints nothing, %u of -1 prints 4294967295 and
    // a null %s prints "(null)".
    assertEquals("""
        [42   |00042|+42| 42|   7|8  ]
        [005||0xff|0XFF|010|10|4294967295]
        [44|4464|-5|1099511627776|4|1]
        [A|%|   ab|ab   |ab|(null)]
        [3.14|  -2.500|1.2     |1.234568e+04|6e+00|0.0001|1e+20|1E-10]
        [0x1p+0|0x1.0p+0|0.67|3.]
        """, output);
  }

  @Test
  void callocRefusesACountTimesSizePastTheLargestBlock() {
    String output = Programs.output("""
        #include <stdio.h>
        #include <stdlib.h>
        int main(void) {
            printf("%d %d\\n", calloc(1UL << 32, 1UL << 31) == NULL, calloc(4, sizeof(int)) == NULL);
            return 0;
        }
        """);

    assertEquals("1 0\n", output);
  }

  @Test
  void aConversionPrintfCannotPerformFaults() {
    // The format comes from a variable, so the unknown conversion %k is met only when printf runs.
    var compiled = Programs.compile("""
        #include <stdio.h>
        int main(void) {
            const char *format = "%k";
            printf(format, 1);
            return 0;
        }
        """);
    VirtualMachine vm = Programs.run(compiled);

    // The fault stops the program instead of producing output, and its diagnostic carries the
    // INVALID_FORMAT code.
    assertEquals(VmStatus.FAULTED, vm.status());
    assertEquals(DiagnosticCode.INVALID_FORMAT, Objects.requireNonNull(vm.fault()).code());
  }
}
