package telretra.lang.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import telretra.lang.ast.TranslationUnit;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCollector;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.PreprocessingLexer;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.parse.Parser;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.CompositeIncludeResolver;
import telretra.lang.preprocess.IncludeDirective;
import telretra.lang.preprocess.MacroTable;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.profile.FeatureGate;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.sema.FormatCheck;
import telretra.lang.sema.SemanticAnalyzer;
import telretra.lang.sema.SemanticModel;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.types.DataLayout;

/**
 * Everything the pipeline delivers for one file, in one pass over its content: preprocess
 * (workspace resolver, then system headers), parse, analyze semantically, run the feature gate,
 * and, when no errors were reported, the format check. The raw token stream comes from a second,
 * diagnostics-free lexer pass over the main file.
 *
 * <p>The analysis records, for staleness detection, the versions of the workspace documents it
 * included, whether any include request missed the workspace, and the workspace's structure
 * generation.
 */
final class FileAnalysis
{
    /** The workspace path this analysis is for. */
    final String path;

    /** The workspace version of the main file at analysis time. */
    final int version;

    /** The workspace's structure generation at analysis time. */
    final long structureGeneration;

    /**
     * Workspace paths of the included documents, mapped to the version actually used.
     */
    final Map<String, Integer> includedVersions;

    /**
     * True when some include request could not be resolved by the workspace — a header added
     * later must retrigger analysis, so such analyses are pinned to the structure generation.
     */
    final boolean missedIncludes;

    final SourceManager sources;
    final SourceFile main;
    final TranslationUnit unit;
    final SemanticModel model;
    final MacroTable macros;
    final List<IncludeDirective> includes;

    /**
     * Diagnostics without a span or in this analysis's main file first (sort order), then the rest
     * (sort order).
     */
    final List<Diagnostic> diagnostics;

    /** The main file's raw preprocessing tokens, newlines and end-of-file removed. */
    final List<Token> rawTokens;

    final Comments comments;

    /** True when preprocessing and parsing reported no errors — the criterion for completion rescue. */
    final boolean syntacticallyClean;

    final IntPredicate playerSources;

    private FileAnalysis(String path, int version, long structureGeneration,
                         Map<String, Integer> includedVersions, boolean missedIncludes,
                         SourceManager sources, SourceFile main, TranslationUnit unit,
                         SemanticModel model, MacroTable macros,
                         List<IncludeDirective> includes, List<Diagnostic> diagnostics,
                         IntPredicate playerSources, List<Token> rawTokens, Comments comments,
                         boolean syntacticallyClean)
    {
        this.path = path;
        this.version = version;
        this.structureGeneration = structureGeneration;
        this.includedVersions = includedVersions;
        this.missedIncludes = missedIncludes;
        this.sources = sources;
        this.main = main;
        this.unit = unit;
        this.model = model;
        this.macros = macros;
        this.includes = includes;
        this.diagnostics = diagnostics;
        this.playerSources = playerSources;
        this.rawTokens = rawTokens;
        this.comments = comments;
        this.syntacticallyClean = syntacticallyClean;
    }

