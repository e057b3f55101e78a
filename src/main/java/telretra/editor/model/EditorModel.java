package telretra.editor.model;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import telretra.common.Numbers;
import telretra.common.terminal.Marker;
import telretra.common.terminal.TextImport;
import telretra.editor.text.EditHistory;
import telretra.editor.text.PieceTable;
import telretra.editor.text.TextPosition;
import telretra.lang.edit.CompletionItem;
import telretra.lang.edit.CompletionKind;
import telretra.lang.edit.CompletionList;
import telretra.lang.edit.Hover;
import telretra.lang.edit.InsertTextFormat;
import telretra.lang.edit.LibraryFunction;
import telretra.lang.edit.Location;
import telretra.lang.edit.Position;
import telretra.lang.edit.Positions;
import telretra.lang.edit.Range;
import telretra.lang.edit.SignatureHelp;
import telretra.lang.edit.TextEdit;
import telretra.lang.lex.Keyword;
import telretra.lang.source.LineMap;

/**
 * The state of one edit session: the buffer, the caret layout (one primary caret plus any secondary
 * carets for multi-caret editing, all as character offsets into the buffer), the selection, folds,
 * the open completion popup, snippet tab stops and the markers painted over the source. It is pure
 * logic - no GUI types - so it is testable headless; a view draws what it reports and forwards
 * keystrokes to {@link #apply(KeyCommand, boolean)}.
 *
 * <p>Every offset the model returns is a character offset; every offset it is given must be one.
 *
 * <p>Selection is tracked as {@code anchor} - the fixed end - and {@code caret} - the moving one;
 * {@code anchor == caret} means nothing is selected. Editing commands treat a non-empty selection
 * as the range they replace. Folds hide lines instead of removing them: vertical navigation moves
 * over the {@linkplain #visibleLines() visible} lines, and a caret that lands on a hidden line
 * unfolds the region hiding it.
 *
 * <p><em>Multi-caret editing</em> ({@link #extraCarets()} non-empty) covers character insertion
 * ({@link #type(char)}), {@link KeyCommand#BACKSPACE}, {@link KeyCommand#DELETE}, and - without
 * shift - {@link KeyCommand#LEFT}, {@link KeyCommand#RIGHT}, {@link KeyCommand#HOME} and
 * {@link KeyCommand#END}. Any other command collapses the carets first.
 *
 * <p>The popup is editor chrome rather than a GUI artefact, so the model owns it: {@link #type}
 * decides when to open it, {@link #completion()} exposes it, and {@link #apply(KeyCommand,
 * boolean)} routes the navigation and accept keys to it while it is open. Most other commands close
 * it before they run. Escape closes it before it clears a selection.
 */
public final class EditorModel {

    /** Two spaces: the source style is fixed, so the model never asks which indent to use. */
    private static final String TAB = "  ";

    /** The bracket characters: openers, then their closers in the same order. */
    private static final String BRACKETS = "([{)]}";

    /** The largest document the editor holds, in characters. */
    private static final int MAX_LENGTH = 32767;

    /** Text before the caret after which {@code <} or {@code "} starts an include path. */
    private static final Pattern INCLUDE_HEAD = Pattern.compile( "\\s*#\\s*include\\s*" );

    /** A whole {@code #include} line. */
    private static final Pattern INCLUDE_LINE = Pattern.compile( "\\s*#\\s*include\\b.*" );

    /** A line that defines a function; group 1 is its name. */
    private static final Pattern DEFINED_NAME = Pattern.compile( "(?m)^\\w[^;=(\\n]*?(\\w+)\\s*\\(" );

    /** A name ending the text before a paren, where it could be called; group 1 is the name. */
    private static final Pattern CALL_HEAD = Pattern.compile( "(?:^\\s*|[^\\w\\s]\\s*|\\breturn\\s+)([A-Za-z_]\\w*)\\s*$" );

    /**
     * Answers the questions the language needs that the text alone cannot: what to offer under the
     * caret, where a symbol is defined, and the like.
     */
    @FunctionalInterface
    public interface CompletionProvider {

        /** The list of candidates for the caret. */
        CompletionList complete ( String text, Position at );

        /** Where the symbol under the caret is defined, if the language can answer (empty by default). */
        default Optional<Location> definition ( String text, Position at ) {
            return Optional.empty();
        }

        /**
         * A provider that serves {@code path}'s text, when it owns a file store ({@code this}
         * otherwise).
         */
        default CompletionProvider forFile ( String path ) {
            return this;
        }

        /** Remember that {@code path} now has {@code text} (no-op by default). */
        default void fileChanged ( String path, String text ) {
        }

        /** Forget {@code path} (no-op by default). */
        default void fileRemoved ( String path ) {
        }

        /** The signature of the call the caret sits in, when it is inside one (empty by default). */
        default Optional<SignatureHelp> signatureHelp ( String text, Position at ) {
            return Optional.empty();
        }

        /** The hover text for the word at {@code at} (empty by default). */
        default Optional<Hover> hover ( String text, Position at ) {
            return Optional.empty();
        }

        /** The collapsible regions in the text (none by default). */
        default List<Range> foldingRanges ( String text ) {
            return List.of();
        }

        /** The documentation page for {@code docKey} in {@code locale} (empty by default). */
        default Optional<String> documentation ( String docKey, String locale ) {
            return Optional.empty();
        }

        /** A provider that offers nothing - an editor with no language configured. */
        static CompletionProvider none () {
            // Only complete is answered, with an empty list; every other question keeps its
            // default.
            return ( text, position ) -> CompletionList.empty( position );
        }
    }

    /** A selection, as the offsets of its ends. */
    public record Selection ( int start, int end ) {}

    /**
     * The open popup: the candidates and which one is highlighted. Empty lists are never offered -
     * an empty result is no popup at all.
     */
    public record Completion ( CompletionList list, int selected ) {

        /** The highlighted candidate. */
        public CompletionItem selectedItem () { return list.items().get( selected ); }
    }

    private final PieceTable buffer;
    private final EditHistory history = new EditHistory();
    private final CompletionProvider completions;
    private final LockedWords locked;
    private final FoldingModel folds = new FoldingModel ();

    /** The model's file; a definition found in another file does not move the caret. */
    private final String path;

    private int caret;
    private int anchor;

    /** Secondary carets as offsets; sorted ascending, disjoint, never equal to the primary. */
    private final List< Integer > extraCarets = new ArrayList<> ();

    /**
     * The column a vertical move aims for, kept so passing a short line does not pull the caret to
     * the left for good; {@code -1} when none is kept.
     */
    private int preferredColumn = -1;

    private List< Marker > diagnostics = List.of();
    private Optional< Completion > completion = Optional.empty();

    /** Set by an edit, cleared when the view saves. */
    private boolean dirty;

    /** The highlighting of the current text; {@code null} after an edit, recomputed on demand. */
    private @Nullable List< Highlighter.StyledSpan > spans;

    /**
     * The undecorated spans of the last highlight, the text length they were made for, and the
     * prefix and suffix known unchanged since - so the next highlight re-scans only the changed
     * middle.
     */
    private @Nullable List< Highlighter.StyledSpan > rawSpans;
    private int highlightedLength;
    private int unchangedPrefix;
    private int unchangedSuffix;

    /** Bumped by every applied edit, so the view can tell a stale frame without comparing text. */
    private int editCount;

    /** The offsets the bracket matcher must ignore; rebuilt when the text changes. */
    private @Nullable BitSet bracketSkips;

    /**
     * Starts at -1 so that the first bracketSkips() call builds the set.
     */
    private int bracketSkipsEdit = -1;

    /** The last {@link #find(String) find}, kept so cycling and replacing need not be retyped. */
    private String lastQuery = "";

    /** Runs when the {@linkplain CompletionItem#isLockedSummary locked-word summary} item is accepted. */
    private Runnable onLockedSummary = () -> {
    };

    /** Opens the documentation page for the {@linkplain CompletionItem#documentation key} given. */
    private Consumer< String > onDocLink = key -> {
    };

    /**
     * The live snippet tab stops, in stop order ({@code $0} last) - non-empty while a placeholder
     * can still be jumped into. {@link #stop} is the index of the current one.
     */
    private final List< int[] > stops = new ArrayList<> ();
    /**
     * This is -1 before the first step; insertExpanded resets it and steps to 0.
     */
    private int stop = -1;

    /** Bumped by every caret move and edit; the signature panel is cached against it. */
    private int revision;

    /** Set once the caret has been seen inside an argument list; {@code false} closes the panel. */
    private boolean signatureWanted;

    /** The panel for the caret, fetched at {@link #revision}; recomputed once per move. */
    private Optional< SignatureHelp > signature = Optional.empty();

    private int signatureRevision = -1;

    /**
     * The {@link #revision} whose caret opened a call nobody can answer for, so the refusal is
     * shown until the caret moves; {@code -1} otherwise.
     */
    private int missingRevision = -1;

    public EditorModel ( final String text ) {
        this( text, CompletionProvider.none() );
    }

    public EditorModel ( final String text, final CompletionProvider completions ) {
        this( text, completions, LockedWords.none() );
    }

