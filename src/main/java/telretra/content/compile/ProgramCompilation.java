package telretra.content.compile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import telretra.content.exec.ProgramLoader;
import telretra.lang.compile.CompilationResult;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticRenderer;
import telretra.lang.diag.MessageResolver;
import telretra.lang.profile.ConstructIds;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;

/**
 * The compilation verdict for one program build: the diagnostics mapped to structured entries
 * (path/line/column) so each can be shown on the right file, the compiled source-line count, and the set of
 * construct ids the program uses.
 */
public abstract class ProgramCompilation {

    /** Bounded diagnostic count per report. */
    public static final int MAX_ENTRIES = 50;

    /** One diagnostic located in the file it belongs to. */
    public record Entry(String path, int line, int column, int length, String code, boolean error, String rendered) {
    }

    /** The full, self-contained report. */
    public record Report(boolean success, List<Entry> entries, int sourceLines, Set<String> usedFeatures) {
        /**
         * The report copies both collections, so later changes to the caller's list or set do not
         * reach it. Features are sorted, so the same feature set always iterates in the same
         * order.
         */
        public Report {
            entries = List.copyOf(entries);
            usedFeatures = Collections.unmodifiableSet(new TreeSet<>(usedFeatures));
        }

        /**
         * The failure shape: no line count and no features, since only a successful result carries
         * them.
         */
        public Report(boolean success, List<Entry> entries) {
            this(success, entries, 0, Set.of());
        }

        /** The stable diagnostic codes. */
        public List<String> codes() {
            return entries.stream().map(Entry::code).toList();
        }

        /** The rendered messages, in <em>localized</em> form — for a human reading the panel. */
        public List<String> rendered() {
            return entries.stream().map(Entry::rendered).toList();
        }
    }

    /**
     * The stem is 1 to 32 letters, digits, underscores or hyphens, with no dot or slash, followed
     * by .c or .h. So main.c passes, and ../main.c and a.b.c do not.
     */
    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_-]{1,32}\\.[ch]");

    protected ProgramCompilation() {
    }

    /** Accepts only {@code <safe-stem>.(h|c)} — no path traversal. */
    public static boolean isValidPath(String path) {
        // matches() anchors the whole string, so a valid name inside a longer path is rejected.
        return FILE_NAME.matcher(path).matches();
    }

    /**
     * Compiles the whole file set (see {@code ProgramLoader}) and renders the verdict against the given
     * localized messages.
     */
    public static Report compile(Map<String, String> files, String main, MessageResolver resolver,
            LanguageProfile profile) {
        // A copy, so adding the main file never changes the caller's map; insertion order is kept.
        Map<String, String> workspace = new LinkedHashMap<>(files);
        workspace.putIfAbsent(main, ""); // a missing main compiles as an empty file
        ProgramLoader.Compiled compiled = ProgramLoader.compile(workspace, main, profile);
        SourceManager sources = compiled.sources();
        CompilationResult result = compiled.result();
        DiagnosticRenderer renderer = new DiagnosticRenderer(sources, resolver);
        List<Entry> entries = new ArrayList<>();
        for (Diagnostic diagnostic : result.diagnostics()) {
            // Diagnostics past the cap are left out of the entries, but success still follows the
            // compilation result.
            if (entries.size() == MAX_ENTRIES) {
                break;
            }
            String path = "";
            int line = 0;
            int column = 0;
            int length = 0;
            // A diagnostic with no span keeps an empty path and zero line, column and length.
            if (!diagnostic.span().isNone()) {
                SourceFile file = sources.fileOf(diagnostic.span());
                path = file.path();
                int start = diagnostic.span().start();
                int startLine = file.lineMap().lineOf(start);
                line = startLine - 1;
                column = file.lineMap().columnOf(start) - 1;
                // The underline stops at the end of the starting line and is never negative. A
                // span from offset 10 to 40 whose line ends at 25 gets length 15.
                length = Math.max(0, Math.min(diagnostic.span().end(),
                        file.lineMap().lineEnd(startLine)) - start);
            }
            entries.add(new Entry(path, line, column, length, diagnostic.code().id(),
                    diagnostic.isError(), renderer.render(diagnostic)));
        }
        if (result instanceof CompilationResult.Success success) {
            int lines = success.sourceLines().values().stream().mapToInt(Integer::intValue).sum();
            Set<String> features = ConstructIds.of(success);
            return new Report(true, entries, lines, features);
        }
        return new Report(false, entries);
    }
}
