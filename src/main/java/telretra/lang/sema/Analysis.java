package telretra.lang.sema;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.ast.Expression;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Keyword;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.EnumType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.TagDeclaration;

/**
 * The analysis state for one translation unit: the model tables being assembled plus the scope
 * and function context threaded through the walk. The sub-analyzers share this one state object.
 */
final class Analysis {

    /** The diagnostic sink to report into. */
    final DiagnosticSink sink;

    /** The data layout in force. */
    final DataLayout layout;

    /** The tables being assembled. */
    final ModelTables tables;

    // sub-analyzers, created in the constructor
    /** Resolves written types. */
    final TypeResolver types;

    /** Analyses and converts expressions. */
    final ExpressionAnalyzer expressions;

    /** Folds constant expressions. */
    final ConstantFolder constants;

    /** Checks initialiser lists. */
    final InitializerAnalyzer initializers;

    /** Analyses statements. */
    final StatementAnalyzer statements;

    /** Analyses declarations and function definitions. */
    final DeclarationAnalyzer declarations;

    /**
     * Starts at the file scope. pushScope, popScope and enterScope move it.
     */
    private Scope scope;
    /**
     * Null outside function bodies.
     */
    private @Nullable FunctionContext function;
    /**
     * One counter shared by every symbol kind, so indices are unique across variables, functions,
     * typedefs, enum constants and labels, in creation order from 0.
     */
    private int nextSymbolIndex;
    /**
     * Tag ids come from a separate counter starting at 0, independent of symbol indices.
     */
    private int nextTagId;

    /** The context of the function body currently being analysed. */
    static final class FunctionContext {

        /** The function itself. */
        final FunctionSymbol function;

        /** The function scope labels live in. */
        final Scope labelScope;

        /** The top-level block scope of the body. */
        final Scope bodyScope;

        /** The enclosing switch statements. */
        final Deque<SwitchContext> switches = new ArrayDeque<>();

        /** The enclosing loop depth. */
        int loopDepth;

        /**
         * Creates the context.
         *
         * @param function the function
         * @param labelScope the label scope
         * @param bodyScope the top-level body scope
         */
        FunctionContext(FunctionSymbol function, Scope labelScope, Scope bodyScope) {
            this.function = function;
            this.labelScope = labelScope;
            this.bodyScope = bodyScope;
        }

        /**
         * Returns the function's return type.
         *
         * @return the return type
         */
        CType returnType() {
            return function.type().returnType();
        }
    }

    /** A switch under analysis. */
    static final class SwitchContext {

        /** The controlling type. */
        final CType controllingType;

        /** The cases seen so far. */
        final List<SwitchTable.Case> cases = new ArrayList<>();

        /** The case values seen so far (duplicate detection). */
        final Set<BigInteger> caseValues = new HashSet<>();

        /** The default label, if seen. */
        @Nullable DefaultLabel defaultLabel;

        /**
         * Creates the context.
         *
         * @param controllingType the controlling type
         */
        SwitchContext(CType controllingType) {
            this.controllingType = controllingType;
        }
    }

    /**
     * Creates the analysis context over the assembled model tables.
     *
     * @param sink the diagnostic sink
     * @param tables the model tables being assembled
     */
    Analysis(DiagnosticSink sink, ModelTables tables) {
        this.sink = sink;
        // layout and scope are set before the sub-analyzers are created, so they can read them
        // during construction.
        this.layout = tables.layout;
        this.tables = tables;
        this.scope = tables.fileScope;
        // Each sub-analyzer gets this object while it is still under construction. Fields assigned
        // on later lines, e.g. declarations, are still null inside earlier constructors.
        this.types = new TypeResolver(this);
        this.constants = new ConstantFolder(this);
        this.expressions = new ExpressionAnalyzer(this);
        this.initializers = new InitializerAnalyzer(this);
        this.statements = new StatementAnalyzer(this);
        this.declarations = new DeclarationAnalyzer(this);
    }

    // ---- diagnostics ----

    /**
     * Reports a diagnostic.
     *
     * @param code the code
     * @param span the primary span
     * @param namesAndValues the message arguments, alternating name and value
     */
    void report(DiagnosticCode code, Span span, Object... namesAndValues) {
        sink.report(code, span, namesAndValues);
    }

    /**
     * Reports a diagnostic with a note pointing at the previous declaration.
     *
     * @param code the code
     * @param span the primary span
     * @param previous the previous declaration's location
     * @param namesAndValues the message arguments, alternating name and value
     */
    void reportWithPrevious(
            DiagnosticCode code, Span span, Span previous, Object... namesAndValues) {
        Diagnostic diagnostic = Diagnostic.of(code, span, namesAndValues);
        // The note reuses only the "name" argument. Map.of rejects null values, so a diagnostic
        // without one gets an empty note map.
        Object name = diagnostic.arguments().get("name");
        Map<String, Object> noteArguments = name == null ? Map.of() : Map.of("name", name);
        sink.report(
                diagnostic.withNote(
                        new DiagnosticNote("previous_declaration", previous, noteArguments)));
    }

