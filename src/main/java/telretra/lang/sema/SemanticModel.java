package telretra.lang.sema;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.Expression;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.TypeSpecifier;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.TagDeclaration;

/**
 * The result of semantic analysis.
 *
 * <p>A semantic model keeps the original {@linkplain TranslationUnit Abstract Syntax Tree} and
 * stores all derived information as <i>side tables</i> indexed by AST node identity rather than
 * rewriting the tree. It carries the type of every expression, the resolution of every identifier
 * use, every declaration's {@linkplain Symbol symbol}, string-literal constants, switch dispatch
 * tables, goto-label symbols and initialization results. All exposed collections are immutable.
 *
 * <p>The side tables are keyed by <i>reference identity</i>: a semantic model annotates one
 * {@code TranslationUnit} together with any trees built from the same node instances. The accessors
 * that query by node type, such as {@link #typeOf(TypeName)}, therefore throw when handed a node
 * the model has no entry for.
 *
 * @see ExpressionInfo
 * @see Symbol
 */
public final class SemanticModel {
  /**
   * The model keeps the node and scope instances it was given, so queries must pass the very nodes
   * from this tree.
   */
  private final TranslationUnit translationUnit;
  private final DataLayout layout;
  /**
   * Keyed by reference, so two structurally equal expressions at different positions keep separate
   * entries.
   */
  private final IdentityHashMap<Expression, ExpressionInfo> expressions;
  /**
   * Sparse: an expression is present only where analysis recorded a conversion; absence means the
   * analysed type stands.
   */
  private final IdentityHashMap<Expression, CType> convertedTypes;
  private final IdentityHashMap<IdentifierExpression, Symbol> uses;
  private final IdentityHashMap<AstNode, Symbol> declarations;
  private final IdentityHashMap<AstNode, TagDeclaration> tagsByNode;
  private final IdentityHashMap<TypeName, CType> typeNames;
  private final IdentityHashMap<StringLiteral, Integer> stringIndices;
  /**
   * Each value in stringIndices is a position in this list, so every recorded index must stay
   * below its size.
   */
  private final List<telretra.lang.lex.StringLiteral> stringConstants;
  private final IdentityHashMap<SwitchStatement, SwitchTable> switchTables;
  private final IdentityHashMap<AstNode, LabelSymbol> labels;
  private final IdentityHashMap<AstNode, Initialization> initializations;
  /**
   * Keyed by symbol identity, beside the node-keyed initializations table.
   */
  private final IdentityHashMap<VariableSymbol, Initialization> initializationsBySymbol;
  private final IdentityHashMap<AstNode, Scope> scopes;
  private final IdentityHashMap<MemberExpression, MemberPath> members;
  private final IdentityHashMap<GenericSelection, Expression> genericChoices;
  private final Scope fileScope;
  private final List<Symbol> symbols;
  private final List<VariableSymbol> globals;
  private final List<FunctionSymbol> functions;
  private final List<FunctionSymbol> functionDeclarations;
  private final List<TagDeclaration> tags;
  /**
   * Null when the unit has no main function; mainFunction() turns that into an empty Optional.
   */
  private final @Nullable FunctionSymbol mainFunction;

  /**
   * The maps and lists are copied, but the copies are shallow: symbols and other entries are the
   * same instances, so mutable symbol state stays shared. List.copyOf throws NullPointerException
   * on a null list or element.
   */
  SemanticModel(ModelTables tables) {
    translationUnit = tables.translationUnit;
    layout = tables.layout;
    expressions = copy(tables.expressions);
    convertedTypes = copy(tables.convertedTypes);
    uses = copy(tables.uses);
    declarations = copy(tables.declarations);
    tagsByNode = copy(tables.tagsByNode);
    typeNames = copy(tables.typeNames);
    stringIndices = copy(tables.stringIndices);
    stringConstants = List.copyOf(tables.stringConstants);
    switchTables = copy(tables.switchTables);
    labels = copy(tables.labels);
    initializations = copy(tables.initializations);
    initializationsBySymbol = copy(tables.initializationsBySymbol);
    scopes = copy(tables.scopes);
    members = copy(tables.members);
    genericChoices = copy(tables.genericChoices);
    fileScope = tables.fileScope;
    symbols = List.copyOf(tables.symbols);
    globals = List.copyOf(tables.globals);
    functions = List.copyOf(tables.functions);
    functionDeclarations = List.copyOf(tables.functionDeclarations);
    tags = List.copyOf(tables.tags);
    mainFunction = tables.mainFunction;
  }

  /** Copies a side table so later changes to the builder's table do not reach the model. */
  private static <K, V> IdentityHashMap<K, V> copy(IdentityHashMap<K, V> source) {
    // Must stay an IdentityHashMap; a HashMap copy would switch lookups to equals and merge
    // equal-looking nodes.
    return new IdentityHashMap<>(source);
  }

