package telretra.lang.compile;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.diag.Diagnostic;
import telretra.lang.ir.IrModule;
import telretra.lang.profile.FeatureUsage;
import telretra.lang.sema.SemanticModel;

/// What a compilation produced, as a result rather than as a throw.
///
/// A `success` carries the program together with its diagnostics, since warnings stay possible.
/// A `failure` carries the errors and nothing else. An `internalError` is a telretra defect - the
/// lowered IR or the emitted bytecode failed verification, or the compiler threw - and carries
/// the ICE diagnostic last.
public sealed interface CompilationResult {

  /**
   * For Failure and InternalError this list is the whole payload.
   */
  List<Diagnostic> diagnostics();

  default boolean isSuccess() {
    return this instanceof Success;
  }

  /// [#sourceLines] holds the non-blank line counts of the player's files, keyed by path in
  /// sorted order.
  public record Success(
      BytecodeProgram program,
      SemanticModel model,
      @Nullable IrModule ir,
      List<Diagnostic> diagnostics,
      List<FeatureUsage> featureUsages,
      Map<String, Integer> sourceLines,
      /// Every translation unit's model, in path order; [#model] is the main unit's.
      List<SemanticModel> models)
      implements CompilationResult {

    public Success {
      // Copies are taken so later changes to the caller's lists do not show; List.copyOf throws on
      // null elements.
      diagnostics = List.copyOf(diagnostics);
      featureUsages = List.copyOf(featureUsages);
      // The TreeMap sorts by path whatever order the caller's map had, and the wrapper keeps it
      // read-only.
      sourceLines = Collections.unmodifiableMap(new TreeMap<>(sourceLines));
      models = List.copyOf(models);
    }

    /**
     * Empty whenever the compilation was run without keepIr.
     */
    public Optional<IrModule> irModule() {
      return Optional.ofNullable(ir);
    }
  }

  public record Failure(List<Diagnostic> diagnostics) implements CompilationResult {
    public Failure {
      diagnostics = List.copyOf(diagnostics);
    }
  }

  public record InternalError(List<Diagnostic> diagnostics) implements CompilationResult {
    public InternalError {
      diagnostics = List.copyOf(diagnostics);
    }

    /// The ICE diagnostic (always last): its `message` names the defect.
    public Diagnostic defect() {
      // Relies on the ICE diagnostic being appended after every other one.
      return RuntimeCompat.getLast(diagnostics);
    }
  }
}
