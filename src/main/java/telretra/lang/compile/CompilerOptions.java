package telretra.lang.compile;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/// Options that shape lowering but never the language: the syscall costs handed to lowering, and
/// `keepIr`, which keeps the linked module in the result. Everything the *language* decides
/// belongs in the `PreprocessorOptions` on the `CompilationRequest` instead.
public record CompilerOptions(Map<String, Integer> syscallCosts, boolean keepIr) {

  public CompilerOptions {
    // A sorted copy: later changes to the caller's map do not show, and a null key throws.
    syscallCosts = Collections.unmodifiableMap(new TreeMap<>(syscallCosts));
  }

  public static CompilerOptions defaults() {
    // No syscall costs, and the IR is dropped.
    return new CompilerOptions(Map.of(), false);
  }

  public CompilerOptions withKeepIr(boolean keep) {
    return new CompilerOptions(syscallCosts, keep);
  }

  public CompilerOptions withSyscallCosts(Map<String, Integer> costs) {
    // Goes through the constructor, so the map is copied again.
    return new CompilerOptions(costs, keepIr);
  }
}
