package telretra.editor.screen;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.editor.model.EditorModel;
import telretra.lang.edit.CompletionList;
import telretra.lang.edit.EditingService;
import telretra.lang.edit.Hover;
import telretra.lang.edit.LibraryIndexes;
import telretra.lang.edit.Location;
import telretra.lang.edit.Position;
import telretra.lang.edit.Range;
import telretra.lang.edit.SignatureHelp;
import telretra.lang.edit.Workspace;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;

/**
 * The screen-side wiring of the completion capability. It keeps a {@link Workspace} in sync with
 * the live editor text (synced by value: the workspace is only updated when the text differs) and
 * answers the editor's queries through its {@link EditingService}.
 *
 * One provider exists per open file (the path is the id); providers for other files share the
 * populated workspace and its service, so completions and definition jumps see all files.
 */
public final class WorkspaceCompletions implements EditorModel.CompletionProvider {
    private final Workspace workspace;
    private final EditingService service;
    private final String path;

    /**
     * A provider over the given files with the sandbox profile.
     */
    public WorkspaceCompletions(final String path, final Map<String, String> templates) {
        this(path, templates, Profiles.SANDBOX);
    }

    /** This file's provider over the given files and language profile. */
    public WorkspaceCompletions(final String path, final Map<String, String> files, final LanguageProfile profile) {
        this.workspace = new Workspace();
        this.path = path;
        // All given files open first, so a text supplied for this path wins over the empty
        // placeholder below.
        files.forEach(workspace::open);
        if (!workspace.contains(path)) {
            workspace.open(path, "");
        }
        // Only this constructor builds a service. Providers from forFile reuse it, so every file
        // is analyzed in one workspace.
        this.service = EditingService.builder(workspace).profile(profile).library(LibraryIndexes.standard())
                .systemHeaders(StandardHeaders::new).build();
    }

    /** Another file's view over the same workspace and service. */
    private WorkspaceCompletions(final WorkspaceCompletions shared, final String newPath) {
        this.workspace = shared.workspace;
        this.service = shared.service;
        this.path = newPath;
        // The file opens empty only when absent, so text another provider already synced is never
        // overwritten.
        if (!workspace.contains(path)) {
            workspace.open(path, "");
        }
    }

    /**
     * The provider for another open file: workspace and service are shared, only the file
     * changes.
     */
    @Override
    public EditorModel.CompletionProvider forFile(final String newPath) {
        // Asking for the same path returns this instead of a second view.
        return newPath.equals(path) ? this : new WorkspaceCompletions(this, newPath);
    }

    /** A workspace file changed: sync the text by value. */
    @Override
    public void fileChanged(final String changedPath, final String text) {
        // An absent file counts as changed and is opened, while equal text leaves the workspace
        // untouched.
        if (!workspace.text(changedPath).map(text::equals).orElse(false)) {
            workspace.open(changedPath, text);
        }
    }

    /** A workspace file was removed: close it in the workspace. */
    @Override
    public void fileRemoved(final String removedPath) {
        // If this is the provider's own path, the next query's sync reopens it with the editor's
        // text.
        workspace.close(removedPath);
    }

    @Override
    public CompletionList complete(final String text, final Position position) {
        // Every query syncs first so the service answers on exactly the text passed in.
        sync(text);
        return service.completion(path, position);
    }

    @Override
    public Optional<Location> definition(final String text, final Position position) {
        sync(text);
        return service.definition(path, position);
    }

    @Override
    public Optional<SignatureHelp> signatureHelp(final String text, final Position position) {
        sync(text);
        return service.signatureHelp(path, position);
    }

    @Override
    public Optional<Hover> hover(final String text, final Position position) {
        sync(text);
        return service.hover(path, position);
    }

    @Override
    public List<Range> foldingRanges(final String text) {
        sync(text);
        return service.foldingRanges(path);
    }

    /** The library documentation for a key in the given locale. */
    @Override
    public Optional<String> documentation(final String key, final String language) {
        // This needs no sync, because it reads only the library and no file text.
        return service.library().documentation(key, language);
    }

    /**
     * How often the service has analyzed so far; for debugging and tests.
     */
    long analysisCount() {
        return service.analysisCount();
    }

    private void sync(final String text) {
        // the value check lives in fileChanged
        fileChanged(path, text);
    }
}
