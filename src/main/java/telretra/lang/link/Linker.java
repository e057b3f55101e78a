/*
 * Merges lowered IR modules into one and checks the result for unresolved references. `link`
 * either passes a lone self-contained module through or hands the list to `Merge`. `Merge.run`
 * numbers functions first, which also decides which syscalls become direct calls, then globals,
 * then strings and the remaining syscalls. It then copies every function and global with its
 * indices rewritten through per-unit maps, each indexed by the unit's position in the input list
 * and the symbol's index in that unit. `reportUndefined` then scans the linked module for
 * referenced imported globals and, when the target's externals are known, syscalls it does not
 * recognise.
 */
package telretra.lang.link;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.MatchException;
import telretra.compat.RuntimeCompat;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.ir.IrBlock;
import telretra.lang.ir.IrFunction;
import telretra.lang.ir.IrGlobal;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrLinkage;
import telretra.lang.ir.IrModule;
import telretra.lang.ir.IrRelocation;
import telretra.lang.ir.IrString;
import telretra.lang.ir.IrSyscall;
import telretra.lang.ir.IrTerminator;
import telretra.lang.lower.LoweringOptions;
import telretra.lang.source.Span;

/// Links one or more [IrModule]s into a single module.
///
/// A single module that is already self-contained (no two external globals share a name and no
/// syscall names an external function) is returned unchanged. Otherwise the modules are merged: a
/// symbol exported in any module resolves for all of them, identically named non-external symbols
/// are renamed uniquely, and the entry of a unit that calls an external `main` is preferred.
/// Referenced but undefined globals are then diagnosed, as are syscalls unknown to the target
/// when its externals are known.
public final class Linker {


  private Linker() {
  }

  /// Links modules into one linked module, reporting unmet declarations to sink.
  ///
  /// @param modules the modules to link, at least one
  /// @param options the lowering options, consulted for the target's known external symbols
  /// @param sink the destination for emitted diagnostics
  /// @return the linked module
  /// @throws IllegalArgumentException if modules is empty
  public static IrModule link(List<IrModule> modules, LoweringOptions options, DiagnosticSink sink) {
    if (modules.isEmpty()) {
      throw new IllegalArgumentException("No module to link");
    }
    // A single module that fails isSelfContained still goes through Merge, which renames clashing
    // local names and turns syscalls naming its own external functions into direct calls.
    var linked = modules.size() == 1 && isSelfContained(modules.getFirst())
        ? modules.getFirst()
        : new Merge(modules).run();

    // The missing-main check applies only to multi-module links; a lone module is never reported
    // here, whatever its entry does.
    if (modules.size() > 1 && modules.stream().noneMatch(Linker::callsMain)) {
      sink.report(DiagnosticCode.NO_MAIN_FUNCTION, Span.NONE);
    }
    // Runs on the linked result, so the global indices seen here are the merged ones.
    reportUndefined(linked, options, sink);
    return linked;
  }

  /**
   * Returns false when two external globals share a name or when a syscall's name matches an
   * external function of the same module, since either case needs the merge to alias the globals
   * or turn the syscall into a direct call.
   */
  private static boolean isSelfContained(IrModule module) {
    var names = new HashSet<String>();
    for (var global : module.globals()) {
      if (global.linkage() == IrLinkage.EXTERNAL && !names.add(global.name())) {
        return false;
      }
    }
    // The set is reused, now holding external function names.
    names.clear();
    for (var function : module.functions()) {
      if (function.linkage() == IrLinkage.EXTERNAL) {
        names.add(function.name());
      }
    }
    for (var syscall : module.syscalls()) {
      if (names.contains(syscall.name())) {
        return false;
      }
    }
    return true;
  }

  /**
   * The entry function's first block ends in Unreachable when it does not call main; any other
   * terminator counts as calling main. Relies on the entry function having at least one block, as
   * getFirst throws NoSuchElementException on an empty list.
   */
  private static boolean callsMain(IrModule module) {
    return !(module.function(module.entryFunction()).blocks().getFirst().terminator()
        instanceof IrTerminator.Unreachable);
  }

