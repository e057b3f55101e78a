package telretra.lang.profile;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.IterationStatement;
import telretra.lang.compile.CompilationResult;

/// Derives the semantic construct identifiers
/// that proficiency profiles bind, analyzed from a compilation.
///
/// Tokens map directly onto {@link LanguageFeature} IDs. Structure-derived
/// constructs use stable fixed names:
///
/// - loop / condition — any iteration statement; any conditional branch.
/// - nested_loop — an iteration statement lexically inside another one.
/// - calls:<name> — one per syscall imported by the linked program.
public final class ConstructIds {

  private ConstructIds() {}

  public static final String LOOP = "loop";

  public static final String CONDITION = "condition";

  public static final String CALLS_PREFIX = "calls:";

  public static final String NESTED_LOOP = "nested_loop";

  private static final java.util.Set<String> LOOPS = java.util.Set.of(
    LanguageFeature.FOR_STATEMENT.id(),
    LanguageFeature.WHILE_STATEMENT.id(),
    LanguageFeature.DO_STATEMENT.id());

  private static final java.util.Set<String> CONDITIONS = java.util.Set.of(
    LanguageFeature.IF_STATEMENT.id(),
    LanguageFeature.SWITCH_STATEMENT.id());

  /**
   * A TreeSet keeps ids sorted and free of duplicates.
   */
  public static Set<String> of(CompilationResult.Success success) {
    Set<String> ids = new TreeSet<>();
    for (var usage : success.featureUsages()) {
      ids.add(usage.feature().id());
    }
    // LOOP comes from the feature ids, so it must be added before the nested-loop check below.
    if (ids.stream().anyMatch(LOOPS::contains)) {
      ids.add(LOOP);
    }
    if (ids.stream().anyMatch(CONDITIONS::contains)) {
      ids.add(CONDITION);
    }
    if (ids.contains(LOOP)) {
      // Only loops in sources that have recorded feature usages count.
      var playerSources = new HashSet<Integer>();
      for (var usage : success.featureUsages()) {
        // Sources are told apart only by the span's source id.
        playerSources.add(usage.span().sourceId());
      }
      if (success.models().stream()
        .anyMatch(m -> hasNestedLoop(m.translationUnit(), 0, playerSources))) {
        ids.add(NESTED_LOOP);
      }
    }
    // Each syscall adds one `calls:` id, and repeated names collapse.
    for (var syscall : success.program().syscalls()) {
      ids.add(CALLS_PREFIX + syscall.name());
    }
    return ids;
  }

  private static boolean hasNestedLoop(
    AstNode node, int depth, java.util.Set<Integer> playerSources) {
    // Only loops from player sources raise the depth. Other loops are walked through but not
    // counted. For example, a `for` inside a `while` in the same player source reaches depth 2.
    int inside = depth;
    if (node instanceof IterationStatement
      && playerSources.contains(node.span().sourceId())) {
      // Stops at the second level and never searches deeper.
      if (++inside >= 2) {
        return true;
      }
    }
    for (AstNode child : node.children()) {
      if (hasNestedLoop(child, inside, playerSources)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lowercase only, so `calls:Foo` and a bare `calls:` are rejected.
   */
  private static final Pattern FUNCTION_NAME = Pattern.compile("[a-z_][a-z0-9_]*");

  /// Whether an identifier names a construct the analyzer can produce. Used
  /// to reject typoed profile keys. Syscall-derived names are checked
  /// structurally, so adding a syscall needs no list edit here.
  public static boolean isWellFormed(String id) {
    return LanguageFeature.byId(id).isPresent()
      || id.equals(LOOP)
      || id.equals(CONDITION)
      || id.equals(NESTED_LOOP)
      || (id.startsWith(CALLS_PREFIX)
      && FUNCTION_NAME.matcher(id.substring(CALLS_PREFIX.length())).matches());
  }

}