    public EditorModel ( final String text, final CompletionProvider completions, final LockedWords locked ) {
        this( text, completions, locked, "" );
    }

    public EditorModel ( final String text, final CompletionProvider completions, final LockedWords locked, final String path ) {
        buffer = new PieceTable( text );
        this.completions = completions;
        this.locked = locked;
        this.path = path;
    }

    /** This model's file, as the completions know it. */
    public String path () { return path; }

    /** The classification of this file's words. */
    public LockedWords locked () { return locked; }

    public String text () { return buffer.text(); }

    public PieceTable buffer () { return buffer; }

    public TextPosition caret () { return buffer.positionAt( caret ); }

    public int caretOffset () { return caret; }

    /** The secondary carets as offsets, sorted; empty in the ordinary single-caret case. */
    public List< Integer > extraCarets () { return Collections.unmodifiableList( extraCarets ); }

    /** Whether more than one caret is active. */
    public boolean hasExtraCarets () { return !extraCarets.isEmpty(); }

    public Optional< Selection > selection () {
        return caret == anchor ? Optional.empty()
                : Optional.of( new Selection( Math.min( caret, anchor ), Math.max( caret, anchor ) ) );
    }

    /** Unsaved changes: set by the first edit, cleared by {@link #markSaved()}. */
    public boolean isDirty () { return dirty; }

    /** Clear the dirty flag once a save succeeded. */
    public void markSaved () { dirty = false; }

    /**
     * Replace the whole document as one undoable edit, keeping the caret where it can stay and
     * leaving the model clean. The text is left alone when it is already there.
     */
    public void replaceAll ( final String text ) {
        final int at = caret;
        completion = Optional.empty();
        folds.clear();
        // Group breaks on both sides keep the replacement as one undo step, apart from any typing
        // around it.
        history.breakGroup();
        if ( !text.equals( buffer.text() ) ) {
            replaceRange( 0, buffer.length(), text );
            history.breakGroup();
        }
        // The caret keeps its offset, cut to the new length. Folds and the popup are dropped
        // because they describe the old text.
        caret = Math.min( at, buffer.length() );
        anchor = caret;
        // Left clean even after recording the replacement, because this loads text rather than
        // changing it.
        dirty = false;
    }

    /** Set the hook run when the locked-word summary item is accepted. */
    public void setOnLockedSummary ( final Runnable hook ) { onLockedSummary = hook; }

    /** Set the hook the view wires to its documentation window. */
    public void setOnDocLink ( final Consumer< String > hook ) { onDocLink = hook; }

    /** Open the documentation of the completion item selected in the popup, if it has one. */
    public void openDocLink () {
        completion.flatMap( open -> open.selectedItem().documentation() ).ifPresent( key -> {
            completion = Optional.empty();
            onDocLink.accept( key );
        } );
    }

    public Optional< Completion > completion () { return completion; }

    /** Whether {@link #apply Tab} would jump to the next placeholder. */
    public boolean inSnippet () { return !stops.isEmpty(); }

    /**
     * The signature panel for the call the caret is in, or empty when none is wanted or known.
     * Cached against {@link #revision}, so several reads per frame cost one lookup.
     */
    public Optional< SignatureHelp > signature () {
        if ( !signatureWanted ) return Optional.empty();
        // signatureRevision starts at -1, so the first read always asks the provider.
        if ( signatureRevision != revision ) {
            signatureRevision = revision;
            final TextPosition at = caret();
            signature = completions.signatureHelp( buffer.text(), new Position( at.line(), at.column() ) );
            // When there is no signature here, the panel stays off until the next "(", "," or
            // inserted template; moving back into the call does not reopen it.
            signatureWanted = signature.isPresent();
        }
        return signature;
    }

    /**
     * Whether the paren just typed opened a call nobody can answer for - a call to something the
     * provider has no signature for. Clears once the caret moves or the text changes.
     */
    public boolean signatureMissing () { return missingRevision == revision; }

    /**
     * Whether anything is floating over the text right now - a completion popup, a snippet, a
     * signature panel or a missing-signature note - or Escape should only clear the selection.
     */
    public boolean hasPopup () {
        return completion.isPresent() || !stops.isEmpty() || signature().isPresent() || signatureMissing();
    }

    /** What the language says about whatever {@code position} is on, or empty for nothing on it. */
    public Optional< Hover > hover ( final TextPosition position ) {
        return completions.hover( buffer.text(), new Position( position.line(), position.column() ) );
    }

    /** The documentation page for a hover reference, in {@code locale}. */
    public Optional< String > documentation ( final String docKey, final String locale ) {
        return completions.documentation( docKey, locale );
    }

    public FoldingModel folds () { return folds; }

    /** Recompute the foldable regions from the language's grouping. */
    public void refreshFolds () { folds.setRegions( completions.foldingRanges( buffer.text() ) ); }

    /** The lines the view draws, first to last. */
    public List< Integer > visibleLines () { return folds.visibleLines( buffer.lineCount() ); }

    /** Collapse or expand the region starting at {@code line} (no-op when there is none). */
    public void toggleFold ( final int line ) {
        if ( !folds.isFoldable( line ) ) return;
        collapseCarets();
        // The caret is parked only before folding; expanding needs no move.
        if ( !folds.isFolded( line ) ) parkCaretOn( line );
        folds.toggle( line );
    }

    /** Collapse or expand the region at the caret's line - the keyboard's fold. */
    public void toggleFoldAtCaret () {
        folds.regionAt( caret().line() ).ifPresent( this::toggleFold );
    }

    /** Collapse ({@code fold}) or expand every region. */
    public void foldAll ( final boolean fold ) {
        collapseCarets();
        if ( fold ) folds.regionAt( caret().line() ).ifPresent( this::parkCaretOn );
        folds.foldAll( fold );
    }

    /**
     * Move a caret inside the region starting at {@code header} up onto the header, so folding the
     * region does not hide it.
     */
    private void parkCaretOn ( final int header ) {
        final TextPosition at = caret();
        // Only a caret below the header and inside that very region moves; it keeps its column on
        // the header line.
        if ( at.line() > header && folds.regionAt( at.line() ).orElse( -1 ) == header ) {
            caret = buffer.offsetOf( new TextPosition( header, at.column() ) );
            anchor = caret;
            revision++;
            history.breakGroup();
        }
    }

    /** Expand any fold hiding the caret's line - a move that lands there should show there. */
    private void revealCaret () {
        reveal( caret().line() );
    }

    /** Expand every fold hiding the line, the outermost first. */
    private void reveal ( final int line ) {
        for ( OptionalInt fold = folds.hiddenBy( line ); fold.isPresent(); fold = folds.hiddenBy( line ) ) {
            folds.unfold( fold.getAsInt() );
        }
    }


    /**
     * Expand every fold at {@code firstLine..lastLine} - editing a line reshapes the grouping
     * inside it, and the next {@link #refreshFolds()} rebuilds what is left.
     */
    private void unfoldLines ( final int firstLine, final int lastLine ) {
        for ( int line = Math.max( 0, firstLine ); line <= lastLine && line < buffer.lineCount(); line++ ) {
            folds.regionAt( line ).ifPresent( folds::unfold );
        }
    }

    public boolean canUndo () { return history.canUndo(); }

    public int undoDepth () { return history.depth(); }

    /** Set the markers painted over the source (compile diagnostics, a debugger's status). */
    public void setDiagnostics ( final List< Marker > newDiagnostics ) { diagnostics = List.copyOf( newDiagnostics ); }

    /** Monotonic counter, bumped by every edit; a per-line rendering cache can key on it. */
    public int editCount () { return editCount; }

    /** The spans on {@code line}, from the shared cache - for the view's per-line render cache. */
    public List< Highlighter.StyledSpan > spansOnLine ( final int line ) {
        final List< Highlighter.StyledSpan > all = highlight();
        final int first = Highlighter.firstEndingAfter( all, buffer.lineStart( line ) );
        int last = first;
        final int lineEnd = buffer.lineEnd( line );
        while ( last < all.size() && all.get( last ).start() < lineEnd ) last++;
        return all.subList( first, last );
    }

    /** Caret columns on {@code line}, primary and extras: where the view paints carets. */
    public List< Integer > caretColumns ( final int line ) {
        final TextPosition at = buffer.positionAt( caret );
        if ( extraCarets.isEmpty() ) {
            return at.line() == line ? List.of( at.column() ) : List.of();
        }
        final List< Integer > columns = new ArrayList<> ();
        for ( final int offset : allCarets() ) {
            final TextPosition position = buffer.positionAt( offset );
            if ( position.line() == line ) columns.add( position.column() );
        }
        return columns;
    }

    /** The markers on {@code line}. */
    public List< Marker > diagnosticsOnLine ( final int line ) {
        final List< Marker > result = new ArrayList<> ();
        for ( final Marker marker : diagnostics ) {
            if ( marker.line() == line ) result.add( marker );
        }
        return result;
    }

    public List< Marker > diagnostics () { return diagnostics; }