  /**
   * True only when the last instruction of the entry's first block is a Call whose target has
   * external linkage in this module.
   */
  private static boolean callsExternalMain(IrModule module) {
    if (!callsMain(module)) {
      return false;
    }
    var instructions = module.function(module.entryFunction()).blocks().getFirst().instructions();
    return instructions.getLast() instanceof IrInstruction.Call call
        && module.function(call.function()).linkage() == IrLinkage.EXTERNAL;
  }

  /**
   * Trampolines are recognised only by NONE linkage plus the name prefix; trampolineTarget strips
   * that prefix, so "__telretra_trampoline.foo" targets "foo".
   */
  private static boolean isTrampoline(IrFunction function) {
    return function.linkage() == IrLinkage.NONE
        && function.name().startsWith("__telretra_trampoline.");
  }

  private static String trampolineTarget(IrFunction function) {
    return function.name().substring("__telretra_trampoline.".length());
  }

  /**
   * Indexes `referenced` by global index, so each global's index must equal its position in
   * module.globals(), which Merge keeps by numbering from globals.size().
   */
  private static void reportUndefined(IrModule module, LoweringOptions options, DiagnosticSink sink) {
    // A global counts as referenced when another global's GLOBAL relocation or any GlobalAddress
    // instruction points at it.
    var referenced = new boolean[module.globals().size()];
    for (var global : module.globals()) {
      for (var relocation : global.relocations()) {
        if (relocation.kind() == IrRelocation.Kind.GLOBAL) {
          referenced[relocation.index()] = true;
        }
      }
    }
    for (var function : module.functions()) {
      for (var block : function.blocks()) {
        for (var instruction : block.instructions()) {
          if (instruction instanceof IrInstruction.GlobalAddress address) {
            referenced[address.global()] = true;
          }
        }
      }
    }
    // Each name is reported once, at its first declaration.
    var reported = new HashSet<String>();
    for (var global : module.globals()) {
      // Only imports that are actually referenced are reported; after a merge, an import keeps a
      // slot only when no unit defines its name.
      if (global.isImport() && referenced[global.index()] && reported.add(global.name())) {
        sink.report(DiagnosticCode.UNDEFINED_FUNCTION, global.declaration(),
            "name", global.name(), "kind", "object");
      }
    }
    // Without a known external list, no syscall can be judged undefined.
    if (!options.knowsExternals()) {
      return;
    }
    for (var syscall : module.syscalls()) {
      if (options.isExternal(syscall.name())) {
        continue;
      }
      // Shares `reported` with the global pass, so a name already reported as an object is not
      // reported again as a function.
      if (reported.add(syscall.name())) {
        sink.report(DiagnosticCode.UNDEFINED_FUNCTION, syscall.declaration(),
            "name", syscall.name(), "kind", "function");
      }
    }
  }

  /// The merge of several modules into one, numbering their functions, globals, strings, and
  /// syscalls into a single space and resolving external symbols across translation units.
  private static final class Merge {

    /**
     * Marks an index with no slot yet; in callTarget it means the syscall stays a syscall.
     */
    private static final int UNMAPPED = -1;

    private final List<IrModule> modules;
    /**
     * functionMap, globalMap and syscallMap translate a unit's old function, global and syscall
     * index to its index in the merged module.
     */
    private final int[][] functionMap;
    private final int[][] globalMap;
    private final int[][] syscallMap;
    /**
     * For a syscall whose name an external function defines, the merged index of that function;
     * otherwise UNMAPPED.
     */
    private final int[][] callTarget;
    /**
     * Offset added to a unit's string indices: strings are appended in unit order, so if unit 0
     * has 3 strings, string 1 of unit 1 becomes 4.
     */
    private final int[] stringBase;
    /**
     * Each entry is {unit, old index}, kept in merged order, so the list position is the new
     * index.
     */
    private final List<int[]> functionOrder = new ArrayList<>();
    private final List<int[]> globalOrder = new ArrayList<>();
    private final List<IrSyscall> syscalls = new ArrayList<>();
    private final List<IrString> strings = new ArrayList<>();