  /** Returns the analysed translation unit. */
  public TranslationUnit translationUnit() {
    return translationUnit;
  }

  /** Returns the data layout the model was analysed against. */
  public DataLayout layout() {
    return layout;
  }

  /**
   * Returns the type of an expression.
   *
   * @param expression an expression of the model's translation unit
   * @return its type as determined by semantic analysis
   * @throws IllegalArgumentException if the expression was not analysed
   */
  public CType typeOf(Expression expression) {
    return info(expression).type();
  }

  /**
   * Returns the value category of an expression.
   *
   * @param expression an expression of the model's translation unit
   * @return {@code LVALUE}, {@code RVALUE}, or {@code FUNCTION_DESIGNATOR}
   * @throws IllegalArgumentException if the expression was not analysed
   */
  public ValueCategory valueCategory(Expression expression) {
    return info(expression).category();
  }

  /**
   * Tells whether an expression denotes a bit-field member.
   *
   * @param expression an expression of the model's translation unit
   * @return whether its value is part of a bit field
   * @throws IllegalArgumentException if the expression was not analysed
   */
  public boolean isBitField(Expression expression) {
    return info(expression).isBitField();
  }

  /**
   * Returns the value of an expression folded to a compile-time constant.
   *
   * @param expression an expression of the model's translation unit
   * @return the folded constant, or {@code Optional.empty()} if the expression is not constant
   * @throws IllegalArgumentException if the expression was not analysed
   */
  public Optional<ConstantValue> constantValue(Expression expression) {
    // A recorded entry without a constant means the expression is not constant, which is reported
    // as empty rather than thrown.
    return Optional.ofNullable(info(expression).constant());
  }

  /**
   * Returns the type an expression is converted to at its position.
   *
   * <p>When no conversion is recorded for the expression, its converted type equals its analysed
   * type.
   *
   * @param expression an expression of the model's translation unit
   * @return its converted type
   * @throws IllegalArgumentException if no conversion is recorded and the expression was not
   *     analysed
   */
  public CType convertedType(Expression expression) {
    // The conversion table is read first, so a conversion answers even for an expression that has
    // no entry in the expression table.
    var converted = convertedTypes.get(expression);
    // Without a conversion, this falls back to typeOf, which throws for an unanalysed expression.
    return converted != null ? converted : typeOf(expression);
  }

  /**
   * Returns the symbol an identifier expression resolves to.
   *
   * @param use an identifier expression of the model's translation unit
   * @return its resolved symbol, or {@code Optional.empty()} if none is recorded
   */
  public Optional<Symbol> symbolOf(IdentifierExpression use) {
    // Unlike the other node lookups, an unrecorded use yields empty instead of throwing.
    return Optional.ofNullable(uses.get(use));
  }

  /**
   * Returns the member a member-access expression selects.
   *
   * @param access a member-access expression of the model's translation unit
   * @return the path of the selected members
   * @throws IllegalArgumentException if the access was not analysed
   */
  public MemberPath memberOf(MemberExpression access) {
    var path = members.get(access);
    if (path == null) {
      throw new IllegalArgumentException("No member recorded for " + access);
    }
    return path;
  }

  /**
   * Returns the association a generic selection chooses.
   *
   * @param selection a generic selection of the model's translation unit
   * @return the associated expression whose type is compatible with the controlling type, or its
   *     {@code default} expression
   * @throws IllegalArgumentException if the selection was not analysed
   */
  public Expression genericChoiceOf(GenericSelection selection) {
    var chosen = genericChoices.get(selection);
    if (chosen == null) {
      throw new IllegalArgumentException("No association recorded for " + selection);
    }
    return chosen;
  }

  /**
   * Returns the symbol declared by a declaration node.
   *
   * <p>Accepts an {@code IdentifierExpression} as well, which is answered as by
   * {@linkplain #symbolOf(IdentifierExpression) its resolution}.
   *
   * @param declaration a declaration node, or an identifier expression, of the model's
   *     translation unit
   * @return its symbol, or {@code Optional.empty()} if none is recorded
   */
  public Optional<Symbol> symbolOf(AstNode declaration) {
    // Identifier uses live in the uses table, not among declarations; without this branch they
    // would always come back empty.
    if (declaration instanceof IdentifierExpression use) {
      return symbolOf(use);
    }
    return Optional.ofNullable(declarations.get(declaration));
  }

  /**
   * Returns the tag declared or referenced by a struct, union or enumeration specifier.
   *
   * @param specifier a struct, union or enumeration specifier of the model's translation unit
   * @return its tag declaration
   * @throws IllegalArgumentException if the specifier was not analysed
   */
  public TagDeclaration tagOf(TypeSpecifier specifier) {
    var tag = tagsByNode.get(specifier);
    if (tag == null) {
      throw new IllegalArgumentException("No tag recorded for " + specifier);
    }
    return tag;
  }