    /**
     * Move the caret to the first {@linkplain Marker#error error} and answer whether there is one,
     * so a clean compile can say so.
     */
    public boolean focusFirstError () {
        final Optional< Marker > first = diagnostics.stream().filter( Marker::error ).findFirst();
        first.ifPresent( marker -> moveCaret( new TextPosition( marker.line(), marker.column() ), false ) );
        return first.isPresent();
    }

    /**
     * The current highlighting, recomputed only after an edit changed the text. The view calls this
     * every frame; without the cache the whole document would be re-scanned each time.
     */
    public List< Highlighter.StyledSpan > highlight () {
        List< Highlighter.StyledSpan > cached = spans;
        if ( cached == null ) {
            final String text = buffer.text();
            final List< Highlighter.StyledSpan > old = rawSpans;
            final List< Highlighter.StyledSpan > raw = old == null
                    ? Highlighter.highlight( text )
                    : Highlighter.rehighlight( old, text, unchangedPrefix,
                            highlightedLength - unchangedPrefix - unchangedSuffix,
                            text.length() - unchangedPrefix - unchangedSuffix );
            // The next rehighlight starts from these undecorated spans, not from the locked-word
            // decoration laid over them.
            rawSpans = raw;
            highlightedLength = text.length();
            // Setting both to the full length means all of the text is unchanged, and each applied
            // region then shrinks them through min. Continuing the example, if those 3 characters
            // became 5, the next call re-scans an old middle of 100 - 40 - 57 = 3 and a new middle
            // of 102 - 40 - 57 = 5.
            unchangedPrefix = text.length();
            unchangedSuffix = text.length();
            cached = locked.decorate( raw, text );
            spans = cached;
        }
        return cached;
    }

    /** Move the caret, optionally keeping the anchor - extending the selection. */
    public void moveCaret ( final TextPosition position, final boolean extend ) {
        moveTo( buffer.offsetOf( position ), extend );
        preferredColumn = -1;
    }

    /**
     * Insert one character, replacing the selection, and open, refresh or close the completion
     * popup and the signature panel as it calls for. With extra carets the character lands at
     * each of them.
     */
    public void type ( final char c ) {
        // Multi-caret typing changes neither the popup nor the signature panel.
        if ( !extraCarets.isEmpty() ) {
            editAtCarets( 0, 0, String.valueOf( c ) );
            return;
        }
        // Read before the insert, because the text before the selection decides on the popup and
        // the signature panel.
        final String before = lineBeforeSelection();
        // A word starts at a letter or underscore that does not follow another identifier character.
        final boolean wordStart = isIdentifierPart( c ) && !Character.isDigit( c )
                && ( before.isEmpty() || !isIdentifierPart( before.charAt( before.length() - 1 ) ) );
        // The popup opens on a word's first letter, on "." or "->", and on "<" or a quote typed
        // right after #include.
        final boolean trigger = wordStart
                || c == '.'
                || c == '>' && before.endsWith( "-" )
                || ( c == '<' || c == '"' ) && INCLUDE_HEAD.matcher( before ).matches();
        // A closing brace on a blank line takes back one level of the indentation it sits on.
        if ( c == '}' && selection().isEmpty() && before.isBlank() && before.endsWith( TAB ) ) {
            // Example: typing "}" after "    " leaves "  }".
            replaceRange( caret - TAB.length(), caret, "}" );
        } else {
            insert( String.valueOf( c ) );
        }
        if ( trigger || completion.isPresent() && isIdentifierPart( c ) ) {
            refreshCompletion( false );
        } else {
            completion = Optional.empty();
        }
        // An opening paren or a comma asks for the signature panel, a closing paren dismisses it; a
        // paren after a callable name nobody has a signature for is noted as missing.
        if ( c == '(' || c == ',' ) {
            signatureWanted = true;
            // signature() runs after the insert, so it asks about the new paren and caches against
            // the new revision. missingRevision is tied to that same revision, so any later move
            // or edit clears the note.
            if ( c == '(' && signature().isEmpty() && opensCall( before ) ) missingRevision = revision;
        } else if ( c == ')' ) {
            signatureWanted = false;
            missingRevision = -1;
        }
    }

    /** The offsets inside comments, strings and characters; rebuilt after each edit. */
    BitSet bracketSkips () {
        BitSet cached = bracketSkips;
        // editCount, not the text, decides when the set is stale, and every applied edit bumps it.
        if ( cached == null || bracketSkipsEdit != editCount ) {
            cached = new BitSet( buffer.length() );
            for ( final Highlighter.StyledSpan span : highlight() ) {
                switch ( span.style() ) {
                    case COMMENT, STRING, CHARACTER -> cached.set( span.start(), span.end() );
                    default -> { }
                }
            }
            bracketSkips = cached;
            bracketSkipsEdit = editCount;
        }
        return cached;
    }

    private static boolean isIdentifierPart ( final char c ) {
        return Character.isLetterOrDigit( c ) || c == '_';
    }

    /**
     * Whether {@code before} - the line's text up to the paren just typed - ends in a name a paren
     * would call. A keyword before the paren does not count.
     */
    private static boolean opensCall ( final String before ) {
        // The name must start the line, follow punctuation, or follow return. So "x = foo" and
        // "return foo" count, while "int foo" does not.
        final Matcher head = CALL_HEAD.matcher( before );
        return head.find() && Keyword.of( head.group( 1 ) ).isEmpty();
    }

    /** The caret line's text up to the start of the selection. */
    private String lineBeforeSelection () {
        final TextPosition at = buffer.positionAt( Math.min( caret, anchor ) );
        return buffer.line( at.line() ).substring( 0, at.column() );
    }

    /**
     * Insert a newline that copies the current line's indentation, one level deeper after an
     * opening brace.
     */
    public void newline () {
        final int start = Math.min( caret, anchor );
        final int end = Math.max( caret, anchor );
        final TextPosition at = buffer.positionAt( start );
        final String before = buffer.line( at.line() ).substring( 0, at.column() );
        // The line's leading whitespace, taken up to the start of the selection.
        String indent = before.substring( 0, before.length() - before.stripLeading().length() );
        final boolean opens = before.stripTrailing().endsWith( "{" );
        if ( opens ) indent += TAB;

        // A closing brace right after the caret: open the block across two lines.
        if ( opens && end < buffer.length() && buffer.text().charAt( end ) == '}' ) {
            // Example: with the caret just before "}" in "if (x) {", the result is three lines,
            // with the caret after the indent of the middle line and "}" back at the outer indent.
            // The substring cannot fail, because opens already added TAB to indent.
            replaceRange( start, end, "\n" + indent + "\n" + indent.substring( TAB.length() ) );
            caret = start + 1 + indent.length();
            anchor = caret;
        } else {
            replaceRange( start, end, "\n" + indent );
        }
    }

    /** The text a copy takes: the selection, or the whole caret line when nothing is selected. */
    public String copy () {
        // A whole line is copied with a trailing newline, so pasting it inserts a full line.
        return selection().map( s -> buffer.text().substring( s.start(), s.end() ) )
                .orElseGet( () -> buffer.line( caret().line() ) + "\n" );
    }

    /** Delete what {@link #copy} would take - so with nothing selected, the whole line goes. */
    public void cut () {
        if ( selection().isEmpty() ) {
            final int line = caret().line();
            // The line goes with its newline. The last line has none after it, so only its text
            // goes, and the newline before it stays.
            final int end = line + 1 < buffer.lineCount() ? buffer.lineStart( line + 1 ) : buffer.lineEnd( line );
            replaceRange( buffer.lineStart( line ), end, "" );
        } else {
            replaceSelection( "" );
        }
    }

    /**
     * Insert pasted text, replacing the selection, once {@link TextImport} has normalised it. A
     * refusal - from the import, or for text that would make the document too large - is returned
     * so the caller can report it.
     */
    public Optional< TextImport.Refused > paste ( final String text ) {
        final TextImport.Result imported = TextImport.normalise( text );
        if ( imported instanceof TextImport.Refused refused ) {
            return Optional.of( refused );
        }
        if ( imported instanceof TextImport.Text ok ) {
            final String normalised = ok.text();
            // Check the room first: an insert that does not fit must not start.
            final int selected = selection().map( s -> s.end() - s.start() ).orElse( 0 );
            // Example: 32000 characters with 100 selected and 900 pasted would come to 32800,
            // which is over MAX_LENGTH, so the paste is refused.
            if ( buffer.length() - selected + normalised.length() > MAX_LENGTH ) {
                return Optional.of( TextImport.Refused.tooLarge() );
            }
            replaceSelection( normalised );
            return Optional.empty();
        }
        // Reached only by a Result that is neither Refused nor Text.
        throw new IllegalStateException( imported.getClass().getName() );
    }

    /** Indent the lines the selection touches; a caret line is simply indented. */
    public void indent () { transformLines( lines -> lines.stream().map( l -> l.isEmpty() ? l : TAB + l ).toList() ); }

    /** Unindent the lines the selection touches, dropping up to {@link #TAB} leading spaces each. */
    public void unindent () {
        transformLines( lines -> lines.stream().map( EditorModel::unindentLine ).toList() );
    }