    Merge(List<IrModule> modules) {
      this.modules = modules;
      var count = modules.size();
      functionMap = new int[count][];
      globalMap = new int[count][];
      syscallMap = new int[count][];
      callTarget = new int[count][];
      stringBase = new int[count];
      for (var unit = 0; unit < count; unit++) {
        var module = modules.get(unit);
        functionMap[unit] = unmapped(module.functions().size());
        globalMap[unit] = unmapped(module.globals().size());
        syscallMap[unit] = unmapped(module.syscalls().size());
        callTarget[unit] = unmapped(module.syscalls().size());
      }
    }

    private static int[] unmapped(int size) {
      var map = new int[size];
      Arrays.fill(map, UNMAPPED);
      return map;
    }

    /**
     * Order matters: numberFunctions fills callTarget, which numberStringsAndSyscalls reads to
     * drop syscalls turned into calls, and every map must be complete before rewrite and the
     * relocation switch read it.
     */
    IrModule run() {
      var entry = numberFunctions();
      numberGlobals();
      numberStringsAndSyscalls();

      // Identically named module-local symbols of different translation units must stay distinct.
      var functionNames = new HashSet<String>();
      // External names are collected before any renaming, so a local function never takes a name
      // an external one keeps; with an external "helper" and two local "helper"s, the locals
      // become "helper.2" and "helper.3".
      for (var at : functionOrder) {
        var function = modules.get(at[0]).function(at[1]);
        if (function.linkage() == IrLinkage.EXTERNAL) {
          functionNames.add(function.name());
        }
      }
      var functions = new ArrayList<IrFunction>();
      for (var at : functionOrder) {
        var function = modules.get(at[0]).function(at[1]);
        functions.add(new IrFunction(functions.size(),
            uniqueName(function.name(), function.linkage(), functionNames),
            function.signature(), function.parameterTypes(), function.temporaryBase(),
            function.registerCount(), function.locals(), function.frameBytes(),
            function.registerNames(), rewrite(function.blocks(), at[0]),
            function.span(), function.linkage()));
      }

      var globalNames = new HashSet<String>();
      for (var at : globalOrder) {
        var global = modules.get(at[0]).globals().get(at[1]);
        if (global.linkage() == IrLinkage.EXTERNAL) {
          globalNames.add(global.name());
        }
      }
      var globals = new ArrayList<IrGlobal>();
      for (var at : globalOrder) {
        var global = modules.get(at[0]).globals().get(at[1]);
        var relocations = new ArrayList<IrRelocation>();
        for (var relocation : global.relocations()) {
          relocations.add(new IrRelocation(relocation.offset(), relocation.kind(),
              switch (relocation.kind()) {
                // Each relocation kind is translated through the maps of the unit that owns the
                // global.
                case GLOBAL -> globalMap[at[0]][relocation.index()];
                case STRING -> stringBase[at[0]] + relocation.index();
                case FUNCTION -> functionMap[at[0]][relocation.index()];
              }, relocation.addend()));
        }
        globals.add(new IrGlobal(globals.size(),
            uniqueName(global.name(), global.linkage(), globalNames),
            global.typeSpelling(), global.size(), global.alignment(),
            global.initialBytes(), relocations, global.isConst(), global.declaration(),
            global.linkage(), global.isImport()));
      }
      // The merged module takes its source paths from the first module only.
      return new IrModule(globals, strings, syscalls, functions, entry,
          modules.getFirst().sourcePaths());
    }

