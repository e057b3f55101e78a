package telretra.lang.libc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

import telretra.lang.preprocess.CompositeIncludeResolver;
import telretra.lang.preprocess.IncludeRequest;
import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;

/**
 * The embedded standard headers. The full source text is read from the packaged resources
 * ({@code telretra/lang/include/}), registered (once per resolver) with the compilation's own
 * {@link SourceManager} at the virtual path {@code <telretra>/<name>}, and included from there, so
 * included symbols are identifiable as compiler-owned at a glance.
 *
 * <p>The directory is an include-resolution fallback: a resolver composed ahead of it (see
 * {@link #withWorkspace}) shadows the built-in header of the same name.
 */
public final class StandardHeaders implements IncludeResolver {

  /** The standard header names provided by this environment. */
  public static final List<String> NAMES =
      List.of(
          "assert.h", "ctype.h", "errno.h", "float.h", "inttypes.h", "iso646.h", "limits.h",
          "math.h", "stdalign.h", "stdarg.h", "stdbool.h", "stddef.h", "stdint.h", "stdio.h",
          "stdlib.h", "stdnoreturn.h", "string.h", "time.h");

  /** The virtual-path prefix marking compiler-owned standard headers. */
  public static final String PATH_PREFIX = "<telretra>/";

  private static final String RESOURCE_DIRECTORY = "/telretra/lang/include/";

  /**
   * A per-class cache shared by all instances. It also stores empty results, so a name that is not
   * a built-in header is looked up only once.
   */
  private static final ConcurrentHashMap<String, Optional<String>> RESOURCES =
      new ConcurrentHashMap<>();

  private final SourceManager sourceManager;

  /**
   * Per-resolver record, so repeated includes of a header return the same SourceFile.
   */
  private final Map<String, SourceFile> registered = new LinkedHashMap<>();

  /**
   * Creates the resolver backed by the given source manager.
   *
   * @param sourceManager the compilation's source manager (receives the built-in files)
   */
  public StandardHeaders(SourceManager sourceManager) {
    this.sourceManager = sourceManager;
  }

  /**
   * Composes workspace resolution (earlier precedence) with the built-in standard headers
   * (fallback).
   *
   * @param sourceManager the compilation's source manager
   * @param workspace the workspace resolver
   * @return the composite resolver
   */
  public static IncludeResolver withWorkspace(SourceManager sourceManager, IncludeResolver workspace) {
    // The workspace comes first, so its headers shadow built-in ones with the same name.
    return new CompositeIncludeResolver(List.of(workspace, new StandardHeaders(sourceManager)));
  }

  /**
   * Returns the built-in text of a standard header.
   *
   * @param name the header name, for example {@code string.h}
   * @return the header text, or empty when {@code name} is not a built-in standard header
   */
  public static Optional<String> text(String name) {
    // The name is checked before it reaches a resource path or the cache, so "../x.h" never leaves
    // the include directory.
    if (!isAcceptableName(name)) {
      return Optional.empty();
    }
    // ConcurrentHashMap applies load at most once per name. If load throws, nothing is cached and
    // the exception propagates.
    return RESOURCES.computeIfAbsent(name, StandardHeaders::load);
  }

  /**
   * Returns whether {@code name} is a built-in standard header.
   *
   * @param name the header name
   * @return true when a built-in implementation exists
   */
  public static boolean exists(String name) {
    return text(name).isPresent();
  }

  /**
   * The virtual path under which a built-in header is registered.
   *
   * @param name the header name, for example {@code stdio.h}
   * @return the virtual path, such as {@code <telretra>/stdio.h}
   */
  public static String pathOf(String name) {
    return PATH_PREFIX + name;
  }

  @Override
  public Optional<SourceFile> resolve(IncludeRequest request) {
    String name = request.name();
    SourceFile known = registered.get(name);
    if (known != null) {
      return Optional.of(known);
    }
    Optional<String> text = text(name);
    if (text.isEmpty()) {
      return Optional.empty();
    }
    String path = pathOf(name);
    // If the path is already in the source manager, that file is reused rather than added a second
    // time.
    SourceFile file = sourceManager.find(path).orElseGet(() -> sourceManager.add(path, text.get()));
    registered.put(name, file);
    return Optional.of(file);
  }

  /**
   * Accepts only a relative name ending in {@code .h} whose slash-separated components are
   * non-empty, are not dot navigation and contain only letters, digits, {@code _}, {@code -} and
   * {@code .}.
   */
  static boolean isAcceptableName(String name) {
    // A leading '/' marks an absolute name. A backslash fails the character check below.
    if (!name.endsWith(".h") || name.startsWith("/")) {
      return false;
    }
    // An empty component from "a//b.h" rejects the name.
    for (String component : name.split("/", -1)) {
      if (component.isEmpty() || component.equals(".") || component.equals("..")) {
        return false;
      }
      for (int i = 0; i < component.length(); i++) {
        char c = component.charAt(i);
        boolean allowed =
            (c >= 'a' && c <= 'z')
                || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9')
                || c == '_'
                || c == '-'
                || c == '.';
        if (!allowed) {
          return false;
        }
      }
    }
    return true;
  }

  private static Optional<String> load(String name) {
    @Nullable URL resource = StandardHeaders.class.getResource(RESOURCE_DIRECTORY + name);
    if (resource == null || !hasExactName(resource, name)) {
      // Packaged sources keep their exact spelling; a case-insensitive or normalising file
      // system must not turn an unrelated file into a compiler-owned header.
      return Optional.empty();
    }
    try (InputStream stream = resource.openStream()) {
      // Normalise line endings.
      return Optional.of(
          new String(stream.readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n"));
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read built-in header " + name, e);
    }
  }

  private static boolean hasExactName(URL resource, String name) {
    // Only file: URLs are checked against the file system; resources from other protocols are
    // accepted as found.
    if (!"file".equals(resource.getProtocol())) {
      return true;
    }
    try {
      // toRealPath returns the on-disk spelling. On a case-insensitive file system, a request for
      // "String.h" resolves to ".../string.h" and fails the endsWith test. Backslashes are turned
      // into '/' so the separator matches.
      String real = Path.of(resource.toURI()).toRealPath().toString().replace('\\', '/');
      return real.endsWith("/" + name);
    } catch (IOException | URISyntaxException e) {
      // A path that cannot be resolved is treated as if the header were absent.
      return false;
    }
  }
}
