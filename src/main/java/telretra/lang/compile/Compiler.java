package telretra.lang.compile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.UnaryOperator;

import telretra.compat.RuntimeCompat;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.bytecode.Verifier;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticCollector;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.emit.BytecodeEmitter;
import telretra.lang.ir.IrModule;
import telretra.lang.ir.IrVerifier;
import telretra.lang.ir.UninitializedReadAnalysis;
import telretra.lang.link.CrossUnitCheck;
import telretra.lang.link.Linker;
import telretra.lang.lower.Lowering;
import telretra.lang.lower.LoweringOptions;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.DirectiveUse;
import telretra.lang.preprocess.MacroTable;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.profile.FeatureDetector;
import telretra.lang.profile.FeatureGate;
import telretra.lang.profile.FeatureUsage;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.sema.FormatCheck;
import telretra.lang.sema.Linkage;
import telretra.lang.sema.SemanticAnalyzer;
import telretra.lang.sema.SemanticModel;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;

/// The driver: preprocess and parse each translation unit of the set, check the profile over
/// every unit, analyze the units and check them together, then lower, link, emit, and **verify**.
///
/// The semantic model is the main unit's; the kept IR is the linked module. A failed stage ends
/// the compilation with a failure, and a defect of the compiler itself with an internal error.
public final class Compiler {

  /// The limit named when a program is nested too deeply for the compiler's stack.
  static final String NESTING_LIMIT = "nesting depth of the program";

  /**
   * Not instantiable; every entry point is static.
   */
  private Compiler() {}

  public static CompilationResult compile(CompilationRequest request) {
    return compile(request, UnaryOperator.identity());
  }

  /// Compiles with a hook applied to the linked module before it is verified and emitted.
  static CompilationResult compile(
      CompilationRequest request, UnaryOperator<IrModule> afterLowering) {
    // Created outside the try, so a stack overflow still reports what earlier stages collected.
    var diagnostics = new DiagnosticCollector();
    try {
      return stages(request, diagnostics, afterLowering);
    } catch (StackOverflowError error) {
      // A program nested too deeply for the stack is reported as a failure, not a crash.
      var report = new ArrayList<>(diagnostics.diagnostics());
      // The failure keeps every earlier diagnostic and adds one with no span.
      report.add(
          Diagnostic.of(
              DiagnosticCode.PROGRAM_TOO_LARGE, Span.NONE, "limit", Compiler.NESTING_LIMIT));
      return new CompilationResult.Failure(report);
    }
  }

  private static CompilationResult stages(
      CompilationRequest request,
      DiagnosticCollector diagnostics,
      UnaryOperator<IrModule> afterLowering) {
    // A mutable copy: the request's list is unmodifiable and sorting it would throw.
    var files = new ArrayList<>(request.units());
    // Units are handled in path order, whatever order they were listed in.
    files.sort(Comparator.comparing(SourceFile::path));

    // Each unit gets its own preprocessor over the shared source manager: include and macro
    // state belong to their unit, while diagnostics cite files under one numbering.
    var preprocessors = new ArrayList<Preprocessor>();
    // files, preprocessors and translationUnits share one index u throughout.
    var translationUnits = new ArrayList<TranslationUnit>();
    for (var file : files) {
      var preprocessor =
          new Preprocessor(
              request.sources(), request.includes(), request.preprocessorOptions(), diagnostics);
      preprocessors.add(preprocessor);
      translationUnits.add(Parsers.parse(file, preprocessor, diagnostics));
    }
    // An error in any unit stops the compilation before any profile check runs.
    if (diagnostics.hasErrors()) return new CompilationResult.Failure(diagnostics.diagnostics());

    int mainUnit = FeatureGate.mainUnit(translationUnits);
    // Every unit is checked as written: linking does not launder a unit the player's
    // profile refuses.
    for (int u = 0; u < translationUnits.size(); u++) {
      var unit = translationUnits.get(u);
      var preprocessor = preprocessors.get(u);
      // Only units other than the one FeatureGate picks as main go through checkUnit.
      if (u != mainUnit) {
        FeatureGate.checkUnit(files.get(u), request.playerSources(), request.profile(), diagnostics);
      }
      FeatureGate.check(
          unit,
          preprocessor.invocations(),
          request.playerSources(),
          request.profile(),
          diagnostics);
      FeatureGate.checkCalls(unit, request.playerSources(), request.profile(), diagnostics);
      FeatureGate.checkIncludes(
          preprocessor.includes(), request.playerSources(), request.profile(), diagnostics);
      FeatureGate.checkDirectives(
          preprocessor.directives(),
          preprocessor.invocations(),
          request.playerSources(),
          request.profile(),
          diagnostics);
    }
    if (diagnostics.hasErrors()) return new CompilationResult.Failure(diagnostics.diagnostics());

    var models = new ArrayList<SemanticModel>();
    for (var unit : translationUnits) {
      var model = SemanticAnalyzer.analyze(unit, request.layout(), diagnostics);
      // The address check needs the unit's model, so it runs after analysis of that unit.
      FeatureGate.checkAddresses(
          unit, model, request.playerSources(), request.profile(), diagnostics);
      models.add(model);
    }
    // Every unit is analyzed before this test, so errors from all of them are reported together.
    if (diagnostics.hasErrors()) return new CompilationResult.Failure(diagnostics.diagnostics());
    // The format pass runs only once every unit has analyzed clean.
    for (var model : models) FormatCheck.check(model, request.sources(), diagnostics);
    // Checks across the units that the per-unit passes above cannot see.
    CrossUnitCheck.check(models, diagnostics);
    if (diagnostics.hasErrors()) return new CompilationResult.Failure(diagnostics.diagnostics());

    // indexOf works on the sorted files; the constructor guarantees main is among them.
    return lowerAndEmit(
        request,
        files,
        mainUnit,
        translationUnits,
        preprocessors,
        models,
        models.get(files.indexOf(request.main())),
        diagnostics,
        afterLowering);
  }

