package telretra.lang.profile;

import static java.lang.Math.min;
import static java.util.Comparator.comparingInt;
import static telretra.compat.RuntimeCompat.getFirst;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AbstractDeclarator;
import telretra.lang.ast.AlignmentSpecifier;
import telretra.lang.ast.AlignofExpression;
import telretra.lang.ast.ArrayAbstractDeclarator;
import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.ArrayDesignator;
import telretra.lang.ast.AssignmentExpression;
import telretra.lang.ast.AssignmentOperator;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.AtomicTypeSpecifier;
import telretra.lang.ast.Attribute;
import telretra.lang.ast.AttributeArgumentClause;
import telretra.lang.ast.AttributeDeclaration;
import telretra.lang.ast.AttributeSpecifier;
import telretra.lang.ast.BinaryExpression;
import telretra.lang.ast.BinaryOperator;
import telretra.lang.ast.BitIntTypeSpecifier;
import telretra.lang.ast.BracedInitializer;
import telretra.lang.ast.BreakStatement;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.CaseLabel;
import telretra.lang.ast.CastExpression;
import telretra.lang.ast.CharacterConstant;
import telretra.lang.ast.CommaExpression;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.CompoundStatement;
import telretra.lang.ast.ConditionalExpression;
import telretra.lang.ast.ContinueStatement;
import telretra.lang.ast.DeclarationSpecifiers;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.ast.Designation;
import telretra.lang.ast.DoStatement;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.EnumTypeSpecifier;
import telretra.lang.ast.Enumerator;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionInitializer;
import telretra.lang.ast.ExpressionStatement;
import telretra.lang.ast.FloatingConstant;
import telretra.lang.ast.ForStatement;
import telretra.lang.ast.FunctionAbstractDeclarator;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.FunctionSpecifier;
import telretra.lang.ast.GenericAssociation;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.IfStatement;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.InitializerListEntry;
import telretra.lang.ast.IntegerConstant;
import telretra.lang.ast.LabeledStatement;
import telretra.lang.ast.MemberDeclarator;
import telretra.lang.ast.MemberDesignator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParameterDeclaration;
import telretra.lang.ast.ParameterTypeList;
import telretra.lang.ast.ParenthesizedAbstractDeclarator;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PointerAbstractDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PredefinedConstant;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.PrimitiveTypeKeyword;
import telretra.lang.ast.PrimitiveTypeSpecifier;
import telretra.lang.ast.ReturnStatement;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.SimpleMemberDeclaration;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.SizeofTypeExpression;
import telretra.lang.ast.SpecifierQualifierList;
import telretra.lang.ast.StaticAssertDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.StructOrUnion;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.SubscriptExpression;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.TypeQualifier;
import telretra.lang.ast.TypedefName;
import telretra.lang.ast.TypeofSpecifier;
import telretra.lang.ast.UnaryExpression;
import telretra.lang.ast.UnaryOperator;
import telretra.lang.ast.WhileStatement;
import telretra.lang.lex.Keyword;
import telretra.lang.source.Span;

/// Detects the language feature usages present in a parsed AST.
///
/// Detection is syntactic by design. A construct counts as used when it appears in source. A
/// declaration implies use and counts, whether it is read, called, initialized, or neither.
/// Declarations do not resolve, so an unused or unreferenced declaration is still a use.
public final class FeatureDetector {
    /// Prevents instantiation. This class serves as a namespace for the feature-detection
    /// functions.
    private FeatureDetector() {
    }

    /// Detects the language feature usages in a parsed translation unit.
    ///
    /// @param unit the parsed translation unit to scan
    /// Returns the language feature usages present in {@code unit}, ordered by source position.
    public static List<FeatureUsage> detect(TranslationUnit unit) {
        // The cast selects the AstNode overload and prevents this method from calling itself.
        return detect((AstNode) unit);
    }

    /// Detects the language feature usages anywhere in a parsed AST.
    ///
    /// The `detect` method walks the parsed AST and collects `LanguageFeature` usages. It
    /// takes an `AstNode` as this is the abstract parent of all C language AST classes.
    ///
    /// @param node the root node of the AST subtree to scan
    /// Returns the feature usages present in {@code node}, ordered by source position with
    /// enclosing constructs ahead of the constructs they contain.
    public static List<FeatureUsage> detect(AstNode node) {
        var walker = new Walker();
        walker.visit(node);
        // List.sort is stable, so usages with identical spans keep their report order. This keeps
        // COMPOUND_ASSIGNMENT ahead of SHIFT_OPERATOR or BITWISE_OPERATOR for one assignment, and
        // ARRAY_1D ahead of VARIABLE_LENGTH_ARRAY for one array.
        walker.usages.sort(SOURCE_ORDER);
        // The returned list is an unmodifiable copy, so later changes to the walker's list cannot
        // reach callers.
        return List.copyOf(walker.usages);
    }

