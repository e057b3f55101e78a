/*
 * Performs semantic analysis of declarations. It walks each external declaration, resolves its
 * specifiers through the type resolver, and sends each declarator to typedef, function or object
 * handling, which creates or merges symbols in the current scope and records them in the shared
 * analysis tables. A function definition pushes a label scope and a body block scope, declares the
 * parameters in the block scope, and then hands the body to the statement analyzer before popping
 * both scopes. State kept across calls is the register set, the tentative list that is completed
 * after the whole unit, and the inForClause flag, which is set only while a for-clause declaration
 * is being analyzed.
 */
package telretra.lang.sema;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.ast.AttributeDeclaration;
import telretra.lang.ast.Declaration;
import telretra.lang.ast.DeclarationSpecifier;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.ExpressionInitializer;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.Initializer;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.StaticAssertDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.EncodingPrefix;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerType;
import telretra.lang.types.PointerType;
import telretra.lang.types.Qualifiers;

/**
 * Holds no symbol tables of its own; all symbols, scopes and diagnostics go through the shared
 * Analysis, so block-scope calls depend on whatever scope the statement analyzer has pushed at
 * that moment.
 */
final class DeclarationAnalyzer {
    /**
     * Name of a hidden int local that declareVariadicBuiltins puts in the body scope of every
     * variadic function definition.
     */
    static final String VA_COUNT = "__telretra_va_count";
    /**
     * Name of the hidden companion local, typed as a pointer to long long, declared alongside the
     * count in variadic function bodies.
     */
    static final String VA_BASE = "__telretra_va_base";
    /**
     * Iteration order used by declareVariadicBuiltins; each name here gets exactly one local per
     * variadic definition.
     */
    private static final List<String> VARIADIC_BUILTINS = List.of(VA_COUNT, VA_BASE);

    /**
     * Shared context providing the scopes, tables, type resolver, expression, initializer and
     * statement analyzers, and diagnostic reporting.
     */
    private final Analysis analysis;
    /** Variables declared with {@code register}. */
    private final Set<VariableSymbol> registers = Collections.newSetFromMap(new IdentityHashMap<>());
    /** File-scope tentative definitions awaiting end-of-TU completion. */
    private final List<VariableSymbol> tentative = new ArrayList<>();
    /** True while analyzing a {@code for} statement's declaration, whose storage-class rules differ from a plain block's. */
    private boolean inForClause;

    DeclarationAnalyzer(Analysis analysis) {
        this.analysis = analysis;
    }

    /** The keyword that makes one declaration specifier list invalid at the current scope. */
    private static String storageSpelling(TypeResolver.Specifiers spec) {
        // Callers reach this only when a storage class, thread_local or constexpr is present, so
        // when storage is null and thread_local is unset, constexpr is the remaining cause; a
        // storage class wins over both, so static with constexpr spells "static".
        StorageClass storage = spec.storageClass();
        if (storage != null) {
            return storage.keyword().spelling();
        }
        return spec.isThreadLocal() ? "thread_local" : "constexpr";
    }

    /**
     * Identity lookup: only symbols newly created by object() with the register keyword are in the
     * set, so a later redeclaration merged into that symbol does not change the answer.
     */
    boolean isRegister(VariableSymbol variable) {
        return registers.contains(variable);
    }

    /**
     * Top-level definitions and declarations are processed strictly in source order, so each one
     * sees only what precedes it.
     */
    void analyzeUnit(TranslationUnit unit) {
        for (var declaration : unit.declarations()) {
            switch (declaration) {
                case FunctionDefinition definition -> functionDefinition(definition);
                case Declaration other -> declaration(other);
            }
        }
        // Runs after every declaration, because a later file-scope redeclaration merges a
        // composite type into the same symbol and may complete it; a static function's definition
        // may likewise appear after its first use.
        completeTentativeDefinitions();
        reportUndefinedStaticFunctions();
    }

    private void reportUndefinedStaticFunctions() {
        // A function is reported only when it has internal linkage, was used, and no definition
        // was seen anywhere in the unit.
        for (FunctionSymbol function : analysis.tables.functionDeclarations) {
            if (function.linkage() == Linkage.INTERNAL && function.isUsed() && !function.isDefined()) {
                analysis.report(DiagnosticCode.UNDEFINED_STATIC_FUNCTION, function.span(),
                    "name", function.name());
            }
        }
    }