    private static String unindentLine ( final String line ) {
        int spaces = 0;
        // Only spaces are dropped, at most TAB's length, so "   x" becomes " x".
        while ( spaces < TAB.length() && spaces < line.length() && line.charAt( spaces ) == ' ' ) {
            spaces++;
        }
        return line.substring( spaces );
    }

    /**
     * Toggle {@code //} comments over the touched lines: comment them all unless every non-blank
     * one is commented already. Comment markers go at the common indentation depth - IDE behaviour;
     * uncommenting removes one marker and one following space (or the bare marker) wherever it
     * stands.
     */
    public void toggleComment () {
        transformLines( lines -> {
            final List< String > filled = lines.stream().filter( l -> !l.isBlank() ).toList();
            if ( filled.isEmpty() ) return lines;
            final boolean commented = filled.stream().allMatch( l -> l.stripLeading().startsWith( "//" ) );
            // Blank lines neither count toward the common indentation nor block the all-commented
            // test. Example: "  a" and "    b" become "  // a" and "  //   b".
            final int common = filled.stream().mapToInt( l -> l.length() - l.stripLeading().length() ).min().orElse( 0 );
            final List< String > out = new ArrayList<> ();
            for ( final String line : lines ) {
                if ( line.isBlank() ) out.add( line );
                else if ( commented ) {
                    // Removes the first "//" on the line, with one space after it if there is one.
                    final int at = line.indexOf( "//" );
                    final int len = line.startsWith( "// ", at ) ? 3 : 2;
                    out.add( line.substring( 0, at ) + line.substring( at + len ) );
                } else out.add( line.substring( 0, common ) + "// " + line.substring( common ) );
            }
            return out;
        } );
    }

    /**
     * Duplicate the touched lines as a block below them, unfolding them first; the selection moves
     * onto the copy. Undoable as one change.
     */
    public void duplicateLines () {
        final int[] touched = touchedLines();
        unfoldLines( touched[ 0 ], touched[ 1 ] );
        final int blockEnd = buffer.lineEnd( touched[ 1 ] );
        final String block = buffer.text().substring( buffer.lineStart( touched[ 0 ] ), blockEnd );
        // The copy goes in after a newline at the block end, so each offset in the block reappears
        // block.length() + 1 further on; for "ab\ncd" that is 6.
        final int shift = block.length() + 1;
        // Computed before the replace, which leaves the caret after the inserted copy.
        final int newCaret = caret + shift;
        final int newAnchor = anchor + shift;
        replaceRange( blockEnd, blockEnd, "\n" + block );
        caret = Numbers.clamp( newCaret, 0, buffer.length() );
        anchor = Numbers.clamp( newAnchor, 0, buffer.length() );
        revealCaret();
    }

    /**
     * Swap the touched lines with the line above ({@code delta} -1) or below ({@code +1}),
     * unfolding both first; the selection follows the moved lines.
     */
    public void moveLines ( final int delta ) {
        final int[] touched = touchedLines();
        final int neighbour = delta < 0 ? touched[ 0 ] - 1 : touched[ 1 ] + 1;
        if ( neighbour < 0 || neighbour >= buffer.lineCount() ) return;
        unfoldLines( Math.min( neighbour, touched[ 0 ] ), Math.max( neighbour, touched[ 1 ] ) );
        final String text = buffer.text();
        final String block = text.substring( buffer.lineStart( touched[ 0 ] ), buffer.lineEnd( touched[ 1 ] ) );
        final String other = buffer.line( neighbour );
        // The block swaps with one neighbouring line, so the selection moves by that line plus its
        // newline. Past a 4-character line, that is 5 either way.
        final int shift = ( other.length() + 1 ) * Integer.signum( delta );
        final int newCaret = caret + shift;
        final int newAnchor = anchor + shift;
        if ( delta < 0 ) {
            replaceRange( buffer.lineStart( neighbour ), buffer.lineEnd( touched[ 1 ] ), block + "\n" + other );
        } else {
            replaceRange( buffer.lineStart( touched[ 0 ] ), buffer.lineEnd( neighbour ), other + "\n" + block );
        }
        caret = Numbers.clamp( newCaret, 0, buffer.length() );
        anchor = Numbers.clamp( newAnchor, 0, buffer.length() );
        revealCaret();
    }

    /**
     * The offset of the bracket matching the caret's, when the caret stands next to one. Brackets
     * inside comments, strings and characters are {@linkplain #bracketSkips skipped}.
     */
    public OptionalInt matchingBracket () {
        final String text = buffer.text();
        final BitSet skipped = bracketSkips();
        int at = -1;
        // The character after the caret is tried before the one before it.
        for ( final int candidate : new int[] { caret, caret - 1 } ) {
            if ( candidate >= 0 && candidate < text.length()
                    && !skipped.get( candidate )
                    && BRACKETS.indexOf( text.charAt( candidate ) ) >= 0 ) {
                at = candidate;
                break;
            }
        }
        if ( at < 0 ) return OptionalInt.empty();
        final char bracket = text.charAt( at );
        final int kind = BRACKETS.indexOf( bracket );
        // Openers search forward and closers backward. The partner is three places on or back, so
        // "(" pairs with ")" and "]" with "[".
        final int step = kind < 3 ? 1 : -1;
        final char partner = BRACKETS.charAt( kind + 3 * step );
        int depth = 0;
        // depth counts the starting bracket itself, so the partner that brings depth back to 0 is
        // the match. Brackets of other kinds are ignored.
        for ( int i = at; i >= 0 && i < text.length(); i += step ) {
            if ( skipped.get( i ) ) continue;
            final char c = text.charAt( i );
            if ( c == bracket ) depth++;
            else if ( c == partner && --depth == 0 ) return OptionalInt.of( i );
        }
        return OptionalInt.empty();
    }

    /** Every occurrence of {@code query}, and the query becomes the one cycling and replace use. */
    public List< Selection > find ( final String query ) {
        lastQuery = query;
        final List< Selection > matches = new ArrayList<> ();
        // lastQuery is kept even when it is empty, so findNext and matchCount then find nothing.
        if ( query.isEmpty() ) return matches;
        final String text = buffer.text();
        // Searching on from the end of each match keeps matches from overlapping: "aa" in "aaa" is
        // found once, at 0.
        for ( int i = text.indexOf( query ); i >= 0; i = text.indexOf( query, i + query.length() ) ) {
            matches.add( new Selection( i, i + query.length() ) );
        }
        return matches;
    }

    /** How many occurrences the last query has - zero before any query. */
    public int matchCount () { return find( lastQuery ).size(); }

    /**
     * Select the occurrence after the caret, wrapping to the first; does nothing when the last
     * query matches nothing.
     */
    public void findNext () {
        final List< Selection > matches = find( lastQuery );
        if ( matches.isEmpty() ) return;
        // With a selection, the search starts one past its start, so the match already selected is
        // passed over. Without a selection, a match starting at the caret counts.
        final int from = selection().isPresent() ? Math.min( caret, anchor ) + 1 : caret;
        final Selection next = matches.stream().filter( m -> m.start() >= from ).findFirst().orElse( matches.get( 0 ) );
        anchor = next.start();
        caret = next.end();
        collapseCarets();
        revision++;
        revealCaret();
        history.breakGroup();
    }

    /**
     * Replace occurrences of {@code query}: the one the selection already is (or the next one) when
     * {@code all} is false, and every occurrence in one undo step when it is true. Returns how many
     * were replaced.
     */
    public int replace ( final String query, final String replacement, final boolean all ) {
        final List< Selection > matches = find( query );
        if ( matches.isEmpty() ) return 0;
        if ( !all ) {
            if ( selection().filter( matches::contains ).isEmpty() ) findNext();
            // This cannot throw: the query matched, and findNext then selects a non-empty match.
            final Selection target = selection().orElseThrow();
            replaceRange( target.start(), target.end(), replacement );
            // The search moves on from the end of the replacement, so replacement text that
            // contains the query is not matched again.
            findNext();
            return 1;
        }
        final int first = matches.get( 0 ).start();
        final int last = matches.get( matches.size() - 1 ).end();
        // String.replace scans left to right without overlap, as find does, so it replaces exactly
        // the matches counted. It does so in one region, and so in one undo step.
        final String region = buffer.text().substring( first, last ).replace( query, replacement );
        replaceRange( first, last, region );
        return matches.size();
    }

    /**
     * Move the caret to the symbol's definition. A definition in another file is returned without
     * moving the caret.
     */
    public Optional< Location > goToDefinition ( final TextPosition at ) {
        final Optional< Location > location = completions.definition( buffer.text(), new Position( at.line(), at.column() ) );
        // With no path, every location is taken as this file's. The location is returned either
        // way, so the caller can open another file.
        location.filter( found -> path.isEmpty() || found.path().equals( path ) )
                .ifPresent( found -> moveCaret( toText( found.range().start() ), false ) );
        return location;
    }

    /** Replace the selection - the inserting keys and the completion popup both come here. */
    public void insert ( final String text ) {
        replaceSelection( text );
    }

