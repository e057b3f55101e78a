/*
 * Finds, in each function, every named non-parameter register that an instruction or terminator
 * may read before it is written on all paths from the entry block, and reports one diagnostic per
 * register at its earliest such read. definitelyAssigned runs a forward intersection dataflow over
 * block edges to get the registers assigned on entry to each block. readSites replays each block
 * from that set and records the first unproven read per register. analyze then sorts those reads
 * by source position and reports them, while readBeforeWritten returns the same registers as a bit
 * set.
 */
package telretra.lang.ir;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.source.Span;

/** Reports reads of local automatic storage that predecessor analysis cannot prove assigned. */
public final class UninitializedReadAnalysis {
  /**
   * Keeps the earliest read per register and fixes report order: source id first, then start
   * offset.
   */
  private static final Comparator<Span> SPAN_ORDER =
      Comparator.comparingInt(Span::sourceId).thenComparingInt(Span::start);

  private UninitializedReadAnalysis() {}

  public static void analyze(final IrModule module, final DiagnosticSink sink) {
    for (final IrFunction function : module.functions()) {
      analyze(function, sink);
    }
  }

  public static void analyze(final IrFunction function, final DiagnosticSink sink) {
    // Indexed by register; only slots from parameterCount up to temporaryBase get names, so
    // parameters and temporaries are never reported.
    final @Nullable IrRegisterName[] locals = new IrRegisterName[function.temporaryBase()];
    final @Nullable Span[] sites = readSites(function, locals);
    final List<Integer> registers = new ArrayList<>();
    for (int register = 0; register < sites.length; register++) {
      if (sites[register] != null) registers.add(register);
    }
    // Registers whose spans compare equal are ordered by register number, so the report order does
    // not depend on list order.
    registers.sort(
        Comparator.comparing(
                (Integer register) -> Objects.requireNonNull(sites[register]), SPAN_ORDER)
            .thenComparing(Comparator.naturalOrder()));
    for (final Integer boxed : registers) {
      final int register = boxed;
      report(Objects.requireNonNull(locals[register]), Objects.requireNonNull(sites[register]), sink);
    }
  }

  static BitSet readBeforeWritten(final IrFunction function) {
    // The name array is scratch here; only which registers have a site matters.
    final @Nullable Span[] sites = readSites(function, new IrRegisterName[function.temporaryBase()]);
    final BitSet read = new BitSet();
    for (int register = 0; register < sites.length; register++) {
      if (sites[register] != null) read.set(register);
    }
    return read;
  }

  private static @Nullable Span[] readSites(
      final IrFunction function, final @Nullable IrRegisterName[] locals) {
    boolean any = false;
    for (final IrRegisterName name : function.registerNames()) {
      if (name.register() >= function.parameterCount() && name.register() < locals.length) {
        locals[name.register()] = name;
        any = true;
      }
    }
    final @Nullable Span[] sites = new Span[locals.length];
    // With no named locals or no blocks the all-null array is returned, and nothing is reported.
    if (!any || function.blocks().isEmpty()) return sites;
    final List<BitSet> assignedAtEntry = definitelyAssigned(function);
    for (final IrBlock block : function.blocks()) {
      // Cloned because writes are added while walking the block, and the shared entry set must
      // stay unchanged.
      final BitSet assigned = (BitSet) assignedAtEntry.get(block.index()).clone();
      for (final IrInstruction instruction : block.instructions()) {
        for (final Integer boxed : instruction.uses()) {
          final int use = boxed;
          // Uses are checked before the destination is marked, so r5 = r5 + 1 with r5 unassigned
          // still counts as a read.
          check(use, instruction.span(), locals, assigned, sites);
        }
        if (instruction.destination() != IrInstruction.NONE) assigned.set(instruction.destination());
      }
      // Terminator uses see every write made by the block's instructions.
      for (final Integer boxed : block.terminator().uses()) {
        final int use = boxed;
        check(use, block.terminator().span(), locals, assigned, sites);
      }
    }
    return sites;
  }

