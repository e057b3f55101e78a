package telretra.lang.preprocess;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;

/**
 * Resolves includes against a fixed set of files held in memory, by path. A quoted name is tried
 * relative to the including file's directory first; then every name is tried as a path from the
 * top, and from each search root in order. A file is registered with the source manager the first
 * time it is included; {@code #embed} reads the same files as UTF-8 bytes.
 */
public final class InMemoryIncludeResolver implements IncludeResolver {
  private final SourceManager sources;
  private final Map<String, String> files;
  private final List<String> roots;

  private InMemoryIncludeResolver(SourceManager sources, Map<String, String> files, List<String> roots) {
    this.sources = sources;
    this.files = files;
    this.roots = roots;
  }

  /**
   * A resolver over {@code files}.
   *
   * @param sources the compilation's source manager, which receives the included files
   * @param files the file texts by path
   * @param roots further directories searched, in order, after the includer's directory and the top
   */
  public static InMemoryIncludeResolver ofHeaders(
      SourceManager sources, Map<String, String> files, List<String> roots) {
    Map<String, String> normalized = new LinkedHashMap<>();
    files.forEach((path, text) -> normalized.putIfAbsent(normalize(path), text));
    return new InMemoryIncludeResolver(
        sources, normalized, roots.stream().map(InMemoryIncludeResolver::normalize).toList());
  }

  @Override
  public Optional<SourceFile> resolve(IncludeRequest request) {
    var path = find(request);
    if (path == null) {
      return Optional.empty();
    }
    return Optional.of(sources.find(path).orElseGet(() -> sources.add(path, files.get(path))));
  }

  @Override
  public Optional<byte[]> resolveResource(IncludeRequest request) {
    var path = find(request);
    return path == null
        ? Optional.empty()
        : Optional.of(files.get(path).getBytes(StandardCharsets.UTF_8));
  }

  private @Nullable String find(IncludeRequest request) {
    List<String> candidates = new ArrayList<>();
    var includer = request.includer();
    if (!request.angled() && includer != null) {
      candidates.add(resolve(directoryOf(normalize(includer.path())), request.name()));
    }
    candidates.add(normalize(request.name()));
    for (var root : roots) {
      candidates.add(resolve(root, request.name()));
    }
    for (var candidate : candidates) {
      if (files.containsKey(candidate)) {
        return candidate;
      }
    }
    return null;
  }

  private static String resolve(String directory, String name) {
    return normalize(directory.isEmpty() ? name : directory + "/" + name);
  }

  private static String directoryOf(String path) {
    var slash = path.lastIndexOf('/');
    return slash < 0 ? "" : path.substring(0, slash);
  }

  /** Forward slashes, no {@code .} or {@code ..} segments, no empty segments. */
  private static String normalize(String path) {
    var segments = new ArrayDeque<String>();
    for (var segment : path.replace('\\', '/').split("/")) {
      if (segment.isEmpty() || segment.equals(".")) {
        continue;
      }
      if (segment.equals("..")) {
        segments.pollLast();
      } else {
        segments.addLast(segment);
      }
    }
    return String.join("/", segments);
  }
}