    /// Orders usages by ascending source position, and at a tie outermost span first.
    ///
    /// Usages with identical spans keep the order in which they were reported.
    private static final Comparator<FeatureUsage> SOURCE_ORDER =
            comparingInt((FeatureUsage usage) -> usage.span().sourceId())
                    .thenComparingInt(usage -> usage.span().start())
                    .thenComparing(comparingInt((FeatureUsage usage) -> usage.span().end()).reversed());

    /// Pre-order AST walker that classifies every in-scope node into detected features.
    private static final class Walker {
        private final List<FeatureUsage> usages = new ArrayList<>();
        /**
         * Suppression relies on the walk being pre-order. A parent marks a descendant here before
         * that descendant is classified. Membership is by identity, so only the exact node
         * instance that was marked is skipped, never another node that merely compares equal to
         * it.
         */
        private final Set<AstNode> suppressed = Collections.newSetFromMap(new IdentityHashMap<>());

        void visit(AstNode node) {
            // Classification must run before the children are visited. The compound literal,
            // function declarator, array and parameter-list cases suppress nodes beneath them, and
            // the suppression only takes effect if it lands before the walk reaches those nodes.
            classify(node);
            for (AstNode child : node.children()) {
                visit(child);
            }
        }

        private void report(LanguageFeature feature, Span span) {
            usages.add(new FeatureUsage(feature, span));
        }