    /**
     * Returns the merged index of the single entry function. Slots go first to every non-entry,
     * non-trampoline function in unit order, then the entry, then one kept trampoline per
     * unresolved name in name order. E.g. unit 0 with entry 0, external main 1 and helper 2, and
     * unit 1 with entry 0, trampoline 1 to main and f 2: main→0, helper→1, f→2, entry→3, and unit
     * 1's trampoline maps to 0.
     */
    private int numberFunctions() {
      var definitions = new TreeMap<String, int[]>();
      var entryUnit = entryUnit();
      // Walking units backwards with put leaves the lowest-numbered unit's definition for a name
      // several units define.
      for (var unit = modules.size() - 1; unit >= 0; unit--) {
        var module = modules.get(unit);
        for (var function : module.functions()) {
          if (function.linkage() == IrLinkage.EXTERNAL) {
            definitions.put(function.name(), new int[] {unit, function.index()});
          }
        }
      }
      for (var unit = 0; unit < modules.size(); unit++) {
        var module = modules.get(unit);
        for (var function : module.functions()) {
          if (function.index() != module.entryFunction() && !isTrampoline(function)) {
            functionMap[unit][function.index()] = functionOrder.size();
            functionOrder.add(new int[] {unit, function.index()});
          }
        }
      }
      var entry = functionOrder.size();
      functionOrder.add(new int[] {entryUnit, modules.get(entryUnit).entryFunction()});
      var trampolines = new TreeMap<String, int[]>();
      for (var unit = 0; unit < modules.size(); unit++) {
        var module = modules.get(unit);
        // Every unit's entry function maps to the one chosen entry, so a reference to any unit's
        // entry reaches it.
        functionMap[unit][module.entryFunction()] = entry;
        for (var function : module.functions()) {
          if (isTrampoline(function) && !definitions.containsKey(trampolineTarget(function))) {
            // One trampoline is kept per name whose target is defined nowhere.
            trampolines.putIfAbsent(function.name(), new int[] {unit, function.index()});
          }
        }
      }
      var kept = new TreeMap<String, Integer>();
      for (var trampoline : trampolines.entrySet()) {
        kept.put(trampoline.getKey(), functionOrder.size());
        functionOrder.add(trampoline.getValue());
      }
      // Runs after all slots are assigned, because a trampoline or syscall may resolve to a
      // function of a later unit.
      for (var unit = 0; unit < modules.size(); unit++) {
        for (var function : modules.get(unit).functions()) {
          if (isTrampoline(function)) {
            var definition = definitions.get(trampolineTarget(function));
            functionMap[unit][function.index()] = definition != null
                ? functionMap[definition[0]][definition[1]]
                : kept.get(function.name());
          }
        }
        var module = modules.get(unit);
        // A syscall naming a defined external function is recorded here so rewrite emits a direct
        // Call instead.
        for (var syscall : module.syscalls()) {
          var definition = definitions.get(syscall.name());
          if (definition != null) {
            callTarget[unit][syscall.index()] = functionMap[definition[0]][definition[1]];
          }
        }
      }
      return entry;
    }

    /**
     * Picks the first unit whose entry calls an external main, else the first whose entry calls
     * main at all, else unit 0.
     */
    private int entryUnit() {
      var staticMain = -1;
      for (var unit = 0; unit < modules.size(); unit++) {
        if (callsExternalMain(modules.get(unit))) {
          return unit;
        }
        if (staticMain < 0 && callsMain(modules.get(unit))) {
          staticMain = unit;
        }
      }
      // Without any unit calling main, the first unit's entry is used.
      return Math.max(staticMain, 0);
    }

    /**
     * Definitions are external non-imports, the lowest unit winning. Every non-import gets a slot;
     * the first import of an undefined name gets one and later imports share it; imports of
     * defined names are filled by a last pass, because the definition may sit in a later unit.
     * E.g. if unit 1 defines x at slot 4, unit 0's import of x also maps to 4.
     */
    private void numberGlobals() {
      var definitions = new TreeMap<String, int[]>();
      var unresolved = new TreeMap<String, Integer>();
      for (var unit = modules.size() - 1; unit >= 0; unit--) {
        for (var global : modules.get(unit).globals()) {
          if (global.linkage() == IrLinkage.EXTERNAL && !global.isImport()) {
            definitions.put(global.name(), new int[] {unit, global.index()});
          }
        }
      }
      // Imports of a defined name get no slot of their own; an undefined name keeps its first
      // import as the slot every later import of that name resolves to.
      for (var unit = 0; unit < modules.size(); unit++) {
        for (var global : modules.get(unit).globals()) {
          if (global.isImport()) {
            if (definitions.containsKey(global.name())) {
              continue;
            }
            var first = unresolved.get(global.name());
            if (first != null) {
              globalMap[unit][global.index()] = first;
              continue;
            }
            unresolved.put(global.name(), globalOrder.size());
          }
          globalMap[unit][global.index()] = globalOrder.size();
          globalOrder.add(new int[] {unit, global.index()});
        }
      }
      // An import of a defined name aliases that definition's slot.
      for (var unit = 0; unit < modules.size(); unit++) {
        for (var global : modules.get(unit).globals()) {
          var definition = definitions.get(global.name());
          if (global.isImport() && definition != null) {
            globalMap[unit][global.index()] = globalMap[definition[0]][definition[1]];
          }
        }
      }
    }