    /**
     * Apply the language's edits - their ranges computed against the current text - as one
     * undoable change, and put the caret at {@code focus}. Edits that change nothing are skipped;
     * a result too large for the editor is refused whole.
     */
    public Optional< TextImport.Refused > apply ( final List< TextEdit > edits, final int focus ) {
        final String text = buffer.text();
        final LineMap map = LineMap.of( text );
        final List< EditHistory.Region > regions = new ArrayList<> ();
        // This is the running length of the result, so the size check can refuse before anything
        // is touched.
        int length = text.length();
        for ( final TextEdit edit : edits ) {
            final int start = Positions.toOffset( map, text, edit.range().start() );
            final int end = Positions.toOffset( map, text, edit.range().end() );
            // An empty range with empty text would record a region that does nothing.
            if ( start < end || !edit.newText().isEmpty() ) {
                regions.add( new EditHistory.Region( start, text.substring( start, end ), edit.newText() ) );
                length += edit.newText().length() - ( end - start );
            }
        }
        // Apply-or-refuse-whole: a half-applied change would tear the buffer.
        if ( length > MAX_LENGTH ) return Optional.of( TextImport.Refused.tooLarge() );
        if ( regions.isEmpty() ) return Optional.empty();
        // Order by offset; at one offset, pure inserts come before replacements.
        regions.sort( Comparator.comparingInt( EditHistory.Region::offset )
                .thenComparing( r -> !r.removed().isEmpty() ) );
        // With the sort above, a pure insert and a replacement at one offset end up insert first.
        // applyEdit works backwards, so the replacement goes in and then the insert lands before
        // it.
        final EditHistory.Edit edit = new EditHistory.Edit( regions );
        completion = Optional.empty();
        stops.clear();
        collapseCarets();
        history.breakGroup();
        applyEdit( edit );
        history.record( edit );
        history.breakGroup();
        // focus is clamped into the new text.
        caret = Math.max( 0, Math.min( focus, buffer.length() ) );
        anchor = caret;
        revision++;
        revealCaret();
        return Optional.empty();
    }

    /**
     * Perform one editing command. While the completion popup is open it gets the command first,
     * and while a snippet is live Tab and Unindent step through its placeholders.
     */
    public void apply ( final KeyCommand command, final boolean shift ) {
        // The popup sees the command before the snippet and the carets do, so Tab with the popup
        // open accepts a candidate rather than jumping to the next stop.
        if ( completion.isPresent() && applyToCompletion( command ) ) return;
        if ( !stops.isEmpty() && ( command == KeyCommand.TAB || command == KeyCommand.UNINDENT ) ) {
            stepStop( command == KeyCommand.TAB ? 1 : -1 );
            return;
        }
        if ( command == KeyCommand.ADD_CARET_UP || command == KeyCommand.ADD_CARET_DOWN ) {
            addCaret( command == KeyCommand.ADD_CARET_UP ? -1 : 1 );
            return;
        }
        // With extra carets, deletion and unshifted motion act on every caret; anything else
        // collapses them first.
        if ( !extraCarets.isEmpty() ) {
            final boolean edit = command == KeyCommand.BACKSPACE || command == KeyCommand.DELETE;
            // A shifted motion collapses to the primary caret and extends its selection. Backspace
            // and Delete act on every caret whatever shift says.
            if ( MULTI.contains( command ) && ( edit || !shift ) ) {
                applyToCarets( command );
                preferredColumn = -1;
                return;
            }
            collapseCarets();
        }
        switch ( command ) {
            // Without shift, Left on a selection drops it at its start instead of moving one
            // further; Right does the same at its end.
            case LEFT -> moveTo( selection().filter( s -> !shift ).map( Selection::start )
                    .orElse( Math.max( 0, caret - 1 ) ), shift );
            case RIGHT -> moveTo( selection().filter( s -> !shift ).map( Selection::end )
                    .orElse( Math.min( buffer.length(), caret + 1 ) ), shift );
            case UP -> moveVertically( -1, shift );
            case DOWN -> moveVertically( 1, shift );
            case HOME -> moveTo( buffer.lineStart( caret().line() ), shift );
            case END -> moveTo( buffer.lineEnd( caret().line() ), shift );
            case BACKSPACE -> {
                // Widening the empty selection by one character lets the shared replace path
                // delete it. At offset 0 nothing is removed, and replaceSelection returns at once.
                if ( selection().isEmpty() && caret > 0 ) anchor = caret - 1;
                replaceSelection( "" );
            }
            case DELETE -> {
                if ( selection().isEmpty() && caret < buffer.length() ) anchor = caret + 1;
                replaceSelection( "" );
            }
            case ENTER -> newline();
            case TAB -> {
                // A selection spanning lines indents those lines (a selection that ends at a line
                // start does not include that line - IDE behaviour); anything else types one tab.
                final int[] touched = touchedLines();
                if ( touched[ 0 ] < touched[ 1 ] ) indent();
                else replaceSelection( TAB );
            }
            case UNINDENT -> unindent();
            case COMMENT -> toggleComment();
            case DUPLICATE -> duplicateLines();
            case MOVE_UP -> moveLines( -1 );
            case MOVE_DOWN -> moveLines( 1 );
            case CUT -> cut();
            // Undo hands back the edit it undid, so the text moves by that edit's inverse. Neither
            // undo nor redo records history.
            case UNDO -> history.undo().ifPresent( undone -> applyHistory( undone.inverse() ) );
            case REDO -> history.redo().ifPresent( this::applyHistory );
            case SELECT_ALL -> {
                anchor = 0;
                caret = buffer.length();
            }
            case COMPLETE -> refreshCompletion( true );
            case ESCAPE -> {
                // Reached only when no popup is open, since an open popup takes Escape itself.
                anchor = caret;
                stops.clear();
                signatureWanted = false;
                missingRevision = -1;
            }
            case FOLD -> toggleFoldAtCaret();
            case FOLD_ALL -> foldAll( !allFolded() );
            default -> { }
        }
        // A vertical run keeps its column even through a line too short to reach it; every other
        // command re-aims at wherever _it_ left the caret.
        if ( command != KeyCommand.UP && command != KeyCommand.DOWN ) preferredColumn = -1;
        // Backspace and Delete pass through the open popup, so its candidates are recomputed for
        // the shortened word.
        if ( completion.isPresent() && ( command == KeyCommand.BACKSPACE || command == KeyCommand.DELETE ) ) {
            refreshCompletion( false );
        }
    }

    /** The commands that can act on every caret at once; anything else collapses the carets first. */
    private static final Set< KeyCommand > MULTI = EnumSet.of( KeyCommand.BACKSPACE, KeyCommand.DELETE,
            KeyCommand.LEFT, KeyCommand.RIGHT, KeyCommand.HOME, KeyCommand.END );

    /**
     * Let the open popup handle {@code command}; returns whether it took it. Navigation, accept,
     * refresh and Escape stay with the popup; Backspace and Delete pass through with the popup kept
     * open; the other listed commands close it and pass through.
     */
    private boolean applyToCompletion ( final KeyCommand command ) {
        final Completion open = completion.orElseThrow();
        final int size = open.list().items().size();
        switch ( command ) {
            case LEFT, RIGHT, HOME, END, UNINDENT, COMMENT, DUPLICATE, MOVE_UP, MOVE_DOWN,
                 CUT, COPY, PASTE, FIND, REPLACE, UNDO, REDO, SELECT_ALL, FOLD, FOLD_ALL,
                 ADD_CARET_UP, ADD_CARET_DOWN -> {
                completion = Optional.empty();
                return false;
            }
            // Up and Down wrap around, so with three items, Up from 0 selects 2. A stored popup
            // never has an empty list, so size is never zero here.
            case UP -> completion = Optional.of( new Completion( open.list(), ( open.selected() + size - 1 ) % size ) );
            case DOWN -> completion = Optional.of( new Completion( open.list(), ( open.selected() + 1 ) % size ) );
            case BACKSPACE, DELETE -> {
                // Passed on to the ordinary Backspace and Delete; apply then refreshes the popup
                // after them.
                return false;
            }
            case ENTER, TAB -> acceptCompletion( open );
            case COMPLETE -> refreshCompletion( true );
            case ESCAPE -> completion = Optional.empty();
            // Any command not named above is swallowed while the popup is open.
            default -> { }
        }
        return true;
    }

    private void acceptCompletion ( final Completion open ) {
        completion = Optional.empty();
        final CompletionItem item = open.selectedItem();
        // The summary row leaves the document alone: accepting it runs the hook instead.
        if ( item.isLockedSummary() ) {
            onLockedSummary.run();
            return;
        }
        final Range range = open.list().replaceRange();
        // The selection becomes the list's replace range, so the plain insert or the snippet below
        // overwrites that range.
        anchor = buffer.offsetOf( toText( range.start() ) );
        caret = buffer.offsetOf( toText( range.end() ) );
        // A function entry is a template: it becomes a call with one tab stop per parameter, named
        // from its signature, so accepting leaves the caret on its first argument. An existing
        // call - the caret before "(" - only gets its name: a second pair of parentheses must not
        // be typed into it.
        final String text = buffer.text();
        final boolean call = item.kind() == CompletionKind.LIBRARY_FUNCTION && item.detail().contains( "(" )
                && ( caret >= text.length() || text.charAt( caret ) != '(' );
        if ( !call && item.insertTextFormat() != InsertTextFormat.SNIPPET ) {
            replaceSelection( item.insertText() );
            return;
        }
        // Newlines in the snippet take the indentation of the line where the range starts.
        expandAtSelection(
                call ? callSnippet( item.label(), item.detail(), false ) : item.insertText(),
                indentOf( buffer.line( range.start().line() ) ) );
    }