        private void classify(AstNode node) {
            switch (node) {
                case IfStatement stmt -> {
                    report(LanguageFeature.IF_STATEMENT,
                            keywordSpan(stmt.span(), stmt.attributes(), Keyword.IF));
                    var elseBranch = stmt.elseBranch();
                    if (elseBranch != null) {
                        report(LanguageFeature.ELSE_CLAUSE,
                                elseSpan(stmt.thenBranch().span(), elseBranch.span()));
                    }
                }
                case SwitchStatement stmt -> report(LanguageFeature.SWITCH_STATEMENT,
                        keywordSpan(stmt.span(), stmt.attributes(), Keyword.SWITCH));
                case CaseLabel label -> report(LanguageFeature.CASE_LABEL,
                        keywordSpan(label.span(), label.attributes(), Keyword.CASE));
                // default is counted under the same feature as case.
                case DefaultLabel label -> report(LanguageFeature.CASE_LABEL,
                        keywordSpan(label.span(), label.attributes(), Keyword.DEFAULT));
                case ForStatement stmt -> report(LanguageFeature.FOR_STATEMENT,
                        keywordSpan(stmt.span(), stmt.attributes(), Keyword.FOR));
                case WhileStatement stmt -> report(LanguageFeature.WHILE_STATEMENT,
                        keywordSpan(stmt.span(), stmt.attributes(), Keyword.WHILE));
                case DoStatement stmt -> report(LanguageFeature.DO_STATEMENT,
                        keywordSpan(stmt.span(), stmt.attributes(), Keyword.DO));
                case BreakStatement stmt -> report(LanguageFeature.BREAK_STATEMENT,
                        keywordSpan(stmt.span(), stmt.attributes(), Keyword.BREAK));
                case ContinueStatement stmt -> report(LanguageFeature.CONTINUE_STATEMENT,
                        keywordSpan(stmt.span(), stmt.attributes(), Keyword.CONTINUE));
                case ReturnStatement stmt -> report(LanguageFeature.RETURN_STATEMENT,
                        keywordSpan(stmt.span(), stmt.attributes(), Keyword.RETURN));
                case GotoStatement stmt -> report(LanguageFeature.GOTO_STATEMENT,
                        keywordSpan(stmt.span(), stmt.attributes(), Keyword.GOTO));
                // A label declaration such as done: is counted as GOTO_STATEMENT, at the label's
                // own span, whether or not any goto targets it.
                case IdentifierLabel label -> report(LanguageFeature.GOTO_STATEMENT, label.span());
                case CompoundStatement _, ExpressionStatement _, LabeledStatement _ -> {
                }

                case FunctionDefinition definition -> report(LanguageFeature.FUNCTION_DEFINITION,
                        definition.declarator().span());
                case SimpleDeclaration declaration -> classifyDeclarators(declaration);
                // A static assertion carries no attribute list, so its span is always trimmed to
                // the keyword when a source position exists.
                case StaticAssertDeclaration declaration -> report(LanguageFeature.STATIC_ASSERT_DECLARATION,
                        keywordSpan(declaration.span(), List.of(), Keyword.STATIC_ASSERT));
                case AttributeDeclaration _ -> {
                }
                case AttributeSpecifier specifier -> report(LanguageFeature.ATTRIBUTE, specifier.span());
                case Attribute _, AttributeArgumentClause _ -> {
                }
                case StorageClassSpecifier specifier -> classifyStorageClass(specifier);
                case FunctionSpecifier specifier -> report(switch (specifier.keyword()) {
                    case INLINE -> LanguageFeature.INLINE_SPECIFIER;
                    case NORETURN -> LanguageFeature.NORETURN_SPECIFIER;
                }, specifier.span());
                case TypeQualifier qualifier -> classifyQualifier(qualifier);
                case AlignmentSpecifier specifier -> report(LanguageFeature.ALIGNAS_SPECIFIER, specifier.span());
                // Primitive specifiers are classified here, at the list level, because long long
                // and long double are only recognisable by looking at every keyword in one
                // specifier list together.
                case DeclarationSpecifiers specifiers -> classifyPrimitives(specifiers.specifiers());
                case SpecifierQualifierList specifiers -> classifyPrimitives(specifiers.specifiers());
                // Primitive specifiers are classified together through their enclosing list.
                case PrimitiveTypeSpecifier _ -> {
                }
                // The reported span is trimmed to the struct or union keyword, matching the kind
                // being reported.
                case StructOrUnionSpecifier specifier -> report(
                        specifier.kind() == StructOrUnion.STRUCT
                                ? LanguageFeature.STRUCT_TYPE
                                : LanguageFeature.UNION_TYPE,
                        keywordSpan(specifier.span(), List.of(), specifier.kind().keyword()));
                case EnumSpecifier specifier -> report(LanguageFeature.ENUM_TYPE,
                        keywordSpan(specifier.span(), List.of(), Keyword.ENUM));
                case EnumTypeSpecifier specifier -> report(LanguageFeature.ENUM_FIXED_UNDERLYING_TYPE,
                        specifier.span());
                case Enumerator _ -> {
                }
                case BitIntTypeSpecifier specifier -> report(LanguageFeature.BIT_INT_TYPE, specifier.span());
                case TypeofSpecifier specifier -> report(LanguageFeature.TYPEOF_SPECIFIER, specifier.span());
                case AtomicTypeSpecifier _, TypedefName _ -> {
                }
                case SimpleMemberDeclaration _ -> {
                }

                case MemberDeclarator declarator -> {
                    if (declarator.isBitField()) {
                        // Only bit-field members are reported here. A plain member reports nothing
                        // itself, though its nested declarators are still visited.
                        report(LanguageFeature.BIT_FIELD, declarator.span());
                    }
                }

                case ParameterTypeList list -> classifyParameters(list);

                case ParameterDeclaration parameter -> {
                    // A (void) list is represented as a single unnamed parameter whose specifiers
                    // are exactly void and nothing else. That must not be counted as a parameter.
                    if (!suppressed.contains(parameter)) {
                        report(LanguageFeature.PARAMETER, parameter.span());
                    }
                }
                case InitDeclarator _, TypeName _, Identifier _, TranslationUnit _ -> {
                }
                case IdentifierDeclarator _, ParenthesizedDeclarator _, ParenthesizedAbstractDeclarator _ -> {
                }

                case PointerDeclarator declarator -> classifyPointer(declarator);
                case PointerAbstractDeclarator declarator -> classifyPointer(declarator);
                case FunctionDeclarator declarator -> classifyFunctionDeclarator(declarator);
                case FunctionAbstractDeclarator declarator -> classifyFunctionDeclarator(declarator);
                case ArrayDeclarator declarator -> classifyArray(declarator);
                case ArrayAbstractDeclarator declarator -> classifyArray(declarator);

                case BracedInitializer initializer -> {
                    // Compound literals suppress their brace list; nested lists come through here.
                    if (!suppressed.contains(initializer)) {
                        report(LanguageFeature.INITIALIZER_LIST, initializer.span());
                    }
                }
                case ExpressionInitializer _ -> {
                }
                case InitializerListEntry entry -> {
                    var designation = entry.designation();
                    if (designation != null) {
                        // One usage is reported per designated entry, covering the whole
                        // designation however many designators it chains.
                        report(LanguageFeature.DESIGNATED_INITIALIZER, designation.span());
                    }
                }
                case Designation _, ArrayDesignator _, MemberDesignator _ -> {
                }

                case AssignmentExpression expression -> {
                    // A compound assignment may report two features with the same span, in the
                    // order operatorFeatures returns them.
                    for (var feature : operatorFeatures(expression.operator())) {
                        report(feature, expression.span());
                    }
                }
                case BinaryExpression expression -> report(operatorFeature(expression.operator()),
                        expression.span());
                case UnaryExpression expression -> report(operatorFeature(expression.operator()),
                        expression.span());
                case PrefixIncrementExpression expression -> report(LanguageFeature.INCREMENT_DECREMENT,
                        expression.span());
                case PostfixIncrementExpression expression -> report(LanguageFeature.INCREMENT_DECREMENT,
                        expression.span());
                case ConditionalExpression expression -> report(LanguageFeature.CONDITIONAL_OPERATOR,
                        expression.span());
                case CommaExpression expression -> report(LanguageFeature.COMMA_OPERATOR, expression.span());
                case CastExpression expression -> report(LanguageFeature.CAST_EXPRESSION, expression.span());
                case SizeofExpression expression -> report(LanguageFeature.SIZEOF_OPERATOR,
                        keywordSpan(expression.span(), List.of(), Keyword.SIZEOF));
                case SizeofTypeExpression expression -> report(LanguageFeature.SIZEOF_OPERATOR,
                        keywordSpan(expression.span(), List.of(), Keyword.SIZEOF));
                case AlignofExpression expression -> report(LanguageFeature.ALIGNOF_OPERATOR,
                        keywordSpan(expression.span(), List.of(), Keyword.ALIGNOF));
                case SubscriptExpression expression -> report(LanguageFeature.SUBSCRIPT_EXPRESSION,
                        expression.span());
                case MemberExpression expression -> report(LanguageFeature.MEMBER_ACCESS, expression.span());
                case CallExpression expression -> report(LanguageFeature.FUNCTION_CALL, expression.span());
                case CompoundLiteral literal -> {
                    report(LanguageFeature.COMPOUND_LITERAL, literal.span());
                    // Only the compound literal's own brace list is suppressed. Braced lists
                    // nested inside it are separate nodes and still report INITIALIZER_LIST.
                    suppressed.add(literal.initializer());
                }
                case GenericSelection selection -> report(LanguageFeature.GENERIC_SELECTION,
                        keywordSpan(selection.span(), List.of(), Keyword.GENERIC));

                case StringLiteral literal -> report(LanguageFeature.STRING_LITERAL, literal.span());
                case CharacterConstant constant -> report(LanguageFeature.CHARACTER_CONSTANT,
                        constant.span());
                case FloatingConstant constant -> {
                    report(LanguageFeature.FLOATING_CONSTANT, constant.span());
                    classifyDigitSeparator(constant.spelling(), constant.span());
                }
                case IntegerConstant constant -> {
                    // Binary literals are recognised from the spelling prefix alone, in either
                    // letter case.
                    if (constant.spelling().startsWith("0b") || constant.spelling().startsWith("0B")) {
                        report(LanguageFeature.BINARY_LITERAL, constant.span());
                    }
                    classifyDigitSeparator(constant.spelling(), constant.span());
                }
                case PredefinedConstant constant -> report(switch (constant.kind()) {
                    // true and false are counted as uses of the bool type, not as separate
                    // constants.
                    case TRUE, FALSE -> LanguageFeature.BOOL_TYPE;
                    case NULLPTR -> LanguageFeature.NULLPTR_CONSTANT;
                }, constant.span());

                case IdentifierExpression _, ParenthesizedExpression _, GenericAssociation _ -> {
                }
            }
        }