    /**
     * Reports a diagnostic with an explanatory note.
     *
     * @param code the code
     * @param span the primary span
     * @param note the note
     * @param namesAndValues the message arguments, alternating name and value
     */
    void reportWithNote(
            DiagnosticCode code, Span span, DiagnosticNote note, Object... namesAndValues) {
        sink.report(Diagnostic.of(code, span, namesAndValues).withNote(note));
    }

    /**
     * Reports a diagnostic with an optional "did you mean" suggestion: when {@code similar} is
     * present, the arguments gain a {@code similar} value and a note points at the similar
     * declaration.
     */
    void reportWithSimilar(
            DiagnosticCode code,
            Span span,
            String noteName,
            @Nullable String similar,
            Span similarSpan,
            List<Object> namesAndValues) {
        // Work on a copy, so the caller's list is neither changed nor required to be mutable.
        List<Object> arguments = new ArrayList<>(namesAndValues);
        Diagnostic diagnostic;
        // Without a suggestion no note is attached, and noteName and similarSpan go unused.
        if (similar == null) {
            diagnostic = Diagnostic.of(code, span, arguments.toArray());
        } else {
            // Appended as a name then a value, keeping the alternating pairs intact.
            arguments.add("similar");
            arguments.add(similar);
            diagnostic =
                    Diagnostic.of(code, span, arguments.toArray())
                            .withNote(
                                    new DiagnosticNote(
                                            noteName,
                                            similarSpan,
                                            Map.of("similar", similar)));
        }
        sink.report(diagnostic);
    }

    /**
     * Reports use of an understood-but-unsupported construct.
     *
     * @param span the span
     * @param construct the construct
     */
    void unsupported(Span span, Phrase construct) {
        sink.report(DiagnosticCode.UNSUPPORTED_CONSTRUCT, span, "construct", construct);
    }

    /**
     * Reports use of an understood-but-unsupported keyword.
     *
     * @param span the span
     * @param construct the keyword
     */
    void unsupported(Span span, Keyword construct) {
        // The keyword is reported by its spelling.
        sink.report(DiagnosticCode.UNSUPPORTED_CONSTRUCT, span, "construct", construct.spelling());
    }

    // ---- scopes ----

    /**
     * Returns the current scope.
     *
     * @return the scope
     */
    Scope scope() {
        return scope;
    }

    /**
     * Reports whether analysis is at file scope.
     *
     * @return true if file scope
     */
    boolean atFileScope() {
        return scope.kind() == Scope.Kind.FILE;
    }

    /**
     * Pushes a child scope of the given kind, optionally associated with an AST node.
     *
     * @param kind the scope kind
     * @param opener the node that opens the scope (for lookup by node), or null
     * @return the new scope
     */
    Scope pushScope(Scope.Kind kind, @Nullable AstNode opener) {
        // The new scope's parent is the current scope.
        scope = new Scope(kind, scope);
        // Only scopes opened by a node are recorded for lookup by that node.
        if (opener != null) {
            tables.scopes.put(opener, scope);
        }
        return scope;
    }

    /**
     * Makes an existing scope current.
     *
     * @param existing the scope
     */
    void enterScope(Scope existing) {
        // No parent check is made. A later popScope goes to this scope's parent, not back to the
        // scope current before the call.
        scope = existing;
    }

    /**
     * Pops back out to the parent scope.
     *
     * @throws IllegalStateException when already at file scope
     */
    void popScope() {
        // The file scope is the root, the only scope without a parent.
        Scope parent = scope.parent().orElse(null);
        if (parent == null) {
            throw new IllegalStateException("Cannot leave the file scope");
        }
        scope = parent;
    }

    // ---- function context ----

    /**
     * Returns the function being analysed, if any.
     *
     * @return the context or null
     */
    @Nullable FunctionContext function() {
        return function;
    }

    /**
     * Returns the function being analysed.
     *
     * @return the context
     * @throws IllegalStateException when not inside a function
     */
    FunctionContext requireFunction() {
        if (function == null) {
            throw new IllegalStateException("Not inside a function");
        }
        return function;
    }

    /**
     * Enters a function body.
     *
     * @param context the context
     */
    void enterFunction(FunctionContext context) {
        // There is no nesting: this replaces any current context.
        this.function = context;
    }

    /** Leaves the current function body. */
    void leaveFunction() {
        // Resets to null, not to an enclosing function.
        this.function = null;
    }

    // ---- symbols ----

