package telretra.lang.edit;

import java.util.ArrayDeque;
import java.util.Deque;

/** Shared path helpers for the editing session package. */
final class WorkspacePaths {

  private WorkspacePaths() {}

  /** Normalizes a workspace path: forward slashes, no {@code .}/{@code ..}, no empty segments. */
  static String normalize(final String path) {
    final String slashed = path.replace('\\', '/');
    final Deque<String> segments = new ArrayDeque<>();
    int start = 0;
    // Using <= makes the segment after the last slash, or the whole string when there is none, get
    // processed too.
    while (start <= slashed.length()) {
      final int stop = slashed.indexOf('/', start);
      final int end = stop < 0 ? slashed.length() : stop;
      final String segment = slashed.substring(start, end);
      start = end + 1;
      if (segment.isEmpty() || segment.equals(".")) continue;
      // A ".." at the top is dropped because pollLast on an empty deque does nothing. So "../x"
      // becomes "x", and "a/../b" becomes "b".
      if (segment.equals("..")) segments.pollLast();
      else segments.addLast(segment);
    }
    // Leading and trailing slashes vanish, so "/a/" becomes "a", and empty input gives "".
    return String.join("/", segments);
  }

  /** The directory containing {@code path}, or the empty path at the workspace root. */
  static String directoryOf(final String path) {
    final int slash = path.lastIndexOf('/');
    return slash < 0 ? "" : path.substring(0, slash);
  }

  /** {@code directory/name}, normalized; the bare {@code name} at the workspace root. */
  static String resolve(final String directory, final String name) {
    return normalize(directory.isEmpty() ? name : directory + "/" + name);
  }
}
