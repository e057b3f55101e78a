package telretra.lang.edit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.lang.preprocess.IncludeRequest;
import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;

/**
 * Resolves {@code #include} requests against the open buffers of a {@link Workspace}.
 *
 * <p>A quoted request is tried relative to the including file's directory first, then against each
 * workspace root in order. Angled requests try the roots only. Candidates are workspace-relative paths
 * matched against open buffer paths. The version of each resolved buffer is recorded and available via
 * {@link #resolvedVersions()}.
 *
 * <p>{@link #missedAnyRequest()} reports whether any request found no open buffer.
 */
public final class WorkspaceIncludeResolver implements IncludeResolver {

  private final Workspace workspace;
  private final SourceManager sources;
  /**
   * The cache is per path. Repeated includes of a file return the same SourceFile and keep the
   * version recorded at its first resolution.
   */
  private final Map<String, SourceFile> registered = new LinkedHashMap<>();
  private final Map<String, Integer> resolvedVersions = new LinkedHashMap<>();
  private boolean missed;

  public WorkspaceIncludeResolver(final Workspace workspace, final SourceManager sources) {
    this.workspace = workspace;
    this.sources = sources;
  }

  @Override
  public Optional<SourceFile> resolve(final IncludeRequest request) {
    for (final String candidate : candidates(request)) {
      final var document = workspace.document(candidate);
      // The first open candidate wins, in the order candidates() gives.
      if (document.isPresent()) return Optional.of(register(document.get()));
    }
    // Once set, this is never cleared for the life of the resolver.
    missed = true;
    return Optional.empty();
  }

  /** The versions of buffers this resolver resolved, by path. */
  public Map<String, Integer> resolvedVersions() {
    // This is a copy, so later resolutions are not reflected in it.
    return Map.copyOf(resolvedVersions);
  }

  /** Whether any request found no open buffer since this resolver was created. */
  public boolean missedAnyRequest() {
    return missed;
  }

  /** Candidate order: includer-relative (quoted only), then each root in order. */
  List<String> candidates(final IncludeRequest request) {
    final var candidates = new ArrayList<String>();
    if (!request.angled()) {
      final SourceFile includer = request.includer();
      // An includer that is null is treated as sitting at the workspace root.
      final String directory =
          includer == null ? "" : WorkspacePaths.directoryOf(includer.path());
      candidates.add(WorkspacePaths.resolve(directory, request.name()));
    }
    for (final String root : workspace.roots()) {
      final String candidate = WorkspacePaths.resolve(root, request.name());
      // This skips duplicates. For example, an includer at the root and the root "" produce the
      // same candidate.
      if (!candidates.contains(candidate)) candidates.add(candidate);
    }
    return candidates;
  }

  private SourceFile register(final Workspace.Document document) {
    final SourceFile cached = registered.get(document.path());
    if (cached != null) return cached;
    final SourceFile file =
        sources.find(document.path()).orElseGet(() -> sources.add(document.path(), document.text()));
    registered.put(document.path(), file);
    resolvedVersions.put(document.path(), document.version());
    return file;
  }
}