        /// Records one {@link LanguageFeature#DIGIT_SEPARATOR} for a {@link FloatingConstant} or
        /// {@link IntegerConstant} whose spelling carries a single-quote digit separator.
        ///
        /// The separator shares the numeric literal's span. Multiple separators in one literal
        /// still count as a single use.
        ///
        /// @param spelling the constant's spelling
        /// @param span     the constant's span
        private void classifyDigitSeparator(String spelling, Span span) {
            if (spelling.indexOf('\'') >= 0) {
                report(LanguageFeature.DIGIT_SEPARATOR, span);
            }
        }

        private void classifyStorageClass(StorageClassSpecifier specifier) {
            var feature = switch (specifier.storageClass()) {
                // The auto storage class is reported as AUTO_TYPE.
                case AUTO -> LanguageFeature.AUTO_TYPE;
                case CONSTEXPR -> LanguageFeature.CONSTEXPR_STORAGE;
                case EXTERN -> LanguageFeature.EXTERN_STORAGE;
                case REGISTER -> LanguageFeature.REGISTER_STORAGE;
                case STATIC -> LanguageFeature.STATIC_STORAGE;
                case THREAD_LOCAL -> LanguageFeature.THREAD_LOCAL_STORAGE;
                case TYPEDEF -> LanguageFeature.TYPEDEF_DECLARATION;
            };
            report(feature, specifier.span());
        }

        private void classifyQualifier(TypeQualifier qualifier) {
            switch (qualifier.keyword()) {
                case CONST -> report(LanguageFeature.CONST_QUALIFIER, qualifier.span());
                case VOLATILE -> report(LanguageFeature.VOLATILE_QUALIFIER, qualifier.span());
                case RESTRICT -> report(LanguageFeature.RESTRICT_QUALIFIER, qualifier.span());
                // Any other qualifier keyword reports nothing.
                default -> {
                }
            }
        }