  /// Lowering, linking and emission; a runtime exception here is a compiler defect and becomes
  /// an internal error, not a failure.
  private static CompilationResult lowerAndEmit(
      CompilationRequest request,
      List<SourceFile> files,
      int mainUnit,
      List<TranslationUnit> translationUnits,
      List<Preprocessor> preprocessors,
      List<SemanticModel> models,
      SemanticModel main,
      DiagnosticCollector diagnostics,
      UnaryOperator<IrModule> afterLowering) {
    // Every file of the source set, in the order the source manager lists them.
    var sourcePaths = new ArrayList<String>();
    // This covers every file the manager holds, not only the units.
    for (var file : request.sources().files()) sourcePaths.add(file.path());
    Set<String> definedExternals = new TreeSet<>();
    DiagnosticSink lowering = diagnostics;
    // With one unit, no externals are passed and a missing main is reported by lowering as usual.
    if (translationUnits.size() > 1) {
      // With several units, a single unit need not define `main`: lowering is told which
      // external functions the other units define, and a missing `main` is left to the link.
      for (var model : models) {
        for (var function : model.functions()) {
          // Only EXTERNAL functions count; the TreeSet keeps a name defined in two units once.
          if (function.linkage() == Linkage.EXTERNAL) definedExternals.add(function.name());
        }
      }
      // Only NO_MAIN_FUNCTION is dropped; the linker reports to the collector directly and can
      // still raise it.
      lowering = diagnostic -> {
        if (diagnostic.code() != DiagnosticCode.NO_MAIN_FUNCTION) diagnostics.report(diagnostic);
      };
    }
    var loweringOptions =
        new LoweringOptions(request.options().syscallCosts(), sourcePaths, definedExternals);
    try {
      // Modules follow the sorted unit order.
      var modules = new ArrayList<IrModule>();
      for (int u = 0; u < translationUnits.size(); u++) {
        modules.add(
            Lowering.lower(
                translationUnits.get(u), models.get(u), request.layout(), loweringOptions, lowering));
      }
      // A hook that breaks the module surfaces as an internal error from the verifier below.
      var ir = afterLowering.apply(Linker.link(modules, loweringOptions, diagnostics));
      // Link errors are the player's and end in a failure.
      if (diagnostics.hasErrors()) return new CompilationResult.Failure(diagnostics.diagnostics());

      // Verification failing is never the player's mistake: the sources checked, so the
      // defect is the compiler's.
      var irProblems = IrVerifier.verify(ir);
      if (!irProblems.isEmpty())
        return internalError(
            diagnostics, "the lowered IR is malformed: " + RuntimeCompat.getFirst(irProblems));

      // Flow facts over the lowered shape: reads of storage that may still be unwritten.
      UninitializedReadAnalysis.analyze(ir, diagnostics);

      var program = BytecodeEmitter.emit(ir);
      var problems = Verifier.verify(program);
      if (!problems.isEmpty())
        return internalError(
            diagnostics, "the emitted bytecode is malformed: " + RuntimeCompat.getFirst(problems));

      // Feature usages count only in the player's own sources. A unit that is not the main
      // one also reports its separate compilation.
      var usages = new ArrayList<FeatureUsage>();
      for (int u = 0; u < translationUnits.size(); u++) {
        var preprocessor = preprocessors.get(u);
        if (u != mainUnit) {
          var separate = FeatureGate.separateCompilation(files.get(u));
          // Reported only when the unit's own source belongs to the player.
          if (request.playerSources().test(separate.span().sourceId())) usages.add(separate);
        }
        usages.addAll(
            playerFeatureUsages(request, translationUnits.get(u), preprocessor.macroTable(), preprocessor.directives()));
      }
      return new CompilationResult.Success(
          program,
          main,
          request.options().keepIr() ? ir : null,
          diagnostics.diagnostics(),
          usages,
          playerSourceLines(request),
          models);
    } catch (RuntimeException defect) {
      // StackOverflowError is not a RuntimeException, so an overflow here still becomes the
      // nesting failure in compile.
      String message = defect.getMessage();
      // For example "IllegalStateException: bad block", or just the class name when the message is
      // null.
      return internalError(
          diagnostics, defect.getClass().getSimpleName() + (message == null ? "" : ": " + message));
    }
  }

