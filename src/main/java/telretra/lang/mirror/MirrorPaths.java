package telretra.lang.mirror;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/// Pure filesystem-path policy for the mirror.
///
/// Path segments are untrusted: they are normalized, restricted to a safe
/// alphabet, kept off Windows device names and trailing dots, and resolved
/// with strict containment.
public final class MirrorPaths {
  /// Maximum length of a sanitized segment; longer names are truncated.
  public static final int MAX_NAME_LENGTH = 64;
  /**
   * Path separators are outside this alphabet too, so they become `_`.
   */
  private static final Pattern UNSAFE = Pattern.compile("[^A-Za-z0-9._-]");
  private static final Set<String> RESERVED = Set.of(
      "CON", "PRN", "AUX", "NUL",
      "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
      "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");

  private MirrorPaths() {}

  /// Sanitizes one path segment (no separators): NFC-normalize, then map every
  /// disallowed codepoint to `_`, strip leading dots, neutralize reserved
  /// device names, truncate, and strip trailing dots.
  public static String sanitize(String segment) {
    // NFC comes first so a decomposed "é" (two code points) becomes one `_` rather than two,
    // matching its composed form.
    var s = Normalizer.normalize(segment, Normalizer.Form.NFC);
    s = UNSAFE.matcher(s).replaceAll("_");
    s = s.replaceFirst("^\\.+", ""); // hide nothing, dodge `.`/`..`
    var dot = s.indexOf('.');
    var stem = dot < 0 ? s : s.substring(0, dot);
    // The reserved check uses the stem before the first dot, so "nul.tar.gz" becomes
    // "nul_.tar.gz". Locale.ROOT keeps upper-casing independent of the default locale.
    if (RESERVED.contains(stem.toUpperCase(Locale.ROOT))) {
      s = stem + "_" + (dot < 0 ? "" : s.substring(dot)); // `con.c` → `con_.c`
    }
    if (s.length() > MAX_NAME_LENGTH) {
      s = s.substring(0, MAX_NAME_LENGTH);
    }
    // This runs after truncation because the cut can expose new trailing dots.
    s = s.replaceFirst("\\.+$", ""); // Windows drops trailing dots anyway
    // Inputs that reduce to nothing, such as "" or "...", become `_`.
    return s.isEmpty() ? "_" : s;
  }

  /// Mission/file-set slug: directory (`/` → `_`) then file, sanitized; a
  /// namespace other than `telretra` is prefixed so identity survives flattening.
  public static String missionSlug(String namespace, String path) {
    // For example, ("other", "a/b.c") gives "other_a_b.c", while ("telretra", "a/b.c") gives
    // "a_b.c".
    var flat = path.replace('/', '_');
    return sanitize(namespace.equals("telretra") ? flat : namespace + "_" + flat);
  }

  /// Terminal slug: the sanitized dimension path followed by the coordinates
  /// (collapsing to the bare coordinates in the overworld); coordinates are
  /// appended last and never truncated, shrinking the dimension part instead.
  public static String terminalSlug(
      String dimensionNamespace,
      String dimensionPath,
      int x,
      int y,
      int z) {
    // For example, 10, -64, 3 gives "10_-64_3".
    var coordinates = x + "_" + y + "_" + z;
    if (dimensionNamespace.equals("minecraft") && dimensionPath.equals("overworld")) {
      return coordinates;
    }
    var identity = sanitize(dimensionPath);
    // The coordinates are at most 35 characters, so room is always at least 28 and the substring
    // bound never goes negative.
    var room = MAX_NAME_LENGTH - 1 - coordinates.length();
    if (identity.length() > room) {
      identity = identity.substring(0, room);
    }
    return identity + "_" + coordinates;
  }

  /// Resolves `segments` under `root`, proving containment of the NORMALIZED
  /// absolute path and rejecting the root itself.
  ///
  /// @throws IllegalArgumentException when any segment escapes `root`
  public static Path resolveInside(Path root, String... segments) {
    // Path.startsWith compares whole components, so "/m/rootx" does not count as inside "/m/root".
    var base = root.toAbsolutePath().normalize();
    var resolved = base;
    for (var segment : segments) {
      // An absolute segment replaces everything before it; the containment check below then
      // rejects it.
      resolved = resolved.resolve(segment);
    }
    resolved = resolved.normalize();
    // Segments that cancel out, such as "a" then "..", land on the root and are rejected.
    if (resolved.equals(base) || !resolved.startsWith(base)) {
      throw new IllegalArgumentException(
          "escapes the mirror root: " + String.join("/", segments));
    }
    return resolved;
  }

  /// First link-like component along `path` below `root`, or null when the
  /// chain is real.
  ///
  /// @param root a prefix the caller already trusts (never inspected)
  /// @param path the location to validate below root
  /// @return the offending path, or null when every component is one of ours
  public static @Nullable Path linkedComponent(Path root, Path path) {
    var current = path;
    // root itself is never checked. If path is not below root, the walk goes up to the filesystem
    // root and ends on null.
    while (current != null && !current.equals(root)) {
      if (isLink(current)) {
        return current;
      }
      current = current.getParent();
    }
    return null;
  }

  private static boolean isLink(Path path) {
    if (Files.isSymbolicLink(path)) {
      return true;
    }
    var parent = path.getParent();
    var name = path.getFileName();
    // A component that does not exist yet is not a link, so missing directories can still be
    // created afterwards.
    if (parent == null || name == null || Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) {
      return false;
    }
    try {
      // toRealPath resolves links. A component's real path differing from its parent's real path
      // plus its name means it redirects.
      var actual = path.toRealPath().toString();
      var expected = parent.toRealPath().resolve(name.toString()).toString();
      // A component on a different file store than its parent counts as a
      // link; case differences in the real path alone do not.
      var foreignVolume = !Files.getFileStore(path).equals(Files.getFileStore(parent));
      return !actual.equalsIgnoreCase(expected) || foreignVolume;
    } catch (IOException undecidable) {
      return true; // fail closed: what cannot be proven real is not ours
    }
  }
}