        private void classifyPrimitives(List<? extends AstNode> specifiers) {
            var primitives = specifiers.stream()
                    .filter(PrimitiveTypeSpecifier.class::isInstance)
                    .map(PrimitiveTypeSpecifier.class::cast)
                    .toList();
            var longs = primitives.stream()
                    .filter(p -> p.keyword() == PrimitiveTypeKeyword.LONG)
                    .toList();
            var withDouble = primitives.stream()
                    .anyMatch(p -> p.keyword() == PrimitiveTypeKeyword.DOUBLE);
            var combinedReported = false;
            for (var primitive : primitives) {
                switch (primitive.keyword()) {
                    case VOID -> report(LanguageFeature.VOID_TYPE, primitive.span());
                    case CHAR -> report(LanguageFeature.CHAR_TYPE, primitive.span());
                    case SHORT -> report(LanguageFeature.SHORT_TYPE, primitive.span());
                    case INT -> report(LanguageFeature.INT_TYPE, primitive.span());
                    case FLOAT -> report(LanguageFeature.FLOAT_TYPE, primitive.span());

                    case SIGNED -> report(LanguageFeature.SIGNED_TYPE, primitive.span());
                    case UNSIGNED -> report(LanguageFeature.UNSIGNED_TYPE, primitive.span());
                    case BOOL -> report(LanguageFeature.BOOL_TYPE, primitive.span());

                    case DOUBLE -> {
                        if (longs.isEmpty()) {
                            report(LanguageFeature.DOUBLE_TYPE, primitive.span());
                        } else if (!combinedReported) {
                            combinedReported = true;
                            // This branch is reached only when double comes before any long in the
                            // list, as in double long. The first long is the partner, and the
                            // combined usage covers both keywords.
                            var spanning = join(primitive.span(), getFirst(longs).span());
                            report(LanguageFeature.LONG_DOUBLE_TYPE, spanning);
                        }
                    }
                    case LONG -> {
                        // Once a combined long long or long double has been reported, every
                        // remaining long in the same list is skipped. So long long double yields a
                        // single LONG_DOUBLE_TYPE, and long long long yields a single
                        // LONG_LONG_TYPE.
                        if (combinedReported) {
                            continue;
                        }
                        if (withDouble) {
                            // long together with double makes one combined long double usage.
                            combinedReported = true;
                            // The first double is the partner even if more than one is written.
                            // The DOUBLE case later sees combinedReported and reports nothing
                            // more.
                            PrimitiveTypeSpecifier theDouble = primitives.stream()
                                    .filter(p -> p.keyword() == PrimitiveTypeKeyword.DOUBLE)
                                    .findFirst().orElseThrow();
                            var spanning = join(primitive.span(), theDouble.span());
                            report(LanguageFeature.LONG_DOUBLE_TYPE, spanning);
                        } else if (longs.size() >= 2) {
                            combinedReported = true;
                            // combinedReported is still false, so this primitive is the first
                            // long, and longs.get(1) is the second. The reported span runs from
                            // the first long through the second.
                            var spanning = join(primitive.span(), longs.get(1).span());
                            report(LanguageFeature.LONG_LONG_TYPE, spanning);
                        } else {
                            report(LanguageFeature.LONG_TYPE, primitive.span());
                        }
                    }
                }
            }
        }

        private void classifyDeclarators(SimpleDeclaration declaration) {
            // A declaration with typedef storage reports none of its declarators as variables or
            // prototypes. The typedef keyword itself is still reported when its
            // StorageClassSpecifier child is visited.
            var typedef = declaration.specifiers().specifiers().stream()
                    .anyMatch(specifier -> specifier instanceof StorageClassSpecifier storage
                            && storage.storageClass() == StorageClass.TYPEDEF);
            if (typedef) {
                return;
            }
            for (var declarator : declaration.declarators()) {
                var feature = declaresFunction(declarator.declarator())
                        ? LanguageFeature.FUNCTION_PROTOTYPE
                        : LanguageFeature.VARIABLE_DECLARATION;
                // The usage span is the declarator's span, not the whole init-declarator, so an
                // initializer is not included in it.
                report(feature, declarator.declarator().span());
            }
        }

        private void classifyParameters(ParameterTypeList list) {
            if (list.variadic()) {
                report(LanguageFeature.VARIADIC_PARAMETERS, list.span());
            }
            // The lone void of a (void) list is not a parameter.
            if (list.parameters().size() == 1
                    && !list.variadic()
                    && isLoneVoid(getFirst(list.parameters()))) {
                suppressed.add(getFirst(list.parameters()));
            }
        }

        private void classifyPointer(Declarator declarator) {
            if (!suppressed.contains(declarator)) {
                report(LanguageFeature.POINTER_TYPE, declarator.span());
            }
        }

