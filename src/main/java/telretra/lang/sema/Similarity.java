package telretra.lang.sema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Finds the name closest to a misspelt one, for "did you mean" notes. Closeness is the optimal
 * string alignment distance (insertions, deletions, substitutions and swaps of adjacent
 * characters); a name is only offered when it is within a third of the longer name's length.
 */
final class Similarity {
  private Similarity() {}

  /**
   * Returns the candidate closest to {@code name}, the first one on a tie, or {@code null} when
   * none is close enough.
   */
  static @Nullable String closest(String name, Iterable<String> candidates) {
    @Nullable String best = null;
    int bestDistance = Integer.MAX_VALUE;
    for (String candidate : candidates) {
      if (candidate.equals(name)) {
        continue;
      }
      int limit = Math.max(1, Math.max(name.length(), candidate.length()) / 3);
      if (Math.abs(name.length() - candidate.length()) > limit) {
        continue;
      }
      int distance = distance(name, candidate);
      if (distance <= limit && distance < bestDistance) {
        best = candidate;
        bestDistance = distance;
      }
    }
    return best;
  }

  /**
   * Returns the visible ordinary name closest to {@code name}, searching from {@code scope}
   * outwards; a name shadowed by an inner declaration is not offered twice.
   */
  static @Nullable String closest(String name, Scope scope) {
    Set<String> seen = new HashSet<>();
    List<String> visible = new ArrayList<>();
    for (@Nullable Scope s = scope; s != null; s = s.parent().orElse(null)) {
      for (Symbol symbol : s.symbols()) {
        if (seen.add(symbol.name())) {
          visible.add(symbol.name());
        }
      }
    }
    return closest(name, visible);
  }

  /** The optimal string alignment distance between two strings. */
  private static int distance(String a, String b) {
    int n = a.length();
    int m = b.length();
    int[][] d = new int[n + 1][m + 1];
    for (int i = 0; i <= n; i++) {
      d[i][0] = i;
    }
    for (int j = 0; j <= m; j++) {
      d[0][j] = j;
    }
    for (int i = 1; i <= n; i++) {
      for (int j = 1; j <= m; j++) {
        int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
        int value = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
        if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
          value = Math.min(value, d[i - 2][j - 2] + 1);
        }
        d[i][j] = value;
      }
    }
    return d[n][m];
  }
}
