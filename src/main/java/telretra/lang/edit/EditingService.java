package telretra.lang.edit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;
import telretra.lang.types.DataLayout;

/**
 * The incremental, editor-oriented front end of the analyzer.
 *
 * <p>One service owns a {@link Workspace} for its lifetime and answers diagnostics, completion,
 * hover and the other queries for any document of it, returning {@link Position}-based results.
 *
 * <p>Analyses are cached per document. A cached analysis is reused while the document's version,
 * the versions of the headers it included and, when it included or missed any header, the
 * workspace structure generation are unchanged; the {@link #analysisCount} only advances when a
 * file's analysis really had to be recomputed.
 *
 * <p><b>Completion also sees the last clean analysis.</b> Completion is asked while the document
 * is mid-edit and therefore often does not parse, so the last analysis of the same file that had
 * no errors before semantic analysis is passed along with the current one.
 */
public final class EditingService
{
    private final Workspace workspace;
    private final LanguageProfile profile;
    private final Predicate<String> playerFiles;
    private final DataLayout layout;
    private final LibraryIndex library;
    private final IncludeResolverFactory systemHeaders;
    private final PreprocessorOptions preprocessorOptions;

    /** The current analysis per file, revalidated against the workspace versions on every query. */
    private final Map<String, FileAnalysis> current = new LinkedHashMap<>();

    /** The last syntax-error-free analysis per file — the completion context. */
    private final Map<String, FileAnalysis> lastClean = new LinkedHashMap<>();

    private long analysisCount;

    private EditingService(Builder builder)
    {
        workspace = builder.workspace;
        profile = builder.profile;
        // Without an explicit predicate every path the workspace contains at query time counts as
        // a player file.
        playerFiles = builder.playerFiles != null ? builder.playerFiles : workspace::contains;
        layout = builder.layout;
        library = builder.library;
        systemHeaders = builder.systemHeaders;
        preprocessorOptions = builder.preprocessorOptions;
    }

    /** A builder around the workspace every query will see. */
    public static Builder builder(Workspace workspace)
    {
        return new Builder(workspace);
    }

    /** The workspace this service answers for — edit it between queries. */
    public Workspace workspace()
    {
        return workspace;
    }

    public LanguageProfile profile()
    {
        return profile;
    }

    /**
     * The library index this service was built with.
     */
    public LibraryIndex library()
    {
        return library;
    }

    /**
     * The target data layout the analyses are computed against.
     */
    public DataLayout layout()
    {
        return layout;
    }

    PreprocessorOptions preprocessorOptions()
    {
        return preprocessorOptions;
    }

    /**
     * How many files' analyses were computed from scratch — cache hits do not advance this.
     */
    public long analysisCount()
    {
        return analysisCount;
    }

    /**
     * Diagnostics of one document, with editor ranges: those of the main file first, then those of
     * other files, each in span order. The diagnostics' notes become related information.
     */
    public List<EditorDiagnostic> diagnostics(String path)
    {
        var analysis = analysis(path);
        if (analysis == null) return List.of();
        var result = new ArrayList<EditorDiagnostic>(analysis.diagnostics.size());
        for (var diagnostic : analysis.diagnostics)
        {
            var related = new ArrayList<RelatedInformation>(diagnostic.notes().size());
            for (var note : diagnostic.notes())
            {
                // A note without a span is placed on the main file, the same rule fileOf applies
                // to diagnostics.
                var noteFile = fileOf(analysis, note.span());
                related.add(new RelatedInformation(noteFile.path(),
                        Positions.toRange(noteFile, note.span()),
                        note.name(), note.arguments()));
            }
            var file = fileOf(analysis, diagnostic.span());
            result.add(new EditorDiagnostic(file.path(), Positions.toRange(file, diagnostic.span()),
                    diagnostic.code(), diagnostic.severity(), diagnostic.arguments(), related,
                    diagnostic));
        }
        return List.copyOf(result);
    }

    /**
     * Completions at a position of one document — see {@link CompletionEngine} for the contexts.
     * An empty list when the path is not in the workspace.
     */
    public CompletionList completion(String path, Position position)
    {
        var analysis = analysis(path);
        if (analysis == null) return CompletionList.empty(position);
        // The last clean analysis may be absent, or the very same object as the current one when
        // the current one is clean.
        return new CompletionEngine(this, analysis, lastClean.get(analysis.path))
                .complete(Positions.toOffset(analysis.main, position));
    }

    /**
     * Hover information at a position — see {@link SymbolQueries#hover} for the contents.
     */
    public Optional<Hover> hover(String path, Position position)
    {
        var analysis = analysis(path);
        if (analysis == null) return Optional.empty();
        return new SymbolQueries(this, analysis).hover(Positions.toOffset(analysis.main, position));
    }

    /**
     * Signature guidance for the call expression enclosing a position — see
     * {@link SignatureHelper}.
     */
    public Optional<SignatureHelp> signatureHelp(String path, Position position)
    {
        var analysis = analysis(path);
        if (analysis == null) return Optional.empty();
        return new SignatureHelper(this, analysis).help(Positions.toOffset(analysis.main, position));
    }

    /**
     * The definition to open for the symbol at a position — see {@link SymbolQueries#definition}.
     */
    public Optional<Location> definition(String path, Position position)
    {
        var analysis = analysis(path);
        if (analysis == null) return Optional.empty();
        return new SymbolQueries(this, analysis).definition(Positions.toOffset(analysis.main, position));
    }