  private static void check(
      final int register,
      final Span site,
      final @Nullable IrRegisterName[] locals,
      final BitSet assigned,
      final @Nullable Span[] sites) {
    if (register < 0 || register >= locals.length) return;
    final IrRegisterName name = locals[register];
    if (name == null || assigned.get(register)) return;
    // A read whose span is none is attributed to the variable's declaration.
    final Span span = site.isNone() ? name.declaration() : site;
    final Span known = sites[register];
    // Only the earliest span per register is kept, so repeated reads still yield one report.
    if (known == null || SPAN_ORDER.compare(span, known) < 0) sites[register] = span;
  }

  private static void report(
      final IrRegisterName name, final Span site, final DiagnosticSink sink) {
    // The note carries only name and type; the main diagnostic adds the declaration spelling and
    // kind.
    final Map<String, Object> arguments = new LinkedHashMap<>();
    arguments.put("name", name.name());
    arguments.put("type", name.typeSpelling());
    sink.report(
        Diagnostic.of(
                DiagnosticCode.MAYBE_UNINITIALIZED_READ,
                site,
                "name",
                name.name(),
                "type",
                name.typeSpelling(),
                "declaration",
                name.declarationSpelling(),
                "kind",
                isPointer(name) ? "pointer" : "other")
            .withNote(new DiagnosticNote("declared_here", name.declaration(), arguments)));
  }

  private static boolean isPointer(final IrRegisterName name) {
    // Any star in the spelled type counts, so "int *" gives kind pointer and "int" gives other.
    return name.typeSpelling().indexOf('*') >= 0;
  }

  private static List<BitSet> definitelyAssigned(final IrFunction function) {
    final int count = function.blocks().size();
    final int registers = function.temporaryBase();
    final List<BitSet> defined = new ArrayList<>(count);
    final List<BitSet> written = new ArrayList<>(count);
    final List<List<Integer>> predecessors = new ArrayList<>(count);
    for (int index = 0; index < count; index++) {
      final BitSet all = new BitSet();
      all.set(0, registers);
      // Block 0 starts with nothing assigned; the other blocks start with every register, so
      // intersection only shrinks their sets and the loop ends.
      defined.add(index == 0 ? new BitSet() : all);
      final BitSet writes = new BitSet();
      for (final IrInstruction instruction : function.blocks().get(index).instructions()) {
        final int destination = instruction.destination();
        if (destination >= 0 && destination < registers) writes.set(destination);
      }
      written.add(writes);
      predecessors.add(new ArrayList<>());
    }
    for (final IrBlock current : function.blocks()) {
      for (final Integer boxed : successors(current)) {
        final int successor = boxed;
        if (successor < 0 || successor >= count) continue;
        predecessors.get(successor).add(current.index());
      }
    }
    boolean changed = true;
    while (changed) {
      changed = false;
      // Starting at 1 keeps block 0 empty even when an edge leads back to it; a block with no
      // predecessors keeps the full set, so reads in it are never reported.
      for (int index = 1; index < count; index++) {
        if (predecessors.get(index).isEmpty()) continue;
        BitSet entry = null;
        for (final Integer boxed : predecessors.get(index)) {
          final int predecessor = boxed;
          final BitSet out = (BitSet) defined.get(predecessor).clone();
          // Out is entry plus the block's writes; nothing is removed, since no instruction
          // un-assigns a register.
          out.or(written.get(predecessor));
          // Intersection over predecessors: outs {3,4} and {3} give an entry set of {3}.
          if (entry == null) entry = out;
          else entry.and(out);
        }
        if (entry != null && !entry.equals(defined.get(index))) {
          defined.set(index, entry);
          changed = true;
        }
      }
    }
    return defined;
  }

  private static List<Integer> successors(final IrBlock block) {
    // If the last write of the condition in this block is an integer constant, only the chosen
    // edge is followed, so a constant 0 keeps just ifFalse and reads on the other edge are not
    // reported.
    if (block.terminator() instanceof IrTerminator.Branch branch) {
      final List<IrInstruction> instructions = block.instructions();
      for (int index = instructions.size() - 1; index >= 0; index--) {
        final IrInstruction instruction = instructions.get(index);
        if (instruction.destination() != branch.condition()) continue;
        if (instruction instanceof IrInstruction.Const truth && !truth.type().isFloating()) {
          return List.of(truth.bits() != 0L ? branch.ifTrue() : branch.ifFalse());
        }
        // The nearest writer is not a usable constant, so both edges are kept.
        break;
      }
    }
    return block.terminator().successors();
  }
}
