/*
 * Holds the result tables of one analysis run for one translation unit and data layout. Node-keyed
 * tables use IdentityHashMap, so two structurally equal nodes at different places keep separate
 * entries. Beside them sit a parentless file scope, ordered lists of symbols, globals, functions
 * and tags, and a deduplicated string-constant pool that intern fills.
 */
package telretra.lang.sema;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.Expression;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.ast.TypeName;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.TagDeclaration;

/** The tables a {@link SemanticModel} carries, filled while the analyzer runs. */
final class ModelTables {
    final TranslationUnit translationUnit;
    final DataLayout layout;
    final IdentityHashMap<Expression, ExpressionInfo> expressions = new IdentityHashMap<>();
    final IdentityHashMap<Expression, CType> convertedTypes = new IdentityHashMap<>();
    final IdentityHashMap<IdentifierExpression, Symbol> uses = new IdentityHashMap<>();
    final IdentityHashMap<AstNode, Symbol> declarations = new IdentityHashMap<>();
    final IdentityHashMap<AstNode, TagDeclaration> tagsByNode = new IdentityHashMap<>();
    final IdentityHashMap<TypeName, CType> typeNames = new IdentityHashMap<>();
    final IdentityHashMap<StringLiteral, Integer> stringIndices = new IdentityHashMap<>();
    /**
     * Pool of lexer-level string literals in first-seen order; a literal's position here is the
     * index that intern returns.
     */
    final List<telretra.lang.lex.StringLiteral> stringConstants = new ArrayList<>();
    final IdentityHashMap<SwitchStatement, SwitchTable> switchTables = new IdentityHashMap<>();
    final IdentityHashMap<AstNode, LabelSymbol> labels = new IdentityHashMap<>();
    final IdentityHashMap<AstNode, Initialization> initializations = new IdentityHashMap<>();
    final IdentityHashMap<VariableSymbol, Initialization> initializationsBySymbol =
            new IdentityHashMap<>();
    final IdentityHashMap<AstNode, Scope> scopes = new IdentityHashMap<>();
    final IdentityHashMap<MemberExpression, MemberPath> members = new IdentityHashMap<>();
    final IdentityHashMap<GenericSelection, Expression> genericChoices = new IdentityHashMap<>();
    /**
     * Root scope built with no parent, so the lookups in Scope stop their walk at it.
     */
    final Scope fileScope = new Scope(Scope.Kind.FILE, null);
    final List<Symbol> symbols = new ArrayList<>();
    final List<VariableSymbol> globals = new ArrayList<>();
    final List<FunctionSymbol> functions = new ArrayList<>();
    final List<FunctionSymbol> functionDeclarations = new ArrayList<>();
    final List<TagDeclaration> tags = new ArrayList<>();
    /**
     * Stays null until something assigns it.
     */
    @Nullable FunctionSymbol mainFunction;

    ModelTables(TranslationUnit translationUnit, DataLayout layout) {
        this.translationUnit = translationUnit;
        this.layout = layout;
    }

    /**
     * Returns the literal's position in the pool, appending it only when no equal entry exists;
     * indexOf compares with equals and scans linearly. Interning a, b, then an equal a yields 0,
     * 1, 0.
     */
    int intern(telretra.lang.lex.StringLiteral literal) {
        int index = stringConstants.indexOf(literal);
        if (index < 0) {
            index = stringConstants.size();
            stringConstants.add(literal);
        }
        return index;
    }
}