    /**
     * A call template over {@code signature}'s parameters - every name a tab stop, {@code char}
     * pointer placeholders quoted so the result is a valid expression. {@code $0} trails, ending a
     * call statement on its {@code ;}.
     */
    public static String callSnippet ( final String name, final String signature, final boolean statement ) {
        final StringJoiner call = new StringJoiner( ", ",
                name + "(", statement ? ");$0" : ")$0" );
        // This counts the placeholders made; the local hides the field of the same name.
        int stops = 0;
        for ( final String parameter : new LibraryFunction( name, "", signature, "" ).parameters() ) {
            if ( parameter.equals( "..." ) ) continue;
            // Drops an array suffix, so "int n[10]" becomes "int n".
            final String head = parameter.replaceFirst( "\\[.*", "" ).strip();
            // The stop is named after the last word with its stars removed: "const char *s" gives
            // "${1:s}".
            final String stop = "${" + ++stops + ":" + head.substring( head.lastIndexOf( ' ' ) + 1 )
                    .replace( "*", "" ) + "}";
            // Char pointers are quoted, so that example becomes "\"${1:s}\"".
            call.add( head.matches( "(.*\\W)?char\\W*\\*.*" ) ? "\"" + stop + "\"" : stop );
        }
        // With no named parameter there is no stop and no $0, and the caret simply ends after the
        // parentheses.
        return stops == 0 ? name + ( statement ? "();" : "()" ) : call.toString();
    }

    /** Insert a snippet over the selection, indented like the line the selection starts on. */
    public Optional< TextImport.Refused > insertSnippet ( final String snippet ) {
        return expandIfRoom( snippet, indentOf( buffer.line( buffer.positionAt( Math.min( caret, anchor ) ).line() ) ) );
    }

    /**
     * Insert a statement snippet near the caret: after the caret's line when it is inside a folding
     * region, after the last region otherwise, and inside a closing brace rather than after it. A
     * {@code return} line keeps its place: the statement goes before it.
     */
    public Optional< TextImport.Refused > insertStatement ( final String snippet ) {
        int line = caret().line();
        if ( folds.regionAt( line ).isEmpty() ) line = folds.lastRegionEnd().orElse( line );
        // A closing-brace line is stepped back over, so the statement lands inside the block that
        // brace closes.
        if ( line > 0 && buffer.line( line ).strip().equals( "}" ) ) line--;
        final String text = buffer.line( line );
        final String indent = indentOf( text );
        if ( text.strip().matches( "return\\b.*" ) ) {
            moveTo( buffer.lineStart( line ) + indent.length(), false );
            // The caret sits at the start of the return's text, so the statement and a newline go
            // in ahead of it. The newline carries the indent, so the return moves down still
            // indented, and an added $0 ends the snippet before that newline.
            return expandIfRoom( ( snippet.contains( "$0" ) ? snippet : snippet + "$0" ) + "\n", indent );
        }
        moveTo( buffer.lineEnd( line ), false );
        // A blank line takes the snippet in place, after whatever spaces the line already holds.
        if ( text.isBlank() ) return expandIfRoom( snippet, indent );
        // Otherwise the snippet goes on a new line below, one level deeper after an opening brace.
        return expandIfRoom( "\n" + snippet,
                text.stripTrailing().endsWith( "{" ) ? indent + TAB : indent );
    }

    /**
     * Insert top-level code: its missing {@code #include} lines after the existing ones, and the
     * rest before the declaration around the caret (or after the includes when the caret is in no
     * region), then put the caret on the last name it defines. Refused when the result would be
     * too large.
     */
    public Optional< TextImport.Refused > insertTopLevel ( final String code ) {
        final String text = buffer.text();
        final Set< String > present = new HashSet<> ();
        for ( int line = 0; line < buffer.lineCount(); line++ ) {
            // Lines are compared with whitespace removed, so "#include <a.h>" and "# include<a.h>"
            // count as one include.
            present.add( buffer.line( line ).replaceAll( "\\s", "" ) );
        }
        final StringJoiner missing = new StringJoiner( "\n", "", "\n" ).setEmptyValue( "" );
        final StringBuilder body = new StringBuilder();
        for ( final String line : code.strip().split( "\n", -1 ) ) {
            if ( !INCLUDE_LINE.matcher( line ).matches() ) {
                body.append( line.stripTrailing() ).append( '\n' );
            } else if ( present.add( line.replaceAll( "\\s", "" ) ) ) {
                missing.add( line.strip() );
            }
        }
        final String definitions = body.toString().strip();
        // Start from the header of the caret's region and climb over the lines above that belong
        // to the declaration. The climb stops just below a blank line, a # line, or a line ending
        // in ;, } or {.
        int target = folds.regionAt( caret().line() ).orElse( -1 );
        while ( target > 0 && !endsDeclaration( buffer.line( target - 1 ).strip() ) ) target--;
        int lastInclude = -1;
        // Only includes above the target count, so includesAt is never past definitionsAt and the
        // two regions stay in offset order.
        for ( int line = 0; line < ( target < 0 ? buffer.lineCount() : target ); line++ ) {
            if ( INCLUDE_LINE.matcher( buffer.line( line ) ).matches() ) lastInclude = line;
        }
        // The new includes go just after the last include, at the end of the text when that
        // include is the last line, or at 0 when there is none.
        final int includesAt = lastInclude < 0 ? 0 : lastInclude + 1 < buffer.lineCount()
                ? buffer.lineStart( lastInclude + 1 ) : text.length();
        String includes = missing.toString();
        // If the last include ends the text without a newline, the new lines need one before them.
        if ( !includes.isEmpty() && includesAt > 0 && text.charAt( includesAt - 1 ) != '\n' ) includes = "\n" + includes;
        // Includes placed at the very top are kept apart from a non-blank first line by a blank
        // line.
        if ( !includes.isEmpty() && lastInclude < 0 && !buffer.line( 0 ).isBlank() ) includes = includes + "\n";
        final int definitionsAt = target < 0 ? includesAt : buffer.lineStart( target );
        // When both regions share one offset, the includes region is applied after the definitions
        // and lands before them, so the includes count as preceding text.
        final String before = text.substring( 0, definitionsAt ) + ( definitionsAt == includesAt ? includes : "" );
        // Leads with just enough newlines to leave one blank line before the definitions.
        final String lead = before.isEmpty() || before.endsWith( "\n\n" ) ? ""
                : before.endsWith( "\n" ) ? "\n" : "\n\n";
        // A blank line follows the definitions when non-blank text comes right after them.
        final boolean textFollows = definitionsAt < text.length()
                && !buffer.line( buffer.positionAt( definitionsAt ).line() ).isBlank();
        final String inserted = definitions.isEmpty() ? "" : lead + definitions + ( textFollows ? "\n\n" : "\n" );
        if ( text.length() + includes.length() + inserted.length() > MAX_LENGTH ) {
            return Optional.of( TextImport.Refused.tooLarge() );
        }
        final List< EditHistory.Region > regions = new ArrayList<> ();
        if ( !includes.isEmpty() ) regions.add( new EditHistory.Region( includesAt, "", includes ) );
        if ( !inserted.isEmpty() ) regions.add( new EditHistory.Region( definitionsAt, "", inserted ) );
        if ( regions.isEmpty() ) return Optional.empty();
        completion = Optional.empty();
        stops.clear();
        collapseCarets();
        final EditHistory.Edit edit = new EditHistory.Edit( regions );
        applyEdit( edit );
        history.record( edit );
        // This is where the definitions start after the edit, since the includes region lies at or
        // before definitionsAt.
        final int start = definitionsAt + includes.length() + lead.length();
        final Matcher name = DEFINED_NAME.matcher( definitions );
        // The caret goes to the last function name the definitions define. In "static int add(int
        // a)" that name is "add"; a line with "=" or ";" before the paren defines nothing. With no
        // name found, the caret goes to the start of the definitions.
        int at = -1;
        while ( name.find() ) at = name.start( 1 );
        moveTo( at >= 0 ? start + at : start, false );
        return Optional.empty();
    }

    private static boolean endsDeclaration ( final String line ) {
        return line.isEmpty() || line.startsWith( "#" ) || line.endsWith( ";" ) || line.endsWith( "}" ) || line.endsWith( "{" );
    }

    private Optional< TextImport.Refused > expandIfRoom ( final String snippet, final String indent ) {
        final List< int[] > expanded = new ArrayList<> ();
        final String text = expandSnippet( snippet, indent, expanded );
        // Measured on the expanded text, which tabs and indented newlines can make longer than the
        // snippet.
        if ( buffer.length() - Math.abs( caret - anchor ) + text.length() > MAX_LENGTH ) {
            return Optional.of( TextImport.Refused.tooLarge() );
        }
        completion = Optional.empty();
        insertExpanded( text, expanded );
        return Optional.empty();
    }

