package telretra.lang.mirror;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import telretra.lang.libc.StandardHeaders;

/// Shared layout of the filesystem mirror: bundled headers under
/// `include/telretra/`, the clang configuration files, and which paths are
/// layout rather than source.
public final class MirrorLayout {
  /// Every shipped header: the C standard tree plus Telretra's own.
  public static final List<String> HEADERS = Stream.concat(
      StandardHeaders.NAMES.stream(),
      Stream.of("telretra/bot.h", "telretra/world.h", "telretra/blocks.h")).toList();
  /// Content of `compile_flags.txt` — the clangd fallback for the whole tree.
  public static final String FLAGS = """
          -std=c23
          -Iinclude
          """;
  private static final String INCLUDE = "include/";
  private static final String FLAGS_FILE = "compile_flags.txt";
  private static final String COMMANDS_FILE = "compile_commands.json";

  private MirrorLayout() {}

  /// Whether a mirror-relative path is part of the layout rather than source:
  /// shipped headers, clang config, and `.bak`/`.deleted` backups.
  ///
  /// @param relative mirror-relative path
  /// @return true for layout files
  public static boolean isLayoutPath(String relative) {
    // The prefix match covers everything under include/, not only shipped headers. The backup
    // suffixes are plain string checks.
    return relative.startsWith(INCLUDE)
        || relative.equals(FLAGS_FILE)
        || relative.equals(COMMANDS_FILE)
        || relative.endsWith(".bak")
        || relative.endsWith(".deleted");
  }

  /// Writes the layout under `directory`: every header, both clang config
  /// files, then the given sources, in path order.
  ///
  /// @param directory the mirror root
  /// @param sources mirror-relative posix path to content
  /// @return the mirror-relative paths that actually changed
  /// @throws IOException if any file cannot be written
  @SuppressWarnings("null")
  public static Set<String> write(Path directory, Map<String, String> sources) throws IOException {
    var root = directory.toAbsolutePath().normalize();
    var include = root.resolve("include/telretra");
    // Anything between the trusted parent and the header directory that is a
    // link redirects writes out of the directory we own.
    var escape = MirrorPaths.linkedComponent(Objects.requireNonNullElse(root.getParent(), root), include);
    if (escape != null) {
      throw new IOException("link: " + escape);
    }
    // Directories are created only after the link check has passed, so creation cannot go through
    // a link.
    Files.createDirectories(include);
    var changed = new LinkedHashSet<String>();
    for (var name : HEADERS) {
      var text = StandardHeaders.text(name)
          .orElseThrow(() -> new IllegalStateException("missing shipped header " + name));
      put(root, INCLUDE + name, text, changed);
    }
    put(root, FLAGS_FILE, FLAGS, changed);
    // Entries embed the absolute root, so moving the mirror rewrites this file.
    put(root, COMMANDS_FILE, compileCommands(root, sources), changed);
    // TreeMap orders sources by key, which makes write order and the returned set deterministic.
    for (var source : new TreeMap<>(sources).entrySet()) {
      put(root, source.getKey(), source.getValue(), changed);
    }
    // Insertion order is headers, then flags, then commands, then sources.
    return changed;
  }

  /// Writes one mirror file without following links, skipping it when its
  /// bytes are already identical.
  private static void put(Path root, String relative, String content, Set<String> changed)
      throws IOException {
    var path = root.resolve(relative);
    var bytes = content.getBytes(StandardCharsets.UTF_8);
    BasicFileAttributes current;
    try {
      // NOFOLLOW_LINKS reports a link's own attributes, not its target's.
      current = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    } catch (NoSuchFileException absent) {
      current = null;
    }
    if (current != null) {
      // Anything but a regular file aborts the write, including directories and links.
      if (!current.isRegularFile()) {
        throw new IOException("symlink: " + path);
      }
      // Comparing the size first skips reading files whose length already differs.
      if (current.size() == bytes.length && Arrays.equals(Files.readAllBytes(path), bytes)) {
        return;
      }
    }
    // NOFOLLOW_LINKS makes the open refuse a link at the final component.
    Files.write(path, bytes,
        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
        StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
    // Only files actually written are reported.
    changed.add(relative);
  }

  /// A weak compilation database: each `.c` source as its own translation
  /// unit, compiled from the mirror root.
  private static String compileCommands(Path root, Map<String, String> sources) {
    var entries = new ArrayList<String>();
    for (var name : new TreeMap<>(sources).keySet()) {
      if (name.endsWith(".c")) {
        // Entry for "a.c": {"directory": root, "file": "a.c", "arguments": ["clang", "-std=c23",
        // "-Iinclude", "-c", "a.c"]}.
        entries.add("  {\"directory\": \"" + json(root.toString()) + "\", \"file\": \"" + json(name)
            + "\", \"arguments\": [\"clang\", \"-std=c23\", \"-Iinclude\", \"-c\", \"" + json(name) + "\"]}");
      }
    }
    // With no .c sources this yields "[\n\n]\n", which is still an empty JSON array.
    return "[\n" + String.join(",\n", entries) + "\n]\n";
  }

  private static String json(String value) {
    // Backslashes are escaped first; otherwise the backslashes added for quotes would be doubled.
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }
}