    /**
     * The document's outline — see {@link SymbolQueries#documentSymbols} for the entries.
     */
    public List<DocumentSymbol> documentSymbols(String path)
    {
        var analysis = analysis(path);
        if (analysis == null) return List.of();
        return new SymbolQueries(this, analysis).documentSymbols();
    }

    /**
     * The document's foldable regions — see {@link SymbolQueries#foldingRanges} for the kinds.
     */
    public List<Range> foldingRanges(String path)
    {
        var analysis = analysis(path);
        if (analysis == null) return List.of();
        return new SymbolQueries(this, analysis).foldingRanges();
    }

    /**
     * The references of the symbol at a position — see {@link SymbolQueries#references}.
     */
    public List<Location> references(String path, Position position)
    {
        var analysis = analysis(path);
        if (analysis == null) return List.of();
        return new SymbolQueries(this, analysis).references(Positions.toOffset(analysis.main, position));
    }

    // -- the cache -------------------------------------------------------------------------------

    /**
     * The current analysis of a path, computed on first query after a change. Null when the path is
     * not in the workspace.
     */
    @Nullable FileAnalysis analysis(String path)
    {
        var document = workspace.document(path).orElse(null);
        if (document == null)
        {
            // A document gone from the workspace also drops its last clean analysis, so completion
            // never falls back to a removed file's state.
            var gone = WorkspacePaths.normalize(path);
            current.remove(gone);
            lastClean.remove(gone);
            return null;
        }
        var cached = current.get(document.path());
        // Freshness is rechecked on every query; a hit leaves analysisCount unchanged.
        if (cached != null && cached.isFresh(workspace)) return cached;

        var analysis = FileAnalysis.analyze(workspace, document, profile, playerFiles,
                layout, systemHeaders, preprocessorOptions);
        // Counts only recomputations, so callers can observe cache hits.
        analysisCount++;
        current.put(document.path(), analysis);
        // An analysis with syntax errors leaves the previous clean one in place, however old it
        // is.
        if (analysis.syntacticallyClean) lastClean.put(document.path(), analysis);
        return analysis;
    }

    /**
     * The analyses of every workspace path except the given one.
     */
    List<FileAnalysis> otherAnalyses(String path)
    {
        var others = new ArrayList<FileAnalysis>();
        for (var other : workspace.paths())
        {
            if (other.equals(path)) continue;
            // May analyze every other workspace file, each advancing analysisCount when not fresh.
            var analysis = analysis(other);
            if (analysis != null) others.add(analysis);
        }
        return others;
    }

    boolean isPlayerSource(FileAnalysis analysis, int id)
    {
        // Negative ids have no source and are never player sources.
        return id >= 0 && analysis.playerSources.test(id);
    }

    /**
     * The client location of a span, when it lies in a workspace file. No span and files outside
     * the workspace have no client location.
     */
    @Nullable Location locationOf(FileAnalysis analysis, Span span)
    {
        // The no-span case is tested before the source id is used for a lookup.
        if (span.isNone() || !analysis.isWorkspaceFile(workspace, span.sourceId())) return null;
        var file = analysis.sources.get(span.sourceId());
        return new Location(file.path(), Positions.toRange(file, span));
    }

    private static SourceFile fileOf(FileAnalysis analysis, Span span)
    {
        // A diagnostic without a span is reported on the main file.
        return span.isNone() ? analysis.main : analysis.sources.get(span.sourceId());
    }

    // -- construction ----------------------------------------------------------------------------

    /**
     * Defaults: the full language profile, the default data layout, an empty library, no system
     * headers and the default preprocessor options.
     */
    public static final class Builder
    {
        private final Workspace workspace;
        private LanguageProfile profile = LanguageProfile.everything();
        /**
         * Null means the default is chosen at build time from the workspace.
         */
        private @Nullable Predicate<String> playerFiles;
        private DataLayout layout = new DataLayout();
        private LibraryIndex library = LibraryIndex.empty();
        private IncludeResolverFactory systemHeaders = IncludeResolverFactory.none();
        private PreprocessorOptions preprocessorOptions = PreprocessorOptions.defaults();

        private Builder(Workspace workspace)
        {
            this.workspace = workspace;
        }

        public Builder profile(LanguageProfile profile)
        {
            this.profile = profile;
            return this;
        }

        /**
         * Which paths are player files. Defaults to the whole workspace.
         */
        public Builder playerFiles(Predicate<String> playerFiles)
        {
            this.playerFiles = playerFiles;
            return this;
        }

        /**
         * The target data layout the analyses are computed against.
         */
        public Builder layout(DataLayout layout)
        {
            this.layout = layout;
            return this;
        }

        /**
         * The library index; defaults to an empty library.
         */
        public Builder library(LibraryIndex library)
        {
            this.library = library;
            return this;
        }

        /**
         * Creates the system header resolver of every analysis; one factory serves all files.
         */
        public Builder systemHeaders(IncludeResolverFactory systemHeaders)
        {
            this.systemHeaders = systemHeaders;
            return this;
        }

        /**
         * The options the preprocessor of every analysis runs with.
         */
        public Builder preprocessorOptions(PreprocessorOptions preprocessorOptions)
        {
            this.preprocessorOptions = preprocessorOptions;
            return this;
        }

        public EditingService build()
        {
            // The service copies every field here; later builder changes do not affect it.
            return new EditingService(this);
        }
    }
}