    /**
     * Creates a variable symbol and registers it.
     *
     * @param name the name (may be empty)
     * @param type the type
     * @param storage the storage duration
     * @param linkage the linkage
     * @param definedAt the location
     * @param isParameter whether it is a function parameter
     * @param isConstexpr whether declared {@code constexpr}
     * @param isDefinition whether this declaration is a definition
     * @param attributes the attributes
     * @return the symbol
     */
    VariableSymbol newVariable(
            String name,
            CType type,
            StorageDuration storage,
            Linkage linkage,
            Span definedAt,
            boolean isParameter,
            boolean isConstexpr,
            boolean isDefinition,
            Set<StandardAttribute> attributes) {
        // The index is taken before the increment, so the first symbol gets 0.
        VariableSymbol symbol =
                new VariableSymbol(
                        nextSymbolIndex++,
                        name,
                        type,
                        storage,
                        linkage,
                        definedAt,
                        isParameter,
                        isConstexpr,
                        isDefinition,
                        attributes);
        tables.symbols.add(symbol);
        // Static-storage variables also go into globals. Automatic ones appear only in symbols.
        if (symbol.hasStaticStorage()) {
            tables.globals.add(symbol);
        }
        return symbol;
    }

    /**
     * Creates a function symbol and registers it.
     *
     * @param name the name
     * @param type the type
     * @param linkage the linkage
     * @param definedAt the location
     * @param isInline whether declared {@code inline}
     * @param isNoreturn whether declared {@code _Noreturn}
     * @param attributes the attributes
     * @return the symbol
     */
    FunctionSymbol newFunction(
            String name,
            FunctionType type,
            Linkage linkage,
            Span definedAt,
            boolean isInline,
            boolean isNoreturn,
            Set<StandardAttribute> attributes) {
        FunctionSymbol symbol =
                new FunctionSymbol(
                        nextSymbolIndex++,
                        name,
                        type,
                        linkage,
                        definedAt,
                        isInline,
                        isNoreturn,
                        attributes);
        tables.symbols.add(symbol);
        // Every function symbol created is also listed in functionDeclarations.
        tables.functionDeclarations.add(symbol);
        return symbol;
    }

    /**
     * Creates a typedef symbol and registers it.
     *
     * @param name the name
     * @param type the aliased type
     * @param definedAt the location
     * @return the symbol
     */
    TypedefSymbol newTypedef(String name, CType type, Span definedAt) {
        TypedefSymbol symbol = new TypedefSymbol(nextSymbolIndex++, name, type, definedAt);
        tables.symbols.add(symbol);
        return symbol;
    }

    /**
     * Creates an enumeration-constant symbol and registers it.
     *
     * @param name the name
     * @param value the numeric value
     * @param type the enumerated type
     * @param definedAt the location
     * @return the symbol
     */
    EnumConstantSymbol newEnumConstant(
            String name, long value, EnumType type, Span definedAt) {
        EnumConstantSymbol symbol =
                new EnumConstantSymbol(nextSymbolIndex++, name, value, type, definedAt);
        tables.symbols.add(symbol);
        return symbol;
    }

    /**
     * Creates a label symbol and registers it.
     *
     * @param name the name
     * @param definedAt the location
     * @param isDefined whether this is the defining occurrence
     * @return the symbol
     */
    LabelSymbol newLabel(String name, Span definedAt, boolean isDefined) {
        LabelSymbol symbol = new LabelSymbol(nextSymbolIndex++, name, definedAt, isDefined);
        tables.symbols.add(symbol);
        return symbol;
    }

    /**
     * Creates a tag declaration record.
     *
     * @param kind the kind
     * @param name the name (may be null)
     * @param definedAt the location
     * @return the record
     */
    TagDeclaration newTag(TagDeclaration.Kind kind, @Nullable String name, Span definedAt) {
        // Tag ids are post-incremented like symbol indices, but on their own sequence.
        TagDeclaration tag = new TagDeclaration(nextTagId++, kind, name, definedAt);
        tables.tags.add(tag);
        return tag;
    }

    // ---- expression table ----

    /**
     * Records an expression's semantic state.
     *
     * @param expression the expression
     * @param info the state
     * @return the state (for chaining)
     */
    ExpressionInfo record(Expression expression, ExpressionInfo info) {
        tables.expressions.put(expression, info);
        return info;
    }

    /**
     * Returns a recorded expression's semantic state.
     *
     * @param expression the expression
     * @return the state
     * @throws IllegalStateException when the expression was not analysed yet
     */
    ExpressionInfo infoOf(Expression expression) {
        // infoOf fails for any expression not passed to record first, so an operand must be
        // analysed before it is queried.
        ExpressionInfo info = tables.expressions.get(expression);
        if (info == null) {
            throw new IllegalStateException("Expression not yet analysed: " + expression);
        }
        return info;
    }

    /**
     * Records an implicit-conversion annotation.
     *
     * @param expression the converted operand
     * @param type the conversion target
     */
    void recordConverted(Expression expression, CType type) {
        tables.convertedTypes.put(expression, type);
    }

    /**
     * Returns the spelling of a type for messages.
     *
     * @param type the type
     * @return the spelling
     */
    static String spell(CType type) {
        return type.spelling();
    }
}