    private void expandAtSelection ( final String snippet, final String indent ) {
        final List< int[] > expanded = new ArrayList<> ();
        insertExpanded( expandSnippet( snippet, indent, expanded ), expanded );
    }

    /** Replace the selection with expanded template text and park the caret on its first stop. */
    private void insertExpanded ( final String text, final List< int[] > expanded ) {
        // Taken before the replace, which moves the caret. The expanded stop offsets are relative
        // to the start of the replaced selection.
        final int base = Math.min( anchor, caret );
        replaceSelection( text );
        // The new stops go in only after the insert, so applyText does not shift them by the very
        // text they are measured in.
        stops.clear();
        for ( final int[] relative : expanded ) {
            stops.add( new int[] { base + relative[ 0 ], base + relative[ 1 ] } );
        }
        stop = -1;
        stepStop( 1 );
        // A template opening a call shows the signature the moment it lands, without waiting for
        // the argument's comma.
        signatureWanted = true;
    }

    private static String indentOf ( final String line ) {
        return line.substring( 0, line.length() - line.stripLeading().length() );
    }

    /** Tab-stop syntax: {@code $N} or {@code ${N:default}}; {@code $0} is where the caret ends up. */
    private static final Pattern TAB_STOP = Pattern.compile( "\\$\\{(\\d+):([^}]*)}|\\$(\\d+)" );

    /**
     * Expand one snippet for insertion at {@code indent}: tab stops become offset ranges added to
     * {@code stops} (in number order, {@code $0} last when present) and every newline in the
     * expansion carries that indent.
     */
    static String expandSnippet ( final String snippet, final String indent, final List< int[] > stops ) {
        final StringBuilder out = new StringBuilder();
        final TreeMap< Integer, int[] > byNumber = new TreeMap<> ();
        final Matcher matcher = TAB_STOP.matcher( snippet );
        int from = 0;
        while ( matcher.find() ) {
            appendLiteral( out, snippet.substring( from, matcher.start() ), indent );
            final String placeholder = matcher.group( 2 );
            final int number = Integer.parseInt( placeholder != null ? matcher.group( 1 ) : matcher.group( 3 ) );
            final int start = out.length();
            if ( placeholder != null ) out.append( placeholder );
            // The first occurrence is the stop: `${1:char* fmt}` followed by a bare `$1` must not
            // turn into two stops.
            byNumber.putIfAbsent( number, new int[] { start, out.length() } );
            from = matcher.end();
        }
        appendLiteral( out, snippet.substring( from ), indent );
        // Stops go out in number order, with $0 moved last. Example: "f(${1:x}, $2)$0" expands to
        // "f(x, )" with stops [2,3] and [5,5], then [6,6] for $0.
        byNumber.forEach( ( key, stop ) -> { if ( key != 0 ) stops.add( stop ); } );
        if ( byNumber.containsKey( 0 ) ) stops.add( byNumber.get( 0 ) );
        return out.toString();
    }

    /** Literal snippet text: tabs as {@link #TAB}, newlines carrying the snippet's indent. */
    private static void appendLiteral ( final StringBuilder out, final String text, final String indent ) {
        out.append( text.replace( "\t", TAB ).replace( "\n", "\n" + indent ) );
    }

    /** Jump to the next ({@code delta}=1) or previous stop; past the last one the snippet ends. */
    private void stepStop ( final int delta ) {
        // Stepping back from the first stop stays on it. A snippet with no stops ends on this
        // first step, which leaves the caret after the inserted text.
        stop = Math.max( 0, stop + delta );
        if ( stop >= stops.size() ) {
            stops.clear();
            return;
        }
        anchor = stops.get( stop )[ 0 ];
        caret = stops.get( stop )[ 1 ];
        revision++;
        history.breakGroup();
    }

    /**
     * Keep the stops honest across an edit inside the snippet, so Tab lands on the edited text
     * rather than on offsets the edit moved. An edit partly overlapping a placeholder, or one
     * reaching outside the snippet's range, ends the snippet - a wrong jump is worse than none.
     */
    private void shiftStops ( final EditHistory.Region edit ) {
        final int from = edit.offset();
        final int to = from + edit.removed().length();
        final int delta = edit.inserted().length() - edit.removed().length();
        final int first = stops.stream().mapToInt( range -> range[ 0 ] ).min().orElseThrow();
        final int last = stops.stream().mapToInt( range -> range[ 1 ] ).max().orElseThrow();
        // A stop is a [start, end] offset pair, and the snippet spans from the lowest start to the
        // highest end.
        if ( from < first || to > last ) {
            stops.clear();
            return;
        }
        for ( final int[] s : stops ) {
            // An edit inside a placeholder, or touching either of its ends, grows or shrinks it;
            // typing at an empty stop makes the typed text that stop. Stops wholly before the edit
            // keep their offsets.
            if ( s[ 0 ] <= from && to <= s[ 1 ] ) s[ 1 ] += delta;
            else if ( s[ 0 ] >= to ) {
                s[ 0 ] += delta;
                s[ 1 ] += delta;
            } else if ( s[ 1 ] > from ) {
                stops.clear();
                return;
            }
        }
    }

    /** Whether every visible {@linkplain FoldingModel#isFoldable foldable} line is already folded. */
    private boolean allFolded () {
        // Only visible lines count, so regions inside a folded one do not stop Fold All from
        // reading as all folded.
        for ( final int line : folds.visibleLines( buffer.lineCount() ) ) {
            if ( folds.isFoldable( line ) && !folds.isFolded( line ) ) return false;
        }
        return true;
    }

    /** Recompute the candidates for the caret; close the popup when there are none - typing past a word must shut it. */
    private void refreshCompletion ( final boolean explicit ) {
        final TextPosition at = caret();
        final CompletionList list = completions.complete( buffer.text(), new Position( at.line(), at.column() ) );
        // An explicit request goes by the whole list, an automatic one by its labels.
        final boolean empty = explicit ? list.isEmpty() : list.labels().isEmpty();
        // Each refresh highlights the first candidate again.
        completion = empty ? Optional.empty() : Optional.of( new Completion( list, 0 ) );
    }

    private static TextPosition toText ( final Position position ) {
        return new TextPosition( position.line(), position.character() );
    }

    /** Up/down keep a column across short lines instead of sticking where the walk began. */
    private void moveVertically ( final int delta, final boolean shift ) {
        final TextPosition at = caret();
        // Taken only on the first key of an Up/Down run. apply keeps it set between those keys and
        // clears it after any other command, so a long line below a short one is still aimed at
        // the original column.
        if ( preferredColumn < 0 ) preferredColumn = at.column();
        final int line = folds.step( at.line(), delta, buffer.lineCount() );
        moveTo( buffer.offsetOf( new TextPosition( line, preferredColumn ) ), shift );
    }

    private void moveTo ( final int offset, final boolean extend ) {
        caret = Numbers.clamp( offset, 0, buffer.length() );
        if ( !extend ) anchor = caret;
        collapseCarets();
        revision++;
        revealCaret();
        // Ends the undo group, as every move does, so the next edit undoes separately from the
        // last one.
        history.breakGroup();
    }

    /**
     * The inclusive line range the selection touches: a selection ending at the start of a line does
     * not include that line (IDE behaviour).
     */
    private int[] touchedLines () {
        final int start = Math.min( caret, anchor );
        final int end = Math.max( caret, anchor );
        final int first = buffer.positionAt( start ).line();
        int last = buffer.positionAt( end ).line();
        if ( last > first && buffer.lineStart( last ) == end ) last--;
        return new int[] { first, last };
    }

    /**
     * Rewrite the touched lines as {@code transform} dictates, keeping the selection spanning the
     * same lines afterwards (the block edits' shared shape).
     */
    private void transformLines ( final UnaryOperator< List< String > > transform ) {
        final int[] touched = touchedLines();
        final int blockStart = buffer.lineStart( touched[ 0 ] );
        final int blockEnd = buffer.lineEnd( touched[ 1 ] );
        final List< String > before = new ArrayList<> ();
        for ( int line = touched[ 0 ]; line <= touched[ 1 ]; line++ ) before.add( buffer.line( line ) );
        final List< String > after = transform.apply( before );
        final String replacement = String.join( "\n", after );
        // An unchanged block records no edit, so the document does not turn dirty.
        if ( replacement.equals( buffer.text().substring( blockStart, blockEnd ) ) ) return;
        // Both offsets are mapped before the replace, because mapOffset reads positions in the old
        // text. The transform must return exactly one string per input line, since mapOffset
        // indexes both lists by line.
        final int newCaret = mapOffset( caret, touched[ 0 ], blockStart, blockEnd, before, after );
        final int newAnchor = mapOffset( anchor, touched[ 0 ], blockStart, blockEnd, before, after );
        replaceRange( blockStart, blockEnd, replacement );
        caret = newCaret;
        anchor = newAnchor;
    }