  /// The catalogued features one unit uses in the player's own sources.
  private static List<FeatureUsage> playerFeatureUsages(
      CompilationRequest request, TranslationUnit unit, MacroTable macros,
      List<DirectiveUse> directives) {
    var usages = new ArrayList<FeatureUsage>();
    for (var usage : FeatureDetector.detect(unit)) {
      if (request.playerSources().test(usage.span().sourceId())) usages.add(usage);
    }
    // Macro definitions never reach the AST, so each player-written macro is reported here;
    // a variadic one also reports as variadic.
    for (var macro : macros.definitions()) {
      var span = macro.span();
      // A macro with no span has no source to test against playerSources.
      if (span.isNone() || !request.playerSources().test(span.sourceId())) continue;
      usages.add(
          new FeatureUsage(
              macro.isFunctionLike()
                  ? LanguageFeature.FUNCTION_LIKE_MACRO
                  : LanguageFeature.OBJECT_LIKE_MACRO,
              span));
      // A variadic macro reports twice at the same span.
      if (macro.variadic()) usages.add(new FeatureUsage(LanguageFeature.VARIADIC_MACRO, span));
    }
    // Every other directive reports its own features; `#define` and `#undef` were covered by
    // the macros above.
    for (var use : directives) {
      var span = use.span();
      // Skipping these keeps a macro from being counted both here and above.
      if (use.name().equals("define")
          || use.name().equals("undef")
          || span.isNone()
          || !request.playerSources().test(span.sourceId())) {
        continue;
      }
      for (var feature : FeatureGate.featuresOf(use)) {
        usages.add(new FeatureUsage(feature, span));
      }
    }
    return usages;
  }

  /// Non-blank line counts of every player-owned file, sorted by path.
  private static Map<String, Integer> playerSourceLines(CompilationRequest request) {
    var lines = new TreeMap<String, Integer>();
    for (var file : request.sources().files()) {
      // Iterates the source manager, so player-owned headers count as well as units.
      if (request.playerSources().test(file.id())) {
        lines.put(file.path(), sourceLines(file.text()));
      }
    }
    return lines;
  }

  /// Non-blank textual lines; preprocessor directives count as lines too.
  public static int sourceLines(String text) {
    // lines() splits on \n, \r and \r\n; "int x;\n\n  \n#define Y 1" counts 2.
    return (int) text.lines().filter(line -> !line.isBlank()).count();
  }

  private static CompilationResult internalError(DiagnosticCollector diagnostics, String message) {
    var report = new ArrayList<>(diagnostics.diagnostics());
    // Appended last, which InternalError#defect relies on.
    report.add(Diagnostic.of(DiagnosticCode.INTERNAL_COMPILER_ERROR, Span.NONE, "message", message));
    return new CompilationResult.InternalError(report);
  }
}