  /**
   * Returns the type named by a type name.
   *
   * @param typeName a type name of the model's translation unit
   * @return its resolved type
   * @throws IllegalArgumentException if the type name was not analysed
   */
  public CType typeOf(TypeName typeName) {
    var type = typeNames.get(typeName);
    if (type == null) {
      throw new IllegalArgumentException("No type recorded for " + typeName);
    }
    return type;
  }

  /** Returns the file scope. */
  public Scope fileScope() {
    return fileScope;
  }

  /**
   * Returns the scope opened by a node.
   *
   * @param statement a node of the model's translation unit
   * @return the scope inside it, or {@code Optional.empty()} if analysis recorded none
   */
  public Optional<Scope> scopeOf(AstNode statement) {
    return Optional.ofNullable(scopes.get(statement));
  }

  /** Returns every symbol declared in the translation unit. */
  public List<Symbol> symbols() {
    return symbols;
  }

  /** Returns the file-scope (global) variable symbols. */
  public List<VariableSymbol> globals() {
    return globals;
  }

  /** Returns the function definitions. */
  public List<FunctionSymbol> functions() {
    return functions;
  }

  /** Returns the function declarations. */
  public List<FunctionSymbol> functionDeclarations() {
    return functionDeclarations;
  }

  /** Returns the tag declarations (structs, unions and enumerations). */
  public List<TagDeclaration> tags() {
    return tags;
  }

  /** Returns the {@code main} function, or {@code Optional.empty()} if there is none. */
  public Optional<FunctionSymbol> mainFunction() {
    return Optional.ofNullable(mainFunction);
  }

  /** Returns the string constant recorded for a string-literal node. */
  public telretra.lang.lex.StringLiteral stringLiteralOf(StringLiteral literal) {
    // The index lookup throws IllegalArgumentException for an unrecorded literal before the list
    // is touched.
    return stringConstants.get(stringConstantIndexOf(literal));
  }

  /**
   * Returns the index of a string-literal node's constant in {@link #stringConstants()}.
   *
   * @param literal a string-literal node of the model's translation unit
   * @return the zero-based constant index
   * @throws IllegalArgumentException if the literal was not analysed
   */
  public int stringConstantIndexOf(StringLiteral literal) {
    var index = stringIndices.get(literal);
    // Checked before returning, since unboxing a missing Integer would throw NullPointerException
    // instead.
    if (index == null) {
      throw new IllegalArgumentException("No string literal recorded for " + literal);
    }
    return index;
  }

  /** Returns the string constants. */
  public List<telretra.lang.lex.StringLiteral> stringConstants() {
    return stringConstants;
  }

  /**
   * Returns the dispatch table of a switch statement.
   *
   * @param statement a switch statement of the model's translation unit
   * @return its case labels and its default label
   * @throws IllegalArgumentException if the statement was not analysed
   */
  public SwitchTable switchTableOf(SwitchStatement statement) {
    var table = switchTables.get(statement);
    if (table == null) {
      throw new IllegalArgumentException("No switch table recorded for " + statement);
    }
    return table;
  }

  /**
   * Returns the label a {@code goto} statement jumps to.
   *
   * @param statement a goto statement of the model's translation unit
   * @return its label symbol
   * @throws IllegalArgumentException if the statement was not analysed
   */
  public LabelSymbol labelOf(GotoStatement statement) {
    // Goto statements and identifier labels share one table, each node keyed to its label symbol.
    return label(statement);
  }

  /**
   * Returns the symbol a label declares.
   *
   * @param label an identifier label of the model's translation unit
   * @return its label symbol
   * @throws IllegalArgumentException if the label was not analysed
   */
  public LabelSymbol labelOf(IdentifierLabel label) {
    return label(label);
  }

  /**
   * Returns the initialization recorded for a node.
   *
   * @param node a node of the model's translation unit
   * @return the recorded initialization, or {@code Optional.empty()} if it has none
   */
  public Optional<Initialization> initializationOf(AstNode node) {
    return Optional.ofNullable(initializations.get(node));
  }

  /**
   * Returns the initialization of a variable.
   *
   * @param variable a variable symbol of the model
   * @return the recorded initialization, or {@code Optional.empty()} if it has none
   */
  public Optional<Initialization> initializationOf(VariableSymbol variable) {
    return Optional.ofNullable(initializationsBySymbol.get(variable));
  }

  /** Returns a textual form of the model. */
  public String dump() {
    return SemanticDump.print(this);
  }

  /**
   * Shared lookup for the per-expression accessors; an expression missing from the table is always
   * reported as IllegalArgumentException.
   */
  private ExpressionInfo info(Expression expression) {
    var info = expressions.get(expression);
    if (info == null) {
      throw new IllegalArgumentException("Expression not analysed: " + expression);
    }
    return info;
  }

  private LabelSymbol label(AstNode key) {
    var symbol = labels.get(key);
    if (symbol == null) {
      throw new IllegalArgumentException("No label recorded for " + key);
    }
    return symbol;
  }
}