        private void classifyPointer(AbstractDeclarator declarator) {
            if (!suppressed.contains(declarator)) {
                report(LanguageFeature.POINTER_TYPE, declarator.span());
            }
        }

        private void classifyFunctionDeclarator(FunctionDeclarator declarator) {
            var inner = unwrap(declarator.inner());
            // Only parentheses are unwrapped, so (*fp)(int) is caught. The pointer is suppressed
            // here, before the walk reaches it, so the pointer case does not also report
            // POINTER_TYPE for it.
            if (inner instanceof PointerDeclarator pointer) {
                report(LanguageFeature.FUNCTION_POINTER_TYPE, declarator.span());
                // The pointer inside is one function pointer, not a second pointer type.
                suppressed.add(pointer);
            }
        }

        private void classifyFunctionDeclarator(FunctionAbstractDeclarator declarator) {
            var inner = unwrap(declarator.inner());
            if (inner instanceof PointerAbstractDeclarator pointer) {
                report(LanguageFeature.FUNCTION_POINTER_TYPE, declarator.span());
                suppressed.add(pointer);
            }
        }

        private void classifyArray(ArrayDeclarator declarator) {
            // An array already counted as a dimension of an enclosing array reports nothing of its
            // own.
            if (suppressed.contains(declarator)) {
                return;
            }
            // The parser nests a[2][3] outermost first: the outer array's element is the inner one.
            var dimensions = 1;
            var variable = isVariableLength(
                    declarator.size(), declarator.unspecifiedVariableLength());
            var current = unwrap(declarator.element());
            // Each inner array is suppressed so that a[2][3] reports one ARRAY_MULTIDIMENSIONAL
            // usage rather than an extra usage per level. A pointer or function declarator between
            // two arrays ends the chain, and the array beyond it is classified on its own.
            while (current instanceof ArrayDeclarator inner) {
                dimensions++;
                // A single variable dimension makes the whole array variable length. For example,
                // a[2][n] gives dimensions 2 and variable true.
                variable |= isVariableLength(
                        inner.size(), inner.unspecifiedVariableLength());
                suppressed.add(inner);
                current = unwrap(inner.element());
            }
            reportArray(dimensions, variable, declarator.span());
        }

        private void classifyArray(ArrayAbstractDeclarator declarator) {
            if (suppressed.contains(declarator)) {
                return;
            }
            var dimensions = 1;
            var variable = isVariableLength(declarator.size(), declarator.unspecifiedVariableLength());
            var current = unwrap(declarator.element());
            while (current instanceof ArrayAbstractDeclarator inner) {
                dimensions++;
                variable |= isVariableLength(
                        inner.size(), inner.unspecifiedVariableLength());
                suppressed.add(inner);
                current = unwrap(inner.element());
            }
            reportArray(dimensions, variable, declarator.span());
        }

        private void reportArray(int dimensions, boolean variable, Span span) {
            report(dimensions >= 2
                    ? LanguageFeature.ARRAY_MULTIDIMENSIONAL
                    : LanguageFeature.ARRAY_1D, span);
            if (variable) {
                report(LanguageFeature.VARIABLE_LENGTH_ARRAY, span);
            }
        }
    }

    /// Maps a binary operator to the feature it counts as.
    ///
    /// @param operator the binary operator classified
    /// Returns the feature that operator represents.
    public static LanguageFeature operatorFeature(BinaryOperator operator) {
        return switch (operator) {
            case MULTIPLY, DIVIDE, ADD, SUBTRACT -> LanguageFeature.ARITHMETIC_OPERATOR;
            case REMAINDER -> LanguageFeature.REMAINDER_OPERATOR;
            case SHIFT_LEFT, SHIFT_RIGHT -> LanguageFeature.SHIFT_OPERATOR;
            case LESS, GREATER, LESS_EQUAL, GREATER_EQUAL, EQUAL, NOT_EQUAL ->
                    LanguageFeature.COMPARISON_OPERATOR;
            case BITWISE_AND, BITWISE_XOR, BITWISE_OR -> LanguageFeature.BITWISE_OPERATOR;
            case LOGICAL_AND, LOGICAL_OR -> LanguageFeature.LOGICAL_OPERATOR;
        };
    }

    /// Maps a unary operator to the feature it counts as.
    ///
    /// @param operator the unary operator classified
    /// Returns the feature that operator represents.
    public static LanguageFeature operatorFeature(UnaryOperator operator) {
        return switch (operator) {
            case ADDRESS_OF -> LanguageFeature.ADDRESS_OF_OPERATOR;
            case DEREFERENCE -> LanguageFeature.DEREFERENCE_OPERATOR;
            case PLUS, MINUS -> LanguageFeature.ARITHMETIC_OPERATOR;
            case BITWISE_NOT -> LanguageFeature.BITWISE_OPERATOR;
            case LOGICAL_NOT -> LanguageFeature.LOGICAL_OPERATOR;
        };
    }

