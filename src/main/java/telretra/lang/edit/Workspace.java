package telretra.lang.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

import telretra.lang.source.SourceManager;

/**
 * The set of open files: buffers with versions assigned on each open or update, keyed by normalized
 * path.
 *
 * <p>Editing is whole-document replacement ({@link #update}); {@link #applyEdit}/{@link #applyEdits}
 * materialize the edited text and delegate.
 */
public final class Workspace {

  private final List<String> roots;

  /** An open file: its normalized path, version, and current text. */
  public record Document(String path, int version, String text) {}

  /**
   * The sorted map is what puts paths() and documents() in path order.
   */
  private final SortedMap<String, Document> documents = new TreeMap<>();
  // Survives close-and-reopen, so a reopened file continues counting from its last version.
  private final Map<String, Integer> lastVersions = new HashMap<>();
  private long generation;
  private long structureGeneration;

  /** A workspace with one search root: its own directory. */
  public Workspace() {
    // The empty path normalizes to the workspace root.
    this(List.of(""));
  }

  /**
   * A workspace with the given include search roots, in priority order. Roots are workspace-relative
   * paths.
   */
  public Workspace(final List<String> roots) {
    final var normalised = new ArrayList<String>();
    for (final String root : roots) {
      final String normalisedRoot = WorkspacePaths.normalize(root);
      // Duplicates after normalization keep their first, higher-priority position. For example,
      // "inc/" and "./inc" both become "inc".
      if (!normalised.contains(normalisedRoot)) normalised.add(normalisedRoot);
    }
    this.roots = List.copyOf(normalised);
  }

  /** The include search roots, in priority order. */
  public List<String> roots() {
    return roots;
  }

  /** Opens a file, or replaces its text with a fresh version when already open. */
  public Document open(final String path, final String text) {
    final String key = WorkspacePaths.normalize(path);
    // The existing entry is read before the put, so reopening an already open path bumps only
    // generation, not structureGeneration.
    final Document existing = documents.get(key);
    // A reopen after close still gets a strictly larger version, never restarting at 1.
    final int version = lastVersions.getOrDefault(key, 0) + 1;
    final var document = new Document(key, version, text);
    documents.put(key, document);
    lastVersions.put(key, version);
    generation++;
    if (existing == null) structureGeneration++;
    return document;
  }

  /** Replaces an open file's text, bumping its version. Fails on a path that is not open. */
  public Document update(final String path, final String text) {
    final String key = WorkspacePaths.normalize(path);
    if (!documents.containsKey(key)) throw new IllegalArgumentException("No open file at '" + key + "'");
    // The path is known to be open, so open() bumps the version and generation but leaves
    // structureGeneration unchanged.
    return open(key, text);
  }

  /** Applies an incremental edit to an open file, bumping its version. */
  public Document applyEdit(final String path, final TextEdit edit) {
    // An unopened path throws in requireText before the workspace changes.
    return update(path, edit.applyTo(requireText(path)));
  }

  /** Applies incremental edits to an open file as one version bump. */
  public Document applyEdits(final String path, final List<TextEdit> edits) {
    // All edits are folded into one text first, so the file gets one version bump rather than one
    // per edit.
    return update(path, TextEdit.applyAll(requireText(path), edits));
  }

  /** Closes a file. Returns {@code true} when it was open. */
  public boolean close(final String path) {
    // lastVersions is kept, so a later reopen continues numbering. Closing a path that is not open
    // changes no counter.
    final Document removed = documents.remove(WorkspacePaths.normalize(path));
    if (removed != null) {
      generation++;
      structureGeneration++;
    }
    return removed != null;
  }

  /** The open document at {@code path}. */
  public Optional<Document> document(final String path) {
    return Optional.ofNullable(documents.get(WorkspacePaths.normalize(path)));
  }

  /** The open text for {@code path}. */
  public Optional<String> text(final String path) {
    return document(path).map(Document::text);
  }

  /** Whether a file is open at {@code path}. */
  public boolean contains(final String path) {
    return documents.containsKey(WorkspacePaths.normalize(path));
  }

  /** The open paths, in sorted order. */
  public List<String> paths() {
    // This returns a snapshot, so later opens and closes do not show up in it.
    return List.copyOf(documents.keySet());
  }

  /** The open documents, in path order. */
  public List<Document> documents() {
    return List.copyOf(documents.values());
  }

  /** A counter bumped by every open, update, or close: a cheap cache-invalidation key. */
  public long generation() {
    return generation;
  }

  /** A counter bumped only when the set of open paths changes, and never by an edit. */
  public long structureGeneration() {
    return structureGeneration;
  }

  /**
   * A resolver that maps include requests onto this workspace's open buffers, registering resolved
   * buffers in {@code sources}.
   */
  public WorkspaceIncludeResolver includeResolver(final SourceManager sources) {
    return new WorkspaceIncludeResolver(this, sources);
  }

  private String requireText(final String path) {
    return text(path)
        .orElseThrow(
            () -> new IllegalArgumentException("No open file at '" + WorkspacePaths.normalize(path) + "'"));
  }
}
