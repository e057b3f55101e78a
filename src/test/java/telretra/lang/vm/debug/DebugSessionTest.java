/*
 * Drives a DebugSession over a small program whose loop calls get with indices 0 and then 4 on a
 * three-element stack array. The test sets a breakpoint inside get and continues to it. It then
 * steps out to the caller and clears the breakpoint. Continuing from there makes the second call
 * fault on the out-of-bounds read. Line numbers come from the TraceRing, and frames come from the
 * machine, whose last frame is the innermost.
 */
package telretra.lang.vm.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;

import telretra.lang.Programs;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.vm.FrameView;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmStatus;

class DebugSessionTest {

  private static final String PROGRAM = """
      int get(int *values, int index) {
          return values[index];
      }

      int main(void) {
          int values[3] = {1, 2, 3};
          int sum = 0;
          for (int i = 0; i < 2; i++) {
              sum += get(values, i * 4);
          }
          return sum;
      }
      """;

  @Test
  void steppedRunShowsLinesAndFramesAndWhereTheFaultStoppedIt() {
    var compiled = Programs.compile(PROGRAM);
    VirtualMachine vm = Programs.load(compiled);
    TraceRing ring = new TraceRing(compiled.success().program(), compiled.sources(), vm);
    DebugSession session = new DebugSession(vm, compiled.sources(), ring);
    int source = compiled.main().id();

    assertEquals(2, session.toggleBreakpoint(source, 2));
    // The slice is opened before any run; the size 1 << 20 is passed as is.
    session.beginSlice(1 << 20);
    // Stopping at a breakpoint leaves the machine RUNNING; the reason is read from lastStop.
    assertEquals(VmStatus.RUNNING, session.run(1_000_000, DebugSession.Mode.CONTINUE));
    assertEquals(DebugSession.Stop.BREAKPOINT, session.lastStop());
    assertEquals(2, line(ring, vm.pc()));
    List<String> frames = names(vm.frames());
    assertEquals(List.of("main", "get"), frames.subList(frames.size() - 2, frames.size()));

    assertEquals(VmStatus.RUNNING, session.run(1_000_000, DebugSession.Mode.STEP_OUT));
    assertEquals(9, line(ring, vm.pc()));
    assertEquals("main", vm.frames().getLast().name());

    // Toggling the same line again removes the breakpoint, so the next continue runs on to the
    // second call, where index 4 faults.
    session.toggleBreakpoint(source, 2);
    assertEquals(VmStatus.FAULTED, session.run(1_000_000, DebugSession.Mode.CONTINUE));
    Diagnostic fault = Objects.requireNonNull(vm.fault());
    assertEquals(DiagnosticCode.STACK_OUT_OF_BOUNDS, fault.code());
    assertEquals(2, compiled.main().lineMap().lineOf(fault.span().start()));
    assertEquals("get", vm.frames().getLast().name());
  }

  private static int line(TraceRing ring, int pc) {
    // lineOf packs more than the line into its result; the mask keeps only the low LINE_BITS bits,
    // which hold the line.
    return ring.lineOf(pc) & ((1 << TraceRing.LINE_BITS) - 1);
  }

  private static List<String> names(List<FrameView> frames) {
    return frames.stream().map(FrameView::name).toList();
  }
}