    /// Returns the feature classes an assignment operator carries.
    ///
    /// A plain {@code =} is one feature. A compound assignment always carries
    /// {@code COMPOUND_ASSIGNMENT}, and additionally carries the feature its underlying binary
    /// operator maps to when that is {@code SHIFT_OPERATOR} or {@code BITWISE_OPERATOR}, so
    /// {@code x |= y} reports both.
    ///
    /// @param operator the assignment operator classified
    /// Returns the feature classes to report, {@code COMPOUND_ASSIGNMENT} first.
    public static List<LanguageFeature> operatorFeatures(AssignmentOperator operator) {
        if (!operator.isCompound()) {
            return List.of(LanguageFeature.ASSIGNMENT);
        }
        // Compound assignments whose operator maps to arithmetic, remainder, comparison or logical
        // features carry only COMPOUND_ASSIGNMENT. For example, x += y reports one feature and x
        // <<= y reports two. An empty binary operator also leaves COMPOUND_ASSIGNMENT alone.
        var carried = operator.binaryOperator()
                .map(FeatureDetector::operatorFeature)
                .filter(feature -> feature == LanguageFeature.SHIFT_OPERATOR
                        || feature == LanguageFeature.BITWISE_OPERATOR);
        return carried
                .map(feature -> List.of(LanguageFeature.COMPOUND_ASSIGNMENT, feature))
                .orElse(List.of(LanguageFeature.COMPOUND_ASSIGNMENT));
    }

    /// Narrows a node's span to just its keyword lexeme.
    ///
    /// The node's span is kept whole when it carries no source span of its own or when the node
    /// has attributes, since leading attributes mean the keyword does not start the node.
    ///
    /// @param node       the span of the node being attributed
    /// @param attributes the attributes that may sit between the node's start and the keyword
    /// @param keyword    the keyword at the node's start whose lexeme should be the usage span
    ///
    /// Returns a span trimmed to the keyword's lexeme, or {@code node} whole otherwise.
    private static Span keywordSpan(Span node, List<AttributeSpecifier> attributes, Keyword keyword) {
        // A span with no source position cannot be trimmed. Leading attributes mean the node's
        // start is not the keyword, so the whole node is reported instead.
        if (node.isNone() || !attributes.isEmpty()) {
            return node;
        }
        // min keeps the trimmed span inside the node when the node is shorter than the keyword.
        // For a node at [10,40) and while, the result is [10,15).
        var end = min(node.end(), node.start() + keyword.spelling().length());
        return new Span(node.sourceId(), node.start(), end);
    }

    /// Attributes an {@code else} clause to the gap between the then branch and the else branch,
    /// where the {@code else} keyword is written.
    ///
    /// @param thenBranch the span of the then branch
    /// @param elseBranch the span of the else branch
    ///
    /// Returns the span between the branches, or {@code elseBranch} untouched when either span
    /// is absent, the branches come from different sources, or they are out of order.
    private static Span elseSpan(Span thenBranch, Span elseBranch) {
        if (thenBranch.isNone() || elseBranch.isNone()
                || thenBranch.sourceId() != elseBranch.sourceId()
                || thenBranch.end() > elseBranch.start()) {
            return elseBranch;
        }
        // The gap includes any whitespace or comments around the else keyword. If the then branch
        // ends at 30 and the else branch starts at 36, the usage is [30,36).
        return new Span(thenBranch.sourceId(), thenBranch.end(), elseBranch.start());
    }

    private static Span join(Span first, Span second) {
        if (first.isNone() || second.isNone() || first.sourceId() != second.sourceId()) {
            // When the two spans cannot be merged, the result falls back to whichever one exists,
            // preferring first.
            return first.isNone() ? second : first;
        }
        return first.union(second);
    }

    private static Declarator unwrap(Declarator declarator) {
        var current = declarator;
        while (current instanceof ParenthesizedDeclarator parenthesized) {
            current = parenthesized.inner();
        }
        return current;
    }

    private static @Nullable AbstractDeclarator unwrap(@Nullable AbstractDeclarator declarator) {
        var current = declarator;
        while (current instanceof ParenthesizedAbstractDeclarator parenthesized) {
            current = parenthesized.inner();
        }
        return current;
    }