    private void completeTentativeDefinitions() {
        // A symbol whose type was completed by a later redeclaration is skipped here.
        for (VariableSymbol symbol : tentative) {
            CType type = symbol.type();
            if (type.isComplete()) {
                continue;
            }
            // A file-scope array that never received a length becomes a one-element array, so int
            // a[]; with no later size ends up as int[1]; variable-length arrays and other
            // incomplete types, such as a struct that is never defined, are reported instead.
            if (type instanceof ArrayType array && !array.isVariableLength()) {
                symbol.setType(analysis.types.boundedArray(array.element(), BigInteger.ONE, symbol.span()));
                continue;
            }
            analysis.report(DiagnosticCode.INCOMPLETE_TYPE, symbol.span(), "type",
                Analysis.spell(type));
        }
    }

    /**
     * Block declarations take the same path as file-scope ones; which rules apply is decided later
     * by analysis.atFileScope().
     */
    void analyzeBlockDeclaration(Declaration declaration) {
        declaration(declaration);
    }

    /**
     * In a for clause only auto and register are accepted, so for (static int i = 0;;) reports
     * "static (for)", and thread_local with no storage class reports "thread_local (for)".
     */
    void analyzeForDeclaration(Declaration declaration) {
        // Specifiers are resolved here and passed straight to declarators, which bypasses
        // simpleDeclaration's standalone-tag shortcut.
        if (declaration instanceof SimpleDeclaration simple) {
            TypeResolver.Specifiers spec = analysis.types.resolve(simple.specifiers(), simple.attributes());
            StorageClass storage = spec.storageClass();
            if (spec.isThreadLocal() || (storage != null && storage != StorageClass.AUTO
                && storage != StorageClass.REGISTER)) {
                analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION, simple.specifiers().span(),
                    "specifiers", (storage == null ? "thread_local" : storage.keyword().spelling()) + " (for)");
            }
            // The flag stops object() from reporting thread_local a second time, since this method
            // has already reported it; finally clears it even if analysis throws, so later block
            // declarations are checked normally.
            inForClause = true;
            try {
                declarators(simple, spec);
            } finally {
                inForClause = false;
            }
            return;
        }
        // Static assertions and attribute declarations in a for clause go through the ordinary
        // dispatch.
        declaration(declaration);
    }

    private void declaration(Declaration declaration) {
        switch (declaration) {
            case StaticAssertDeclaration assertion -> analyzeStaticAssert(assertion);
            // Attribute declarations declare nothing and produce no symbols here.
            case AttributeDeclaration ignored -> { }
            case SimpleDeclaration simple -> simpleDeclaration(simple);
        }
    }

    /**
     * A condition that does not fold gives a null value, so it never triggers the assertion
     * diagnostic here; only a folded zero does.
     */
    void analyzeStaticAssert(StaticAssertDeclaration assertion) {
        IntegerValue value = analysis.expressions.integerConstant(assertion.condition());
        String message = "";
        var literal = assertion.message();
        if (literal != null) {
            // The literal is analyzed and its converted type recorded before messageText runs,
            // because messageText reads the string tables that this analysis fills.
            analysis.expressions.analyze(literal);
            analysis.recordConverted(literal, analysis.infoOf(literal).type());
            message = messageText(literal);
        }
        // hasMessage lets the diagnostic tell a missing message apart from an empty one, since
        // both give message as "".
        if (value != null && value.isZero()) {
            analysis.report(DiagnosticCode.STATIC_ASSERTION_FAILED, assertion.span(),
                "message", message, "hasMessage", literal != null);
        }
    }

    /**
     * Finds the literal's decoded constant through stringIndices and returns "" when the literal
     * has no entry; the final element of the byte or code-unit array is always left out of the
     * text.
     */
    private String messageText(StringLiteral literal) {
        Integer index = analysis.tables.stringIndices.get(literal);
        if (index == null) {
            return "";
        }
        var decoded = analysis.tables.stringConstants.get(index);
        // Byte-encoded literals are decoded as UTF-8 from every byte except the last.
        if (decoded.prefix().isByteEncoded()) {
            byte[] bytes = decoded.bytes();
            return new String(bytes, 0, bytes.length - 1, StandardCharsets.UTF_8);
        }
        int[] units = decoded.codeUnits();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < units.length - 1; i++) {
            // UTF-16 units are appended as raw chars, so a surrogate pair becomes one code point
            // again in the resulting String.
            if (decoded.prefix() == EncodingPrefix.UTF16) {
                text.append((char) units[i]);
            } else {
                // Any other unit outside 0 to 0x10FFFF is replaced by '?', so the units {0x41,
                // 0x110000, 0} yield "A?".
                text.appendCodePoint(units[i] >= 0 && units[i] <= 0x10FFFF ? units[i] : '?');
            }
        }
        return text.toString();
    }

    /**
     * struct S; or enum E; with a tag, no body and no declarators is a forward tag declaration and
     * skips the ordinary specifier resolution.
     */
    private void simpleDeclaration(SimpleDeclaration declaration) {
        if (declaration.declarators().isEmpty() && isStandaloneTag(declaration)) {
            standaloneTag(declaration);
            return;
        }
        TypeResolver.Specifiers specifiers = analysis.types.resolve(declaration.specifiers(), declaration.attributes());
        declarators(declaration, specifiers);
    }

    /**
     * Requires exactly one specifier, so const struct S; has two and is not treated as standalone,
     * and struct S { int x; }; is a definition and also is not.
     */
    private static boolean isStandaloneTag(SimpleDeclaration declaration) {
        List<DeclarationSpecifier> specs = declaration.specifiers().specifiers();
        if (specs.size() != 1) {
            return false;
        }
        return switch (RuntimeCompat.getFirst(specs)) {
            case StructOrUnionSpecifier s -> !s.definition() && s.tag() != null;
            case EnumSpecifier e -> !e.definition() && e.tag() != null;
            default -> false;
        };
    }

    /**
     * Reached only after isStandaloneTag returned true, so the first specifier is always a struct,
     * union or enum specifier.
     */
    private void standaloneTag(SimpleDeclaration declaration) {
        switch (RuntimeCompat.getFirst(declaration.specifiers().specifiers())) {
            case StructOrUnionSpecifier specifier -> analysis.types.resolveStructOrUnion(specifier, true);
            case EnumSpecifier specifier -> analysis.types.resolveEnum(specifier, true);
            default -> { }
        }
    }

    /**
     * Storage is checked once per declaration, and then every init-declarator is analyzed even
     * after an error.
     */
    private void declarators(SimpleDeclaration declaration, TypeResolver.Specifiers specifiers) {
        boolean fileScope = analysis.atFileScope();
        checkStorageClass(specifiers, fileScope, declaration.declarators().isEmpty());
        var declarators = declaration.declarators();
        boolean inference = !specifiers.hasTypeSpecifier() && specifiers.storageClass() == StorageClass.AUTO;
        // Type inference allows one declarator, so auto a = 1, b = 2; is reported at b with count
        // 2, and both declarators are still declared.
        if (inference && declarators.size() > 1) {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, declarators.get(1).span(), "context",
                "auto", "expected", Phrase.SINGLE_DECLARATOR, "actual", Phrase.DECLARATOR_COUNT,
                "count", declarators.size());
        }
        for (var initDeclarator : declarators) {
            initDeclarator(initDeclarator, specifiers, fileScope);
        }
    }

    /**
     * Checks only the file-scope auto and register cases; block-scope storage rules are enforced
     * in functionDeclaration and object.
     */
    private void checkStorageClass(TypeResolver.Specifiers specifiers, boolean fileScope, boolean standalone) {
        StorageClass storage = specifiers.storageClass();
        if (standalone) {
            return;
        }
        if (storage == null) {
            return;
        }
        boolean inference = storage == StorageClass.AUTO && !specifiers.hasTypeSpecifier();
        // At file scope auto x = 1; is inference and is allowed, while auto int x; or register int
        // x; reports "(file scope)".
        if (fileScope && !inference) {
            if (storage == StorageClass.AUTO || storage == StorageClass.REGISTER) {
                analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION,
                    specifiers.span(), "specifiers", storage.keyword().spelling() + " (file scope)");
            }
        }
    }

    /**
     * Builds the declared type from the specifier type, or from an inferred type when auto stands
     * without a type specifier, and then sends the result to typedef, function or object handling
     * in that order.
     */
    private void initDeclarator(InitDeclarator initDeclarator, TypeResolver.Specifiers specifiers, boolean fileScope) {
        Declarator declarator = initDeclarator.declarator();
        CType base = specifiers.type();
        if (!specifiers.hasTypeSpecifier() && specifiers.storageClass() == StorageClass.AUTO) {
            base = inferredType(initDeclarator, specifiers);
        }
        TypeResolver.Declared declared = analysis.types.declare(declarator, base, null);
        Identifier name = declared.name();
        if (name == null) {
            // An abstract declarator: nothing to declare.
            return;
        }
        // Attributes from the specifiers and from the declarator are merged into one set, so one
        // given in both places counts once.
        Set<StandardAttribute> attributes = EnumSet.noneOf(StandardAttribute.class);
        attributes.addAll(specifiers.attributes());
        attributes.addAll(declared.attributes());
        CType type = declared.type();

        // The typedef check comes before the function check, so typedef int F(void); declares a
        // type name and not a function.
        if (specifiers.isTypedef()) {
            analysis.types.reportFunctionSpecifiers(specifiers, "typedef");
            typedef(initDeclarator, name, type);
            return;
        }
        if (type instanceof FunctionType function) {
            functionDeclaration(initDeclarator, name, function, specifiers, attributes, fileScope);
            return;
        }
        analysis.types.reportFunctionSpecifiers(specifiers, "object");
        object(initDeclarator, name, type, specifiers, attributes, fileScope);
    }

    /**
     * Type inference needs an expression initializer; without one, such as auto x; or a braced
     * initializer, it reports a missing type specifier and falls back to int.
     */
    private CType inferredType(InitDeclarator initDeclarator, TypeResolver.Specifiers specifiers) {
        Initializer initializer = initDeclarator.initializer();
        Identifier name = TypeResolver.nameOf(initDeclarator.declarator());
        if (initializer instanceof ExpressionInitializer expression) {
            boolean plainIdentifier = initDeclarator.declarator() instanceof IdentifierDeclarator
                || initDeclarator.declarator() instanceof ParenthesizedDeclarator;
            // A pointer or array declarator with auto is reported, but the type is still inferred
            // from the initializer.
            if (!plainIdentifier) {
                analysis.report(DiagnosticCode.TYPE_MISMATCH, initDeclarator.declarator().span(),
                    "context", "auto", "expected", Phrase.PLAIN_IDENTIFIER, "actual", Phrase.DECLARATOR);
            }
            CType type = analysis.expressions.convertValue(expression.expression());
            // The initializer's value-converted type takes the qualifiers written with auto, so
            // const auto x = 1; gets a const-qualified type.
            return type.qualified(specifiers.type().qualifiers());
        }
        analysis.report(DiagnosticCode.MISSING_TYPE_SPECIFIER, initDeclarator.span(), "name", name.name());
        return IntegerType.INT.qualified(specifiers.type().qualifiers());
    }

    /**
     * Only the current scope is searched, so a typedef in an inner block may shadow an outer name
     * without conflict.
     */
    private void typedef(InitDeclarator initDeclarator, Identifier name, CType type) {
        if (initDeclarator.initializer() != null) {
            analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION, initDeclarator.span(),
                "specifiers", "typedef with initializer");
            // The initializer is still analyzed so that its own errors are reported.
            skipInitializer(initDeclarator.initializer());
        }
        Symbol previous = analysis.scope().lookupLocal(name.name()).orElse(null);
        // Repeating a compatible typedef in the same scope reuses the existing symbol instead of
        // declaring a new one.
        if (previous instanceof TypedefSymbol existing && existing.type().isCompatibleWith(type)) {
            record(initDeclarator, existing);
            return;
        }
        if (previous != null) {
            analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(),
                previous.span(), "name", name.name());
        }
        // After a conflict a new typedef symbol is still declared under the name.
        TypedefSymbol symbol = analysis.newTypedef(name.name(), type, name.span());
        analysis.scope().declare(name.name(), symbol);
        record(initDeclarator, symbol);
    }

    /**
     * Analyzes a misplaced initializer against int with no constant requirement, only so its
     * expressions are checked and diagnosed; the result is discarded.
     */
    private void skipInitializer(@Nullable Initializer initializer) {
        if (initializer != null) {
            analysis.initializers.analyze(IntegerType.INT, initializer, false, false, initializer.span());
        }
    }

    /**
     * Both maps are keyed on syntax: the init-declarator maps to its symbol, and the declarator is
     * recorded through the type resolver.
     */
    private void record(InitDeclarator initDeclarator, Symbol symbol) {
        analysis.tables.declarations.put(initDeclarator, symbol);
        analysis.types.recordDeclarator(initDeclarator.declarator(), symbol);
    }

    /**
     * Rejected here are an initializer on a function, thread_local, constexpr, auto, register, and
     * static at block scope; the function is still declared afterwards so later uses resolve.
     */
    private void functionDeclaration(InitDeclarator initDeclarator, Identifier name, FunctionType type,
                                     TypeResolver.Specifiers specifiers, Set<StandardAttribute> attributes,
                                     boolean fileScope) {
        Initializer functionInitializer = initDeclarator.initializer();
        if (functionInitializer != null) {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, functionInitializer.span(),
                "context", Phrase.INITIALIZER, "expected", Phrase.OBJECT, "actual", Phrase.FUNCTION_NAMED,
                "name", name.name());
            skipInitializer(initDeclarator.initializer());
        }
        StorageClass storage = specifiers.storageClass();
        if (specifiers.isThreadLocal() || specifiers.isConstexpr()
            || storage == StorageClass.AUTO || storage == StorageClass.REGISTER
            || (!fileScope && storage == StorageClass.STATIC)) {
            analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION, specifiers.span(),
                "specifiers", storageSpelling(specifiers) + " (function)");
        }
        FunctionSymbol symbol = declareFunction(name, type, specifiers, attributes, fileScope, false, name.span());
        record(initDeclarator, symbol);
    }

    /**
     * At file scope only names already in the file scope are considered, while a block-scope
     * declaration searches every enclosing scope, so it can join an outer function of the same
     * name.
     */
    private FunctionSymbol declareFunction(Identifier name, FunctionType type, TypeResolver.Specifiers specifiers,
                                           Set<StandardAttribute> attributes, boolean fileScope, boolean isDefinition,
                                           Span span) {
        boolean isStatic = specifiers.storageClass() == StorageClass.STATIC;
        boolean noreturn = specifiers.isNoreturn() || attributes.contains(StandardAttribute.NORETURN);
        Symbol previous = fileScope
            ? analysis.tables.fileScope.lookupLocal(name.name()).orElse(null)
            : analysis.scope().lookup(name.name()).orElse(null);
        if (previous instanceof FunctionSymbol existing) {
            boolean compatible = existing.type().isCompatibleWith(type);
            // static following an external declaration conflicts, while a plain declaration after
            // a static one keeps the existing internal linkage without complaint.
            boolean linkageConflict = isStatic && existing.linkage() == Linkage.EXTERNAL;
            boolean redefinition = isDefinition && existing.isDefined();
            // When several problems hold, the reason is picked in the order redefinition, then
            // linkage, then incompatible type.
            if (!compatible || linkageConflict || redefinition) {
                analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, span,
                    existing.span(), "name", name.name(), "reason",
                    redefinition ? "redefinition" : linkageConflict ? "linkage" : "incompatible_type",
                    "expected", Analysis.spell(existing.type()), "actual", Analysis.spell(type));
            } else {
                // Compatible redeclarations merge into a composite type on the one shared symbol.
                existing.setType((FunctionType) Conversions.composite(existing.type(), type));
            }
            // Attributes and the defined flag are applied even after a conflict, so a second body
            // still marks the symbol defined.
            existing.addAttributes(attributes, noreturn);
            if (isDefinition) {
                existing.markDefined();
            }
            // A block-scope redeclaration also binds the shared symbol in the current scope so the
            // name resolves there.
            if (!fileScope) {
                analysis.scope().declare(name.name(), existing);
            }
            return existing;
        }
        // The name is held by something other than a function, such as a variable or typedef; the
        // conflict is reported and a new function symbol is still made.
        if (previous != null) {
            analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, span,
                previous.span(), "name", name.name());
        }
        FunctionSymbol symbol = analysis.newFunction(name.name(), type,
            isStatic ? Linkage.INTERNAL : Linkage.EXTERNAL, span, specifiers.isInline(), noreturn, attributes);
        if (isDefinition) {
            symbol.markDefined();
        }
        (fileScope ? analysis.tables.fileScope : analysis.scope()).declare(name.name(), symbol);
        // A block-scope declaration is also entered at file scope when that name is free there, so
        // a later file-scope declaration or definition merges with the same symbol.
        if (!fileScope && analysis.tables.fileScope.lookupLocal(name.name()).isEmpty()) {
            analysis.tables.fileScope.declare(name.name(), symbol);
        }
        return symbol;
    }

    /**
     * Only no storage class, static or extern is accepted on a definition; thread_local and
     * constexpr are also rejected.
     */
    private void functionDefinition(FunctionDefinition definition) {
        TypeResolver.Specifiers specifiers = analysis.types.resolve(definition.specifiers(), definition.attributes());
        StorageClass storage = specifiers.storageClass();
        if ((storage != null && storage != StorageClass.STATIC && storage != StorageClass.EXTERN)
            || specifiers.isThreadLocal() || specifiers.isConstexpr()) {
            analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION, specifiers.span(),
                "specifiers", storageSpelling(specifiers) + " (function definition)");
        }
        // The function scope holds labels; the parameters are declared in the body block beneath it.
        Scope labelScope = analysis.pushScope(Scope.Kind.FUNCTION, definition);
        // Pushed before declare runs so the parameters land in the body block, alongside the
        // body's own locals.
        Scope blockScope = analysis.pushScope(Scope.Kind.BLOCK, definition.body());
        TypeResolver.Declared declared = analysis.types.declare(definition.declarator(), specifiers.type(), blockScope);
        Identifier name = declared.name();
        FunctionType type;
        // A declarator that does not name a function still yields a symbol with the placeholder
        // type int(void), plus an empty name when none was given, so the body is still analyzed.
        if (name == null || !(declared.type() instanceof FunctionType functionType)) {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, definition.declarator().span(), "context",
                Phrase.FUNCTION_DEFINITION, "expected", Phrase.FUNCTION_DECLARATOR, "actual",
                Analysis.spell(declared.type()));
            type = new FunctionType(IntegerType.INT, List.of(), false);
            // Still produce a symbol so the body is analyzed against something; use a placeholder name.
            name = name == null ? new Identifier(definition.declarator().span(), "") : name;
        } else {
            type = functionType;
        }
        checkDefinitionTypes(type, declared, definition);
        Set<StandardAttribute> attributes = EnumSet.noneOf(StandardAttribute.class);
        attributes.addAll(specifiers.attributes());
        attributes.addAll(declared.attributes());
        // fileScope is passed as true because this method is called only from analyzeUnit, for
        // top-level definitions.
        FunctionSymbol symbol = declareFunction(name, type, specifiers, attributes, true, true, name.span());
        analysis.tables.declarations.put(definition, symbol);
        analysis.types.recordDeclarator(definition.declarator(), symbol);
        // Only definitions are added to the functions list; declarations alone are not.
        analysis.tables.functions.add(symbol);
        if (name.name().equals("main")) {
            checkMain(symbol, name.span());
        }
        // Variadic definitions get the hidden count and base locals before the body is analyzed,
        // so the body can refer to them.
        if (type.isVariadic()) {
            declareVariadicBuiltins(name.span(), blockScope);
        }
        analysis.enterFunction(new Analysis.FunctionContext(symbol, labelScope, blockScope));
        // Labels are scoped to the whole function, so pre-collect them; a goto ahead of its label resolves.
        analysis.statements.collectLabels(definition.body(), labelScope);
        analysis.statements.analyzeBody(definition.body());
        boolean fallsOff = analysis.statements.completesNormally(definition.body().items());
        // A non-void function whose body can reach its closing brace is reported at that brace;
        // main is exempt from this check.
        if (fallsOff && !symbol.type().returnType().isVoid() && !name.name().equals("main")) {
            analysis.report(DiagnosticCode.MISSING_RETURN_VALUE, StatementAnalyzer.closingBrace(definition.body()),
                "name", name.name(), "expected", Analysis.spell(symbol.type().returnType()));
        }
        // Unused-variable checks run while the body scope is still active, before the function
        // context and scopes are left.
        analysis.statements.reportUnused(blockScope);
        analysis.leaveFunction();
        // Pops the body block scope, then the label scope, the reverse of the order they were
        // pushed.
        analysis.popScope();
        analysis.popScope();
    }

    /** Declares the hidden variadic argument count and base pointer as locals of the body. */
    private void declareVariadicBuiltins(Span span, Scope blockScope) {
        for (String builtin : VARIADIC_BUILTINS) {
            // The count is an int, and the base is a pointer to long long.
            CType type = builtin.equals(VA_COUNT) ? IntegerType.INT : PointerType.to(IntegerType.LONG_LONG);
            VariableSymbol symbol = analysis.newVariable(builtin, type, StorageDuration.AUTOMATIC,
                Linkage.NONE, span, true, false, true, Set.of());
            blockScope.declare(builtin, symbol);
        }
    }

    /**
     * A void return type is allowed to be incomplete; any other incomplete return type is
     * reported.
     */
    private void checkDefinitionTypes(FunctionType type, TypeResolver.Declared declared, FunctionDefinition definition) {
        CType returnType = type.returnType();
        if (!returnType.isVoid() && !returnType.isComplete()) {
            analysis.report(DiagnosticCode.INCOMPLETE_TYPE, definition.declarator().span(),
                "type", Analysis.spell(returnType));
        }
        for (VariableSymbol parameter : declared.parameters()) {
            if (!parameter.type().isComplete()) {
                analysis.report(DiagnosticCode.INCOMPLETE_TYPE, parameter.span(), "type",
                    Analysis.spell(parameter.type()));
                // An incomplete parameter, such as a struct S s with S never defined, is reported
                // and retyped to int with its qualifiers kept, so later uses of it see a complete
                // type.
                parameter.setType(IntegerType.INT.qualified(parameter.type().qualifiers()));
            }
        }
    }

    /**
     * Accepts int main() that is not variadic, or int main with exactly an int and a pointer to
     * pointer to char; qualifiers are ignored at every level, so const char **argv also passes.
     */
    private void checkMain(FunctionSymbol symbol, Span span) {
        FunctionType type = symbol.type();
        // Only int is accepted as the return type, so long main() is rejected.
        boolean returnsInt = type.returnType().unqualified().equals(IntegerType.INT);
        boolean parametersValid;
        List<FunctionType.Parameter> parameters = type.parameters();
        if (parameters.isEmpty()) {
            parametersValid = !type.isVariadic();
        } else if (parameters.size() == 2 && !type.isVariadic()) {
            CType argc = parameters.get(0).type().unqualified();
            CType argv = parameters.get(1).type().unqualified();
            parametersValid = argc.equals(IntegerType.INT) && argv instanceof PointerType outer
                && outer.pointee().unqualified() instanceof PointerType inner
                && inner.pointee().unqualified().equals(IntegerType.CHAR);
        } else {
            parametersValid = false;
        }
        // An invalid main is reported and not recorded, so tables.mainFunction stays unset for it.
        if (!returnsInt || !parametersValid) {
            analysis.report(DiagnosticCode.INVALID_MAIN_SIGNATURE, span, "actual", Analysis.spell(type));
            return;
        }
        analysis.tables.mainFunction = symbol;
    }

    /**
     * Decides storage duration and linkage, then creates a new symbol or merges into an earlier
     * one, and finally either analyzes the initializer or handles a missing one.
     */
    private void object(InitDeclarator initDeclarator, Identifier name, CType declaredType,
                        TypeResolver.Specifiers specifiers, Set<StandardAttribute> attributes, boolean fileScope) {
        StorageClass storage = specifiers.storageClass();
        boolean isExtern = storage == StorageClass.EXTERN;
        boolean isStatic = storage == StorageClass.STATIC;
        boolean constexpr = specifiers.isConstexpr();
        Initializer initializer = initDeclarator.initializer();
        // A constexpr object never has mutable type.
        CType type = constexpr ? declaredType.qualified(Qualifiers.CONST) : declaredType;

        // constexpr may not be combined with extern and must have an initializer; the symbol is
        // still declared after either error.
        if (constexpr && (isExtern || initializer == null)) {
            analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION, specifiers.span(),
                "specifiers", isExtern ? "constexpr extern" : "constexpr without initializer");
        }
        // Only at block scope is an extern declaration barred from having an initializer.
        if (isExtern && initializer != null && !fileScope) {
            analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION, initDeclarator.span(),
                "specifiers", "extern with initializer (block scope)");
        }
        // thread_local at block scope needs static or extern storage.
        if (!fileScope && specifiers.isThreadLocal() && !(isStatic || isExtern) && !inForClause) {
            analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION, specifiers.span(),
                "specifiers", "thread_local (block scope)");
        }

        VariableSymbol previous = null;
        // visible searches every enclosing scope for the extern case, while local covers only the
        // current scope and is used for redeclaration and conflict checks.
        Symbol visible = analysis.scope().lookup(name.name()).orElse(null);
        Symbol local = analysis.scope().lookupLocal(name.name()).orElse(null);
        StorageDuration duration;
        Linkage linkage;
        if (fileScope) {
            duration = specifiers.isThreadLocal() ? StorageDuration.THREAD : StorageDuration.STATIC;
            // A file-scope variable of the same name is always merged, and the linkage of its
            // first declaration is kept.
            if (local instanceof VariableSymbol existing) {
                previous = existing;
                linkage = existing.linkage();
                // A non-static declaration cannot follow a static one; constexpr behaves as static.
                boolean nonStaticAfterStatic = !isExtern && !isStatic && !constexpr && linkage == Linkage.INTERNAL;
                boolean staticAfterExternal = (isStatic || constexpr) && linkage == Linkage.EXTERNAL;
                if (nonStaticAfterStatic || staticAfterExternal) {
                    analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(),
                        existing.span(), "name", name.name(), "reason", "linkage");
                }
            } else {
                linkage = (isStatic || constexpr) ? Linkage.INTERNAL : Linkage.EXTERNAL;
            }
        } else if (isExtern) {
            duration = specifiers.isThreadLocal() ? StorageDuration.THREAD : StorageDuration.STATIC;
            if (visible instanceof VariableSymbol existing && existing.linkage() != Linkage.NONE) {
                previous = existing;
                linkage = existing.linkage();
            } else {
                linkage = Linkage.EXTERNAL;
            }
        } else {
            duration = specifiers.isThreadLocal() ? StorageDuration.THREAD
                : isStatic ? StorageDuration.STATIC : StorageDuration.AUTOMATIC;
            linkage = Linkage.NONE;
        }

        // Reached when the current scope already holds the name and no merge took place, such as
        // int x; int x; in one block, or a file-scope variable named like an earlier typedef or
        // function.
        if (local != null && previous == null) {
            analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(),
                local.span(), "name", name.name());
        }
        // An extern declaration without an initializer is not a definition.
        boolean isDefinition = !isExtern || initializer != null;
        VariableSymbol symbol;
        if (previous != null) {
            symbol = redeclare(previous, type, name, initializer != null, isDefinition);
            // At file scope the merged symbol is already bound; a block-scope extern has to be
            // bound in the current block as well.
            if (!fileScope) {
                analysis.scope().declare(name.name(), symbol);
            }
        } else {
            symbol = analysis.newVariable(name.name(), type, duration, linkage, name.span(),
                false, constexpr, isDefinition, attributes);
            analysis.scope().declare(name.name(), symbol);
            // Only newly created symbols are recorded as register variables.
            if (storage == StorageClass.REGISTER) {
                registers.add(symbol);
            }
        }
        record(initDeclarator, symbol);

        // The symbol is recorded before its initializer is analyzed.
        if (initializer != null) {
            // Static storage and constexpr initializers must fold at compile time.
            initialize(initDeclarator, symbol, initializer, duration != StorageDuration.AUTOMATIC || constexpr);
        } else if (!isExtern && !symbol.type().isComplete()) {
            if (fileScope) {
                if (!tentative.contains(symbol)) {
                    tentative.add(symbol);
                }
            } else {
                // An incomplete block-scope object is reported at once and retyped to int with its
                // qualifiers kept.
                analysis.report(DiagnosticCode.INCOMPLETE_TYPE, name.span(), "type", Analysis.spell(symbol.type()));
                symbol.setType(IntegerType.INT.qualified(symbol.type().qualifiers()));
            }
        }
    }

    /**
     * An incompatible redeclaration is reported and leaves the existing symbol unchanged.
     */
    private VariableSymbol redeclare(VariableSymbol existing, CType type, Identifier name,
                                     boolean hasInitializer, boolean isDefinition) {
        if (!existing.type().isCompatibleWith(type)) {
            analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(),
                existing.span(), "name", name.name(), "reason", "incompatible_type",
                "expected", Analysis.spell(existing.type()), "actual", Analysis.spell(type));
            return existing;
        }
        // A second initializer is a redefinition.
        if (hasInitializer && analysis.tables.initializationsBySymbol.containsKey(existing)) {
            analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(),
                existing.span(), "name", name.name(), "reason", "redefinition");
        }
        // Compatible declarations merge into a composite type, so extern int a[]; int a[3]; gives
        // the known length to the shared symbol.
        existing.setType(Conversions.composite(existing.type(), type));
        if (isDefinition) {
            existing.markDefinition();
        }
        return existing;
    }

    /**
     * The initializer is analyzed against the symbol's current type, with requireConstant and the
     * constexpr flag passed through.
     */
    private void initialize(InitDeclarator initDeclarator, VariableSymbol symbol, Initializer initializer,
                            boolean requireConstant) {
        Initialization initialization = analysis.initializers.analyze(symbol.type(), initializer,
            requireConstant, symbol.isConstexpr(), initDeclarator.span());
        // A length-omitted array deduced its length from the initializer; the symbol takes that type.
        if (!symbol.type().isComplete()
            || (symbol.type() instanceof ArrayType a && a.length() == ArrayType.UNKNOWN_LENGTH)) {
            // The symbol takes the type produced by the initializer analysis, keeping its own
            // qualifiers, including the const added for constexpr.
            symbol.setType(initialization.type().qualified(symbol.type().qualifiers()));
        }
        analysis.tables.initializations.put(initDeclarator, initialization);
        // This map is what lets redeclare report a second initializer as a redefinition.
        analysis.tables.initializationsBySymbol.put(symbol, initialization);
        // Only a scalar defined by a single expression write gets a folded constant value.
        if (symbol.isConstexpr() && symbol.type().isScalar() && initialization.writes().size() == 1) {
            // The value is stored only when the single write is an expression value, and
            // e.constant() is stored as given.
            InitialWrite write = RuntimeCompat.getFirst(initialization.writes());
            if (write.value() instanceof InitialValue.ExpressionValue e) {
                symbol.setConstantValue(e.constant());
            }
        }
    }

}