    /**
     * Syscalls are deduplicated by name across units, keeping the first declaration's signature,
     * argument count and cost; those already resolved to calls get no merged slot.
     */
    private void numberStringsAndSyscalls() {
      var byName = new TreeMap<String, Integer>();
      for (var unit = 0; unit < modules.size(); unit++) {
        var module = modules.get(unit);
        stringBase[unit] = strings.size();
        for (var string : module.strings()) {
          strings.add(new IrString(strings.size(), string.bytes(), string.alignment()));
        }
        for (var syscall : module.syscalls()) {
          if (callTarget[unit][syscall.index()] != UNMAPPED) {
            continue;
          }
          var index = byName.get(syscall.name());
          if (index == null) {
            index = syscalls.size();
            byName.put(syscall.name(), index);
            syscalls.add(new IrSyscall(index, syscall.name(), syscall.signature(),
                syscall.argumentCount(), syscall.cost(), syscall.declaration()));
          }
          syscallMap[unit][syscall.index()] = index;
        }
      }
    }

    /**
     * External names pass unchanged and are never added to `used`; a local name takes the first
     * free of name, name.2, name.3 and so on, which is then reserved.
     */
    private static String uniqueName(String name, IrLinkage linkage, Set<String> used) {
      if (linkage == IrLinkage.EXTERNAL) {
        return name;
      }
      var candidate = name;
      var suffix = 2;
      while (!used.add(candidate)) {
        candidate = name + "." + suffix++;
      }
      return candidate;
    }

    /**
     * Block indices and terminators are copied unchanged, since blocks are numbered per function
     * and need no remapping.
     */
    private List<IrBlock> rewrite(List<IrBlock> blocks, int unit) {
      var rewritten = new ArrayList<IrBlock>(blocks.size());
      for (var block : blocks) {
        var instructions = new ArrayList<IrInstruction>(block.instructions().size());
        for (var instruction : block.instructions()) {
          instructions.add(rewrite(instruction, unit));
        }
        rewritten.add(new IrBlock(block.index(), instructions, block.terminator()));
      }
      return rewritten;
    }

    private IrInstruction rewrite(IrInstruction instruction, int unit) {
      return switch (instruction) {
        case IrInstruction.GlobalAddress address ->
            new IrInstruction.GlobalAddress(address.destination(),
                globalMap[unit][address.global()], address.span());
        case IrInstruction.StringAddress address ->
            new IrInstruction.StringAddress(address.destination(),
                stringBase[unit] + address.string(), address.span());
        case IrInstruction.FunctionAddress address ->
            new IrInstruction.FunctionAddress(address.destination(),
                functionMap[unit][address.function()], address.span());
        case IrInstruction.Call call ->
            new IrInstruction.Call(call.destination(), call.resultType(),
                functionMap[unit][call.function()], call.arguments(), call.span());
        // A resolved syscall becomes a Call with the same destination, result type and arguments;
        // an unresolved one gets the merged syscall index.
        case IrInstruction.Syscall syscall -> callTarget[unit][syscall.syscall()] != UNMAPPED
            ? new IrInstruction.Call(syscall.destination(), syscall.resultType(),
                callTarget[unit][syscall.syscall()], syscall.arguments(), syscall.span())
            : new IrInstruction.Syscall(syscall.destination(), syscall.resultType(),
                syscallMap[unit][syscall.syscall()], syscall.arguments(), syscall.span());
        // Other instructions carry no cross-unit index and are returned as they are.
        default -> instruction;
      };
    }
  }
}