    /**
     * Move a document offset across a line transformation: whole-line shifts follow the column,
     * and positions after the block follow the length change.
     */
    private int mapOffset ( final int offset, final int firstLine, final int blockStart, final int blockEnd,
            final List< String > before, final List< String > after ) {
        // An offset exactly at blockEnd is on the block's last line and takes the column path
        // below.
        if ( offset > blockEnd ) {
            return offset + String.join( "\n", after ).length() - ( blockEnd - blockStart );
        }
        final TextPosition at = buffer.positionAt( offset );
        final int index = at.line() - firstLine;
        int mapped = blockStart;
        for ( int i = 0; i < index; i++ ) mapped += after.get( i ).length() + 1;
        final int delta = after.get( index ).length() - before.get( index ).length();
        // The column moves by the line's change in length, clamped to the new line. Indenting
        // "foo" with the caret at column 1 puts it at column 3; unindenting "  foo" from column 1
        // clamps it to 0.
        return mapped + Numbers.clamp( at.column() + delta, 0, after.get( index ).length() );
    }

    /** Replace the whole selection range with {@code text}, caret landing after the insert. */
    void replaceRange ( final int start, final int end, final String text ) {
        anchor = start;
        caret = end;
        replaceSelection( text );
    }

    private void replaceSelection ( final String text ) {
        // Any edit made through here drops the extra carets.
        collapseCarets();
        final int start = Math.min( caret, anchor );
        final int end = Math.max( caret, anchor );
        final String removed = buffer.text().substring( start, end );
        // With nothing to remove or insert, no history is recorded and dirty is left as it was.
        if ( removed.isEmpty() && text.isEmpty() ) return;
        final EditHistory.Edit edit = new EditHistory.Edit( start, removed, text );
        applyEdit( edit );
        history.record( edit );
    }

    private void applyHistory ( final EditHistory.Edit edit ) {
        completion = Optional.empty();
        // The text moves outside the snippet's knowledge: the stops point at stale offsets.
        stops.clear();
        collapseCarets();
        // Not recorded, because the history itself moves on undo and redo.
        applyEdit( edit );
    }

    /** The primary caret and every extra one, ascending: the working set of a multi-caret move. */
    private List< Integer > allCarets () {
        final List< Integer > all = new ArrayList<> ( extraCarets );
        all.add( caret );
        Collections.sort( all );
        return all;
    }

    /** Drop all secondary carets: every ordinary command works on a single one. */
    private void collapseCarets () {
        if ( !extraCarets.isEmpty() ) {
            extraCarets.clear();
            revision++;
        }
    }

    /**
     * Add a caret at the kept column on the visible line above the topmost caret ({@code delta}
     * -1) or below the bottommost ({@code +1}), unless a caret is already there.
     */
    private void addCaret ( final int delta ) {
        // Multi-caret editing carries no selection and no snippet.
        anchor = caret;
        stops.clear();
        // apply returns before clearing this, so repeated adds all aim at the primary's first
        // column.
        if ( preferredColumn < 0 ) preferredColumn = caret().column();
        final List< Integer > all = allCarets();
        final int line = buffer.positionAt( all.get( delta < 0 ? 0 : all.size() - 1 ) ).line();
        final int target = folds.step( line, delta, buffer.lineCount() );
        // When the step does not leave the line, there is nowhere to add a caret.
        if ( target == line ) return;
        final int offset = buffer.offsetOf( new TextPosition( target, preferredColumn ) );
        if ( offset != caret && !extraCarets.contains( offset ) ) {
            extraCarets.add( offset );
            Collections.sort( extraCarets );
        }
        revision++;
    }

    /** Motion, backspace and delete on every caret, collapsing duplicates - the carets move as a set. */
    private void applyToCarets ( final KeyCommand command ) {
        if ( command == KeyCommand.BACKSPACE ) {
            editAtCarets( 1, 0, "" );
        } else if ( command == KeyCommand.DELETE ) {
            editAtCarets( 0, 1, "" );
        } else {
            final List< Integer > all = allCarets();
            final List< Integer > moved = new ArrayList<> ();
            for ( final int offset : all ) {
                final int line = buffer.positionAt( offset ).line();
                final int next = switch ( command ) {
                    case LEFT -> Math.max( 0, offset - 1 );
                    case RIGHT -> Math.min( buffer.length(), offset + 1 );
                    case HOME -> buffer.lineStart( line );
                    default -> buffer.lineEnd( line );
                };
                moved.add( next );
            }
            // moved runs parallel to all, so the primary's new offset sits at the index the
            // primary had. Carets on one line pressing Home meet at its start and merge in
            // setCarets.
            setCarets( moved.get( all.indexOf( caret ) ), moved );
            // A motion ends the current undo group.
            history.breakGroup();
        }
    }

    /**
     * Remove {@code before} characters before and {@code after} characters after every caret and
     * insert {@code text} there, as one undo record.
     */
    private void editAtCarets ( final int before, final int after, final String text ) {
        final List< Integer > all = allCarets();
        final String old = buffer.text();
        final List< EditHistory.Region > regions = new ArrayList<> ();
        final List< Integer > moved = new ArrayList<> ();
        int shift = 0;
        for ( final int at : all ) {
            // Backspace at offset 0, or Delete at the end, is skipped for that caret only; the
            // other carets still edit.
            final boolean edge = at - before < 0 || at + after > old.length();
            // A caret too close to the buffer edge removes nothing, and an edit that neither
            // removes nor inserts records no region.
            final int start = edge ? at : at - before;
            final int removed = edge ? 0 : before + after;
            if ( removed > 0 || !text.isEmpty() ) {
                regions.add( new EditHistory.Region( start, old.substring( start, start + removed ), text ) );
            }
            // Offsets are against the old text, and shift is the net change made by carets further
            // left. Example: Backspace at carets 5 and 10 removes offsets 4 and 9 and leaves the
            // carets at 4 and 8.
            moved.add( start + shift + text.length() );
            shift += text.length() - removed;
        }
        if ( regions.isEmpty() ) return;
        final EditHistory.Edit edit = new EditHistory.Edit( regions );
        // This index is taken before applyEdit, which moves caret to the end of the lowest region.
        final int primary = all.indexOf( caret );
        applyEdit( edit );
        history.record( edit );
        // Carets that end on one offset merge here. Backspace at carets 5 and 6 leaves both at 4.
        setCarets( moved.get( primary ), moved );
    }

    /** Install the primary caret plus {@code carets} as secondaries (sorted; duplicates dropped). */
    private void setCarets ( final int primary, final List< Integer > carets ) {
        caret = primary;
        anchor = caret;
        extraCarets.clear();
        for ( final int offset : carets ) {
            // The primary is never also an extra, and carets that coincide become one.
            if ( offset != caret && !extraCarets.contains( offset ) ) extraCarets.add( offset );
        }
        Collections.sort( extraCarets );
        for ( final int offset : extraCarets ) {
            reveal( buffer.positionAt( offset ).line() );
        }
        revision++;
        revealCaret();
    }

    /** Apply an edit's regions bottom-up (so earlier offsets stay valid), shifting fold lines. */
    private void applyEdit ( final EditHistory.Edit edit ) {
        final List< EditHistory.Region > regions = edit.regions();
        // Regions are in ascending offset order and measured against the text before the edit.
        // Applying the last one first means no earlier offset has moved yet. Each applyText also
        // moves the caret, so after the loop it sits after the lowest region's insert; callers
        // that want it elsewhere set it afterwards.
        for ( int i = regions.size() - 1; i >= 0; i-- ) {
            final EditHistory.Region region = regions.get( i );
            final int line = buffer.positionAt( region.offset() ).line();
            applyText( region );
            final int removed = lineBreaks( region.removed() );
            final int inserted = lineBreaks( region.inserted() );
            // Fold lines move only when the region changes the number of lines; line is where the
            // change starts.
            if ( removed != inserted ) folds.shift( line, removed, inserted );
        }
        // Bumped once per edit, however many regions the edit has.
        editCount++;
        revealCaret();
    }

    private void applyText ( final EditHistory.Region region ) {
        // Taking an edit can only _shrink_ what is known unchanged (undo puts text back too).
        unchangedPrefix = Math.min( unchangedPrefix, region.offset() );
        // This line reads the buffer length before the replace below, so it must stay ahead of it.
        // Example: in a 100-character text, replacing 3 characters at offset 40 leaves a prefix of
        // 40 and a suffix of 100 - 40 - 3 = 57.
        unchangedSuffix = Math.min( unchangedSuffix, buffer.length() - region.offset() - region.removed().length() );
        buffer.replace( region.offset(), region.removed().length(), region.inserted() );
        caret = region.offset() + region.inserted().length();
        anchor = caret;
        dirty = true;
        spans = null;
        revision++;
        if ( !stops.isEmpty() ) shiftStops( region );
    }

    /** Newlines in {@code text}: what a region change does to line numbers below it. */
    private static int lineBreaks ( final String text ) {
        return (int) text.chars().filter( c -> c == '\n' ).count();
    }
}