    /// Analyze one document.
    static FileAnalysis analyze(Workspace workspace, Workspace.Document document,
                                LanguageProfile profile, Predicate<String> playerFiles,
                                DataLayout layout, IncludeResolverFactory systemHeaders,
                                PreprocessorOptions options)
    {
        var sources = new SourceManager();
        // The main file is registered first in a fresh source manager; every analysis owns its own
        // sources.
        var main = sources.add(document.path(), document.text());

        var workspaceResolver = workspace.includeResolver(sources);
        // The workspace resolver comes first, then system headers, as the class comment states.
        var resolver = new CompositeIncludeResolver(List.of(
                workspaceResolver, systemHeaders.create(sources)));

        var sink = new DiagnosticCollector();
        var preprocessor = new Preprocessor(sources, resolver, options, sink);
        var tokens = Parsers.tokenize(main, preprocessor, sink);
        var unit = new Parser(tokens, sink).parseTranslationUnit();
        // only errors from preprocessing and parsing count here.
        var syntacticallyClean = !sink.hasErrors();

        // The clean flag is taken before this point, so semantic and feature-gate errors do not
        // deny completion its rescue analysis.
        var model = SemanticAnalyzer.analyze(unit, layout, sink);
        // Negative ids are rejected before the source lookup.
        IntPredicate playerSources = id -> id >= 0 && playerFiles.test(sources.get(id).path());
        FeatureGate.check(unit, preprocessor.invocations(), playerSources, profile, sink);
        FeatureGate.checkCalls(unit, playerSources, profile, sink);
        FeatureGate.checkAddresses(unit, model, playerSources, profile, sink);
        FeatureGate.checkIncludes(preprocessor.includes(), playerSources, profile, sink);
        FeatureGate.checkDirectives(preprocessor.directives(), preprocessor.invocations(), playerSources, profile, sink);
        // Errors from semantic analysis or the feature gate also skip the format check.
        if (!sink.hasErrors()) FormatCheck.check(model, sources, sink);

        var rawTokens = new ArrayList<Token>();
        // A separate pass with a discarding sink: its problems were already reported by the
        // preprocessor run, and its unexpanded tokens keep offsets in the editor text.
        var lexer = new PreprocessingLexer(main, DiagnosticSink.discarding());
        for (var token : lexer.all())
        {
            // Line starts remain visible through the START_OF_LINE flag on the following token.
            if (token.kind() == TokenKind.NEWLINE || token.isEndOfFile()) continue;
            rawTokens.add(token);
        }

        // The resolver's versions and misses are read after the whole pipeline ran, so every
        // include request is counted.
        return new FileAnalysis(document.path(), document.version(),
                workspace.structureGeneration(), workspaceResolver.resolvedVersions(),
                workspaceResolver.missedAnyRequest(), sources, main, unit, model, preprocessor.macroTable(),
                preprocessor.includes(), sorted(sink, main), playerSources, List.copyOf(rawTokens),
                Comments.scan(document.text()), syntacticallyClean);
    }

    /** Is this analysis current against the workspace at its present versions? */
    boolean isFresh(Workspace workspace)
    {
        var current = workspace.document(path).orElse(null);
        // A removed or re-versioned main file makes the analysis stale.
        if (current == null || current.version() != version) return false;
        // every included document must still exist at the version that was read.
        for (var included : includedVersions.entrySet())
        {
            var d = workspace.document(included.getKey()).orElse(null);
            if (d == null || d.version() != included.getValue())
                return false;
        }
        // an analysis that included or missed any header is also pinned to the structure generation.
        var structureSensitive = missedIncludes || !includedVersions.isEmpty();
        // A file that included nothing and missed nothing ignores structure changes; any include
        // or miss ties it to the generation.
        return !structureSensitive || workspace.structureGeneration() == structureGeneration;
    }

    boolean isMain(int sourceId)
    {
        return sourceId == main.id();
    }

    /// True when the source's file is a workspace file.
    boolean isWorkspaceFile(Workspace workspace, int sourceId)
    {
        // A negative id is rejected before the source lookup.
        return sourceId >= 0 && workspace.contains(sources.get(sourceId).path());
    }

    // ========================================================================
    // Internals
    // ========================================================================

    private static List<Diagnostic> sorted(DiagnosticCollector sink, SourceFile main)
    {
        var mainFile = new ArrayList<Diagnostic>();
        var cone = new ArrayList<Diagnostic>();
        for (var diagnostic : sink.sortedBySpan())
        {
            // No-span diagnostics join the main-file group.
            if (!diagnostic.span().isNone() && diagnostic.span().sourceId() != main.id())
                cone.add(diagnostic);
            else mainFile.add(diagnostic);
        }
        // Main-file diagnostics first, then the rest, each group keeping span order.
        mainFile.addAll(cone);
        return List.copyOf(mainFile);
    }
}
