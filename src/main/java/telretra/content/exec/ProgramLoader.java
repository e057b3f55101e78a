package telretra.content.exec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntPredicate;

import org.jspecify.annotations.Nullable;

import telretra.content.world.PlayerSession;
import telretra.i18n.MessageKey;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.compile.CompilationRequest;
import telretra.lang.compile.CompilationResult;
import telretra.lang.compile.CompilerOptions;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticRenderer;
import telretra.lang.diag.MessageResolver;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.preprocess.InMemoryIncludeResolver;
import telretra.lang.profile.ConstructIds;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;
import telretra.lang.vm.VmMemory;
import telretra.lang.vm.VmOptions;

/// Compiles player files and loads them into a VM under the resource policy.
/// The engine session uses `ProgramLoader(profile, messages)`; missions
/// use `forMission`, which also refuses at load any function whose frame
/// exceeds the stack.
public final class ProgramLoader {

  /// A successful load: the unit, the program, the summed source line count
  /// and the ids of the constructs the program uses.
  public record Loaded(
      VmExecutionUnit unit,
      BytecodeProgram program,
      int sourceLines,
      Set<String> usedFeatures) {
    public Loaded {
      // Copied into an unmodifiable set, so later changes to the caller's set do not show here.
      // `Set.copyOf` throws on null elements.
      usedFeatures = Set.copyOf(usedFeatures);
    }
  }

  /// A compilation: the files in a fresh `SourceManager`, the result, and the
  /// predicate telling which source ids are player sources.
  public record Compiled(
      SourceManager sources, CompilationResult result, IntPredicate playerSources) {}

  /// Compiles `files` with the one named `entry` as the main file; the rest,
  /// in map order, are the workspace headers. Uses `profile`, the bot syscall
  /// costs and the standard headers. Throws if `entry` is missing.
  public static Compiled compile(Map<String, String> files, String entry, LanguageProfile profile) {
    SourceManager sources = new SourceManager();
    // Insertion-ordered, so the headers keep the iteration order of `files`.
    Map<String, String> headers = new java.util.LinkedHashMap<>();
    @Nullable SourceFile main = null;
    for (var file : files.entrySet()) {
      if (file.getKey().equals(entry)) {
        // Map keys are unique, so at most one file becomes the main file.
        main = sources.add(file.getKey(), file.getValue());
      } else {
        headers.put(file.getKey(), file.getValue());
      }
    }
    if (main == null) {
      throw new IllegalArgumentException("missing entry file " + entry);
    }
    var workspace = InMemoryIncludeResolver.ofHeaders(sources, headers, List.of());
    // Source id -1 is never a player source, and neither is any file whose path starts with
    // `<telretra>/`. Every other file counts as player code for the profile.
    IntPredicate player = id -> id != -1 && !sources.get(id).path().startsWith("<telretra>/");
    CompilationRequest request =
        CompilationRequest.of(
                main, sources, new CompilerOptions(BotBindings.syscallCosts(), false))
            .withProfile(profile, player)
            .withIncludes(StandardHeaders.withWorkspace(sources, workspace));
    return new Compiled(sources, telretra.lang.compile.Compiler.compile(request), player);
  }

  /// Message keys of the notices sent to the player.
  public static final MessageKey COMPILE_ERROR_KEY = new MessageKey("runtime.compile_error");

  public static final MessageKey LOAD_REFUSED_KEY = new MessageKey("runtime.load_refused");
  public static final MessageKey COMPILE_WARNING_KEY = new MessageKey("runtime.compile_warning");

  private final LanguageProfile profile;
  private final MessageResolver messages;
  private final boolean mission;

  /// The session loader: no per-function stack check.
  public ProgramLoader(LanguageProfile profile, MessageResolver messages) {
    this(profile, messages, false);
  }

  private ProgramLoader(LanguageProfile profile, MessageResolver messages, boolean mission) {
    this.profile = profile;
    this.messages = messages;
    this.mission = mission;
  }

  /// The mission loader: any function frame over the stack budget is
  /// refused at load (against the same `VmOptions.forTier` limits the
  /// load itself uses).
  public static ProgramLoader forMission(
      LanguageProfile profile, MessageResolver messages) {
    return new ProgramLoader(profile, messages, true);
  }

  /// As `#load(Map, String, long, int, long, PlayerSession)` with a console
  /// limit of `VmOptions.DEFAULT_CONSOLE_LIMIT_BYTES` and seed 0.
  public Optional<Loaded> load(
      Map<String, String> files, String entry, long tierBytes, PlayerSession session) {
    // A fixed seed of 0 makes every run of this overload use the same VM seed.
    return load(files, entry, tierBytes, VmOptions.DEFAULT_CONSOLE_LIMIT_BYTES, 0L, session);
  }