    /// Whether a declarator declares a function rather than an object.
    ///
    /// The declarator chain is walked inward down to the identifier. The operator nearest the
    /// identifier decides what the identifier is, so the declarator declares a function when
    /// that operator is a function declarator, and anything else is a variable declaration.
    ///
    /// @param declarator the declarator to classify
    /// Returns {@code true} when it introduces a function.
    private static boolean declaresFunction(Declarator declarator) {
        Declarator current = declarator;
        // applied holds the last non-parenthesis operator passed before the identifier is reached.
        // It stays null for a bare identifier, and null is not a FunctionDeclarator, so a plain
        // name is a variable. For *g(void), the function declarator sits nearest g, so g is a
        // function. For (*f)(void), the pointer sits nearest f, so f is a variable.
        Declarator applied = null;
        while (true) {
            // The loop ends only at an IdentifierDeclarator. Every other declarator kind listed
            // here steps inward.
            switch (current) {
                case IdentifierDeclarator _ -> {
                    return applied instanceof FunctionDeclarator;
                }
                case ParenthesizedDeclarator parenthesized ->
                        current = parenthesized.inner();
                case PointerDeclarator pointer -> {
                    applied = pointer;
                    current = pointer.inner();
                }
                case ArrayDeclarator array -> {
                    applied = array;
                    current = array.element();
                }
                case FunctionDeclarator function -> {
                    applied = function;
                    current = function.inner();
                }
            }
        }
    }

    /// Whether a parameter is the void placeholder of a (void) parameter list.
    ///
    /// @param parameter the parameter to examine
    /// Returns {@code true} when it is a bare {@code void} with no declarator and no attributes.
    private static boolean isLoneVoid(ParameterDeclaration parameter) {
        // Any declarator, attribute or extra specifier, such as const void, makes the parameter a
        // real parameter.
        return parameter.declarator() == null
                && parameter.abstractDeclarator() == null
                && parameter.attributes().isEmpty()
                && parameter.specifiers().attributes().isEmpty()
                && parameter.specifiers().specifiers().size() == 1
                && getFirst(parameter.specifiers().specifiers())
                instanceof PrimitiveTypeSpecifier primitive
                && primitive.keyword() == PrimitiveTypeKeyword.VOID;
    }

    /// Whether an array bound makes the array variable length.
    ///
    /// A bound written with the {@code *} marker is variable regardless of anything else. A
    /// present bound matters only when it is not the kind of expression that is a valid integer
    /// constant expression: once it mentions an identifier, calls a function, applies the comma
    /// operator, or otherwise blocks constant folding, the array is variable length.
    ///
    /// This is a syntactic approximation. It cannot tell an enum constant from a variable,
    /// which requires name resolution.
    ///
    /// @param size                     the bound expression, when one was written
    /// @param unspecifiedVariableLength whether the bound was the {@code *} marker
    /// Returns {@code true} when the array is variable length.
    private static boolean isVariableLength(@Nullable Expression size, boolean unspecifiedVariableLength) {
        // && binds tighter than ||, so the * marker alone decides. An omitted bound, as in a[], is
        // never variable length.
        return unspecifiedVariableLength || size != null && !isSyntacticallyConstant(size);
    }

    /// Whether an expression is built only from syntactically constant operations.
    ///
    /// @param expression the expression to examine
    /// Returns {@code true} when it mentions nothing but constants, {@code sizeof} and
    /// {@code _Alignof}, casts, and the constant-folding operators.
    private static boolean isSyntacticallyConstant(Expression expression) {
        return switch (expression) {
            case IntegerConstant _, FloatingConstant _, CharacterConstant _, PredefinedConstant _ -> true;
            case SizeofExpression _, SizeofTypeExpression _, AlignofExpression _ -> true;
            // Parentheses are transparent. (4) is as constant as 4.
            case ParenthesizedExpression parenthesized ->
                    isSyntacticallyConstant(parenthesized.expression());
            case UnaryExpression unary -> switch (unary.operator()) {
                case PLUS, MINUS, BITWISE_NOT, LOGICAL_NOT ->
                        isSyntacticallyConstant(unary.operand());
                // Taking an address or dereferencing makes the bound non-constant even when the
                // operand is itself constant.
                case ADDRESS_OF, DEREFERENCE -> false;
            };
            // Every binary operator is accepted when both sides are constant, including the
            // logical and comparison operators.
            case BinaryExpression binary ->
                    isSyntacticallyConstant(binary.left()) && isSyntacticallyConstant(binary.right());
            case ConditionalExpression conditional ->
                    isSyntacticallyConstant(conditional.condition())
                            && isSyntacticallyConstant(conditional.thenExpression())
                            && isSyntacticallyConstant(conditional.elseExpression());
            // A cast is constant when its operand is. The target type is not examined.
            case CastExpression cast -> isSyntacticallyConstant(cast.operand());
            // An identifier always counts as non-constant, so an enum constant used as a bound is
            // reported as a variable-length array.
            case AssignmentExpression _, CallExpression _, CommaExpression _, CompoundLiteral _,
                 GenericSelection _, IdentifierExpression _, MemberExpression _,
                 PostfixIncrementExpression _, PrefixIncrementExpression _, StringLiteral _,
                 SubscriptExpression _ -> false;
        };
    }
}