  /// Compiles `files`, the one named `entry` as the main file, and loads the
  /// program into a VM for the RAM tier `tierBytes`, with the given console
  /// limit and seed. Warnings, compile errors and refusals are sent to
  /// `session`; empty if the load fails.
  public Optional<Loaded> load(
      Map<String, String> files,
      String entry,
      long tierBytes,
      int consoleLimitBytes,
      long seed,
      PlayerSession session) {
    // Checked before compiling so a missing entry reaches the player as a refusal; `compile` would
    // throw instead.
    if (!files.containsKey(entry)) {
      session.send(LOAD_REFUSED_KEY, Map.of("text", "missing entry file " + entry));
      return Optional.empty();
    }
    Compiled compiled = compile(files, entry, profile);
    SourceManager sources = compiled.sources();
    DiagnosticRenderer renderer = new DiagnosticRenderer(sources, messages);

    CompilationResult result = compiled.result();
    if (result instanceof CompilationResult.Success success) {
      if (!success.diagnostics().isEmpty()) {
        session.send(
            COMPILE_WARNING_KEY,
            Map.of("text", renderer.renderAll(success.diagnostics())));
      }
      // Tiers below the minimum are refused.
      if (tierBytes < VmOptions.MIN_TIER_BYTES) {
        session.send(
            LOAD_REFUSED_KEY,
            Map.of(
                "text",
                "RAM tier of " + tierBytes + " bytes is below " + VmOptions.MIN_TIER_BYTES));
        return Optional.empty();
      }
      // Computed outside the try so the error message can report it.
      long staticBytes = VmMemory.staticBytes(success.program());
      VmOptions options;
      try {
        // `forTier` throws `IllegalArgumentException` when the static data does not fit the tier.
        // That is reported to the player as a program-too-large compile error, not a load refusal.
        options =
            VmOptions.forTier(tierBytes, staticBytes)
                .withConsoleLimitBytes(consoleLimitBytes)
                .withSeed(seed);
      } catch (IllegalArgumentException tooLarge) {
        Diagnostic grounded =
            Diagnostic.of(
                DiagnosticCode.PROGRAM_TOO_LARGE,
                Span.NONE,
                "limit",
                "RAM tier (" + (staticBytes - VmMemory.PAGE_SIZE) + " bytes of static data, tier "
                    + "of "
                    + tierBytes
                    + " bytes)");
        session.send(COMPILE_ERROR_KEY, Map.of("text", renderer.render(grounded)));
        return Optional.empty();
      }
      // Mission loader only: refuse functions whose frame exceeds the stack.
      if (mission) {
        // Collects every oversized function before failing, so the player sees all of them in one
        // message.
        List<Diagnostic> tooDeep = new ArrayList<>();
        for (var function : success.program().functions()) {
          int footprint = VmMemory.frameFootprint(function.frameBytes());
          // Uses the same `options` the VM is loaded with, so this check and the runtime stack
          // limit agree.
          if (footprint > options.stackBytes()) {
            tooDeep.add(
                Diagnostic.of(
                    DiagnosticCode.PROGRAM_TOO_LARGE,
                    function.span(),
                    "limit",
                    "stack (" + footprint + " bytes of frame in "
                        + function.name()
                        + ", stack of "
                        + options.stackBytes()
                        + " bytes)"));
          }
        }
        if (!tooDeep.isEmpty()) {
          session.send(COMPILE_ERROR_KEY, Map.of("text", renderer.renderAll(tooDeep)));
          return Optional.empty();
        }
      }
      var load =
          VmExecutionUnit.load(success.program(), options, session, renderer, sources);
      return switch (load) {
        case VmExecutionUnit.Load.Ready ready -> {
          // Total line count over every source in `sourceLines`, including headers.
          int lines = success.sourceLines().values().stream().mapToInt(Integer::intValue).sum();
          Set<String> features = ConstructIds.of(success);
          yield Optional.of(
              new Loaded(ready.unit(), success.program(), lines, features));
        }
        case VmExecutionUnit.Load.Refused refused -> {
          session.send(LOAD_REFUSED_KEY, Map.of("text", refused.text()));
          yield Optional.empty();
        }
      };
    }
    // Reached for any result other than `Success`; all of its diagnostics are sent as one compile
    // error.
    session.send(COMPILE_ERROR_KEY, Map.of("text", renderer.renderAll(result.diagnostics())));
    return Optional.empty();
  }
}
