/*
 * Type-checks C expressions and folds the constant ones. analyze memoizes one ExpressionInfo per
 * AST node in the shared analysis tables and dispatches on the node kind. value, promoted and
 * scalar add the lvalue, array and function conversions and integer promotion on top, and record
 * each operand's converted type. Every operator handler goes through these helpers for its
 * operands, reports problems through the shared Analysis, and derives result types from the
 * DataLayout and constant results from the analysis's constant folder. A depth counter limits
 * recursion, and left operand chains are analyzed iteratively first, so the memo table is filled
 * bottom-up before the recursive dispatch reaches them.
 */
package telretra.lang.sema;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AlignofExpression;
import telretra.lang.ast.AssignmentExpression;
import telretra.lang.ast.AssignmentOperator;
import telretra.lang.ast.BinaryExpression;
import telretra.lang.ast.BinaryOperator;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.CastExpression;
import telretra.lang.ast.CharacterConstant;
import telretra.lang.ast.CommaExpression;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.ConditionalExpression;
import telretra.lang.ast.Expression;
import telretra.lang.ast.FloatingConstant;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IntegerConstant;
import telretra.lang.ast.MemberAccessOperator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PredefinedConstant;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.SizeofTypeExpression;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.SubscriptExpression;
import telretra.lang.ast.UnaryExpression;
import telretra.lang.ast.UnaryOperator;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.CharacterLiteral;
import telretra.lang.lex.EncodingPrefix;
import telretra.lang.lex.FloatingLiteral;
import telretra.lang.lex.IntegerLiteral;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.BitIntType;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.FloatingType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerKind;
import telretra.lang.types.IntegerType;
import telretra.lang.types.NullptrType;
import telretra.lang.types.PointerType;
import telretra.lang.types.Qualifiers;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.VoidType;

/// Types expressions, folds constant expressions, and checks the
/// constraints on operands (assignability, arity, modifiability).
final class ExpressionAnalyzer {
    /// Maximum expression nesting depth, checked before recursing.
    static final int MAXIMUM_DEPTH = 512;

    /**
     * Shared analysis state: the memo and side tables, the current scope and function, the
     * diagnostic sink, the constant folder and the type resolver. Every handler reads and writes
     * through it.
     */
    private final Analysis analysis;
    /**
     * Target layout cached from the analysis. It supplies sizes, alignments, integer promotion,
     * the usual arithmetic conversions and the size, pointer-difference and character types.
     */
    private final DataLayout layout;
    /**
     * Number of analyze calls currently inside analyzeNode. It rises only around analyzeNode, so
     * nodes analyzed by analyzeLeftSpine start at their parent's depth rather than one deeper.
     */
    private int depth;

    /// Name of the predefined identifier declared implicitly in each
    /// function body.
    static final String PREDEFINED_FUNCTION_NAME = "__func__";

    /**
     * Result of value conversion. It keeps the original expression, its raw info (the
     * pre-conversion type and category), the converted type, and a constant that may have been
     * folded during conversion, such as an array's address or a constexpr read.
     */
    record Value(Expression expression, ExpressionInfo info, CType type, @Nullable ConstantValue constant) {
        /**
         * Uses the converted type and constant, so an array or function operand, once decayed to
         * an address constant, is never a null pointer constant.
         */
        boolean isNullPointerConstant() {
            return Conversions.isNullPointerConstant(type, constant);
        }
    }

    ExpressionAnalyzer(Analysis analysis) {
        this.analysis = analysis;
        this.layout = analysis.layout;
    }

    /**
     * Returns the memoized info when the node was already analyzed. This is what makes repeated
     * calls on the same node, such as value after analyze, cheap and free of repeated diagnostics.
     */
    ExpressionInfo analyze(Expression expression) {
        // Results are memoized, and left operands are analyzed first,
        // iteratively, so long operator chains do not recurse deeply.
        var existing = analysis.tables.expressions.get(expression);
        if (existing != null) {
            return existing;
        }
        // At the limit the subtree is not analyzed at all. An int rvalue is recorded for the node
        // so that later lookups reuse it and the nesting diagnostic appears once for this node.
        if (depth >= MAXIMUM_DEPTH) {
            analysis.report(DiagnosticCode.NESTING_TOO_DEEP, expression.span(), "limit", MAXIMUM_DEPTH);
            return analysis.record(expression, ExpressionInfo.rvalue(IntegerType.INT));
        }
        // Runs before the depth increment. When analyzeNode later visits a left child it finds it
        // in the memo, so only right operands and non-left children add to the recursion. For a
        // chain such as a+b+c+d, the leftmost a+b is analyzed first, then (a+b)+c, and so on.
        analyzeLeftSpine(expression);
        depth++;
        try {
            // The finally block restores the depth even if analysis throws, so the counter stays
            // balanced for the rest of the translation unit.
            return analysis.record(expression, analyzeNode(expression));
        } finally {
            depth--;
        }
    }

    /// Analyzes the left operand chain of a left-associative
    /// expression iteratively, so long chains cost no stack.
    private void analyzeLeftSpine(Expression expression) {
        // Used as a stack: the walk down pushes outer nodes first, and popping yields the
        // innermost unanalyzed left operand first.
        var spine = new ArrayDeque<Expression>();
        Expression current = leftOperand(expression);
        // The walk stops at the first node already in the memo, so it only covers the part of the
        // chain that is not yet analyzed.
        while (current != null && !analysis.tables.expressions.containsKey(current)) {
            spine.push(current);
            current = leftOperand(current);
        }
        while (!spine.isEmpty()) {
            var node = spine.pop();
            // analyze would return the memo entry anyway; the check only skips the call for nodes
            // recorded since they were pushed.
            if (!analysis.tables.expressions.containsKey(node)) {
                analyze(node);
            }
        }
    }

    /**
     * Gives the child that is analyzed first for each form whose first operand can itself be a
     * long chain of the same shape. Prefix, unary and other forms return null and recurse
     * normally.
     */
    private static @Nullable Expression leftOperand(Expression expression) {
        return switch (expression) {
            case BinaryExpression binary -> binary.left();
            case CommaExpression comma -> comma.left();
            case SubscriptExpression subscript -> subscript.array();
            case MemberExpression member -> member.object();
            case CallExpression call -> call.callee();
            case PostfixIncrementExpression postfix -> postfix.operand();
            case AssignmentExpression assignment -> assignment.target();
            case ParenthesizedExpression parenthesized -> parenthesized.expression();
            default -> null;
        };
    }

    /**
     * The pattern switch has no default branch, so every Expression subtype must be listed. A
     * parenthesized expression returns its inner info unchanged, so it keeps the inner category,
     * location and constant.
     */
    private ExpressionInfo analyzeNode(Expression expression) {
        return switch (expression) {
            case IntegerConstant constant -> integerConstant(constant);
            case FloatingConstant constant -> floatingConstant(constant);
            case CharacterConstant constant -> characterConstant(constant);
            case PredefinedConstant constant -> predefinedConstant(constant);
            case StringLiteral literal -> stringLiteral(literal);
            case IdentifierExpression identifier -> identifier(identifier);
            case ParenthesizedExpression parenthesized -> analyze(parenthesized.expression());
            case UnaryExpression unary -> unary(unary);
            case PrefixIncrementExpression prefix -> increment(prefix, prefix.operand());
            case PostfixIncrementExpression postfix -> increment(postfix, postfix.operand());
            case BinaryExpression binary -> binary(binary);
            case AssignmentExpression assignment -> assignment(assignment);
            case CastExpression cast -> cast(cast);
            case ConditionalExpression conditional -> conditional(conditional);
            case CommaExpression comma -> comma(comma);
            case CallExpression call -> call(call);
            case SubscriptExpression subscript -> subscript(subscript);
            case MemberExpression member -> member(member);
            case SizeofExpression sizeof -> sizeofExpression(sizeof);
            case SizeofTypeExpression sizeof -> sizeofType(sizeof);
            case AlignofExpression alignof -> alignofType(alignof);
            case GenericSelection generic -> generic(generic);
            case CompoundLiteral literal -> compoundLiteral(literal);
        };
    }

    /// Converts an expression for use as a value: the ubiquitous
    /// (C17 6.3.2.1) conversions of lvalues, arrays, and functions.
    Value value(Expression expression) {
        // The raw info comes from the memo when present. The conversion below never changes it
        // except to attach a folded constant.
        var info = analyze(expression);
        var type = Conversions.valueType(info.type());
        analysis.recordConverted(expression, type);
        var constant = info.constant();
        // Only lvalues and function designators are converted. Rvalues already have their value
        // type and keep their constant.
        if (info.category() != ValueCategory.RVALUE) {
            var location = info.location();
            if (info.type().isArray() || info.type().isFunction()) {
                // An array or function decays to its own address. When the designated object has a
                // known location, that address becomes a constant of the converted pointer type;
                // otherwise there is no constant.
                constant = location == null ? null : location.addressConstant(type);
                // Decay exposes the object's address, so a decayed variable counts as
                // address-taken just like one used with `&`.
                markAddressTaken(location);
                if (info.type().isArray() && location != null && location.symbol() instanceof VariableSymbol variable
                        && isRegister(variable)) {
                    report(DiagnosticCode.NOT_ASSIGNABLE, expression.span(), "operator",
                            "array to pointer conversion", "reason", "register");
                }
            } else if (!info.type().isComplete() && !info.type().isVoid()) {
                // Reading an lvalue of incomplete type is reported here. Void lvalues are exempt,
                // and the value is still returned so callers can carry on.
                analysis.report(DiagnosticCode.INCOMPLETE_TYPE, expression.span(), "type",
                        Analysis.spell(info.type()));
            } else if (constant == null && location != null) {
                // Reads of constexpr objects fold to their initial
                // values.
                constant = constexprValue(location, type);
            }
            // Keep the folded constant on the recorded info.
            if (constant != null && info.constant() == null) {
                // Re-recording makes the folded value visible to later memo lookups. For example,
                // a read of `constexpr int n = 4` then carries 4 for every consumer of the table,
                // not only this caller.
                info = analysis.record(expression, info.withConstant(constant));
            }
        }
        return new Value(expression, info, type, constant);
    }

    /// Converts an expression for use as a value and returns the
    /// converted type.
    CType convertValue(Expression expression) {
        return value(expression).type();
    }

    /// Analyzes an expression as a value and returns its constant.
    @Nullable ConstantValue valueConstant(Expression expression) {
        return value(expression).constant();
    }

    /// Checks assignment of `expression` to `target` and returns the
    /// converted constant.
    @Nullable ConstantValue assign(CType target, Expression expression, Object context,
            Object... extra) {
        // Keeps only the converted constant and drops the validity flag, for callers that only
        // need the folded value.
        return assignChecked(target, expression, context, extra).constant();
    }

    /**
     * Validity of the assignment, plus the value converted to the target type. The constant is
     * computed even when the assignment is invalid.
     */
    record Assigned(boolean valid, @Nullable ConstantValue constant) {
    }

    Assigned assignChecked(CType target, Expression expression, Object context, Object... extra) {
        // value runs first, so the assignability check sees the decayed type and the null pointer
        // constant status.
        var value = value(expression);
        boolean valid = checkAssignable(target, value, expression.span(), context, extra);
        // The conversion is recorded whether or not the check passed, so later stages always find
        // a converted type for the expression.
        return new Assigned(valid, convertTo(expression, value, target));
    }

    /// Converts an already-analyzed value to `target` (C17
    /// 6.3.1.4/6.3.1.8) and returns the constant in the target type,
    /// without re-analyzing the expression.
    @Nullable ConstantValue convertTo(Expression expression, Value value, CType target) {
        // Qualifiers are stripped because a converted value never carries them. The type recorded
        // here replaces the one value() recorded for the same expression.
        var type = target.unqualified();
        analysis.recordConverted(expression, type);
        var constant = value.constant();
        // Converts the constant into the target type through the analysis's constant folder; for
        // example, the int constant 3 converted to double becomes 3.0.
        return constant == null ? null : analysis.constants.convert(constant, type);
    }

    /// Reports whether the converted `value` is assignable to
    /// `target`; reports one type mismatch when it is not.
    boolean checkAssignable(CType target, Value value, Span span, Object context, Object... extra) {
        // Passing the null pointer constant flag lets, for example, `int *p = 0` succeed while
        // `int *p = 1` does not.
        var result = Conversions.assignable(target, value.type(), value.isNullPointerConstant());
        if (result == Conversions.Assignability.OK) {
            return true;
        }
        var arguments = new ArrayList<>();
        // Arguments go in key/value pairs. The reason is the Assignability constant's name in
        // lower case, spelled with the ROOT locale so it does not depend on the system locale.
        Collections.addAll(arguments, "context", context, "expected", Analysis.spell(target.unqualified()),
                "actual", Analysis.spell(value.type()), "reason",
                result.name().toLowerCase(Locale.ROOT));
        // Extra pairs from the caller follow the standard ones; for example, call arguments add
        // "index" and their 1-based position.
        Collections.addAll(arguments, extra);
        report(DiagnosticCode.TYPE_MISMATCH, span, arguments.toArray());
        return false;
    }

    /// Checks an expression used where a scalar is required,
    /// warning about assignment used as truth (C17 6.8.4).
    Value scalar(Expression expression, String context) {
        // Only a plain `=` written directly as the condition triggers the warning. Compound
        // assignments, and an assignment wrapped in parentheses (a ParenthesizedExpression), do
        // not.
        if (expression instanceof AssignmentExpression assignment
                && assignment.operator() == AssignmentOperator.ASSIGN) {
            report(DiagnosticCode.ASSIGNMENT_IN_CONDITION, expression.span(), "context", context);
        }
        var value = value(expression);
        // The mismatch is reported against the unconverted type, but the value is still returned
        // so folding and analysis can continue.
        if (!value.type().isScalar()) {
            report(DiagnosticCode.TYPE_MISMATCH, expression.span(), "context", context, "expected", Phrase.SCALAR_TYPE,
                    "actual", Analysis.spell(value.info().type()));
        }
        return value;
    }

    /// Converts an expression for use as an integer operand:
    /// value conversion followed by integer promotion.
    Value promoted(Expression expression) {
        // Non-integer operands are returned unconverted; each caller does its own type check and
        // reports the mismatch.
        var value = value(expression);
        if (!value.type().isInteger()) {
            return value;
        }
        // Applies the layout's integer promotion, for example char or short to int. The promoted
        // type overwrites the conversion recorded by value().
        var type = layout.promote(value.type());
        analysis.recordConverted(expression, type);
        // The constant is re-expressed in the promoted type so that later folding happens at the
        // promoted width.
        var constant = value.constant() == null ? null : analysis.constants.convert(value.constant(), type);
        return new Value(expression, value.info(), type, constant);
    }

    /// Analyzes an integer constant expression (C17 6.6#6) and
    /// returns its value, or null after reporting an operand that
    /// is not an integer or a value that is not a constant.
    @Nullable IntegerValue integerConstant(Expression expression) {
        // For example, `sizeof(int) * 2` yields an IntegerValue, a variable read yields
        // NOT_A_CONSTANT_EXPRESSION, and `1.5` yields a type mismatch. In each failing case
        // exactly one diagnostic is reported and null is returned.
        var value = value(expression);
        if (!value.type().isInteger()) {
            report(DiagnosticCode.TYPE_MISMATCH, expression.span(), "expected", Phrase.INTEGER_CONSTANT_EXPRESSION,
                    "actual", Analysis.spell(value.info().type()));
            return null;
        }
        if (!(value.constant() instanceof IntegerValue integer)) {
            report(DiagnosticCode.NOT_A_CONSTANT_EXPRESSION, expression.span());
            return null;
        }
        return integer;
    }

    // ---- primary expressions ----

    private ExpressionInfo integerConstant(IntegerConstant constant) {
        // Rebuilds a lexer token from the node's spelling and span, so the lexer's literal parser
        // recomputes the value and suffix. Its diagnostics go to a discarding sink here.
        var token = new Token(TokenKind.INTEGER_CONSTANT, constant.spelling(), constant.span());
        var literal = IntegerLiteral.parse(token, DiagnosticSink.discarding());
        // The type is chosen before the value is wrapped, so the constant is created at the width
        // of the chosen type.
        var type = integerConstantType(literal, constant.span());
        return ExpressionInfo.rvalue(type, analysis.constants.wrap(literal.value(), type));
    }

    /**
     * Walks the candidate types supplied by the literal in order and returns the first in which
     * the value fits. For example, a value of 3000000000 does not fit a 32-bit int, so the next
     * candidate is tried.
     */
    private CType integerConstantType(IntegerLiteral literal, Span span) {
        var value = literal.value();
        for (var candidate : literal.candidateTypes()) {
            CType type = switch (candidate) {
                case INT -> IntegerType.INT;
                case UNSIGNED_INT -> IntegerType.UNSIGNED_INT;
                case LONG -> IntegerType.LONG;
                case UNSIGNED_LONG -> IntegerType.UNSIGNED_LONG;
                case LONG_LONG -> IntegerType.LONG_LONG;
                case UNSIGNED_LONG_LONG -> IntegerType.UNSIGNED_LONG_LONG;
                // A bit-precise candidate yields a type of the exact width this value needs, so it
                // always fits unless its width was clamped.
                case BIT_PRECISE -> bitPreciseType(value, !literal.suffix().isUnsigned(), span);
            };
            if (analysis.constants.fits(value, type)) {
                return type;
            }
        }
        // Fallback when no candidate type fits.
        return IntegerType.UNSIGNED_LONG_LONG;
    }

    private CType bitPreciseType(BigInteger value, boolean signed, Span span) {
        // The width is the magnitude's bit count plus a sign bit, with a minimum of 2 for signed
        // and 1 for unsigned. For example, 5 has a bitLength of 3, giving _BitInt(4) when signed,
        // and an unsigned 0 gives width max(0, 1) = 1.
        int width = Math.max(value.bitLength() + (signed ? 1 : 0), signed ? 2 : 1);
        // Widths over 64 are reported as unsupported but still produce a type, clamped to at most
        // BitIntType.MAX_WIDTH, so analysis can continue.
        if (width > 64) {
            analysis.unsupported(span, Phrase.WIDE_BIT_INT);
            width = Math.min(width, BitIntType.MAX_WIDTH);
        }
        return new BitIntType(width, signed, Qualifiers.NONE);
    }

    /**
     * The F suffix takes the literal's single-precision value. No suffix and L both take value(),
     * so a long double constant holds the same value as a double constant with the same spelling.
     */
    private ExpressionInfo floatingConstant(FloatingConstant constant) {
        var token = new Token(TokenKind.FLOATING_CONSTANT, constant.spelling(), constant.span());
        var literal = FloatingLiteral.parse(token, DiagnosticSink.discarding());
        return switch (literal.suffix()) {
            case F -> ExpressionInfo.rvalue(FloatingType.FLOAT,
                    new FloatingValue(literal.singleValue(), FloatingType.FLOAT));
            case NONE -> ExpressionInfo.rvalue(FloatingType.DOUBLE,
                    new FloatingValue(literal.value(), FloatingType.DOUBLE));
            case L -> ExpressionInfo.rvalue(FloatingType.LONG_DOUBLE,
                    new FloatingValue(literal.value(), FloatingType.LONG_DOUBLE));
        };
    }

    private ExpressionInfo characterConstant(CharacterConstant constant) {
        var token = new Token(TokenKind.CHARACTER_CONSTANT, constant.spelling(), constant.span());
        // Unlike integer and floating constants, diagnostics from decoding a character constant go
        // to the real sink.
        var literal = CharacterLiteral.parse(token, analysis.sink);
        CType characterType = switch (literal.prefix()) {
            // A plain character constant has type int, as in C. A UTF-8 constant is typed unsigned
            // char, and the other prefixes use the layout's character types.
            case NONE -> IntegerType.INT;
            case UTF8 -> IntegerType.UNSIGNED_CHAR;
            case UTF16 -> layout.char16Type();
            case UTF32 -> layout.char32Type();
            case WIDE -> layout.wideCharacterType();
        };
        return ExpressionInfo.rvalue(characterType,
                analysis.constants.wrap(BigInteger.valueOf(literal.value()), characterType));
    }

    private ExpressionInfo predefinedConstant(PredefinedConstant constant) {
        return switch (constant.kind()) {
            // true and false are typed bool with the values 1 and 0, so they take part in integer
            // folding.
            case TRUE -> ExpressionInfo.rvalue(IntegerType.BOOL, IntegerValue.of(1, IntegerType.BOOL));
            case FALSE -> ExpressionInfo.rvalue(IntegerType.BOOL, IntegerValue.of(0, IntegerType.BOOL));
            case NULLPTR -> ExpressionInfo.rvalue(NullptrType.NULLPTR,
                    new NullPointerValue(NullptrType.NULLPTR));
        };
    }

    private ExpressionInfo stringLiteral(StringLiteral literal) {
        var tokens = new ArrayList<Token>();
        // Each adjacent piece becomes its own token, all sharing the whole literal's span, so
        // decode can concatenate them and combine their prefixes.
        for (var piece : literal.pieces()) {
            tokens.add(new Token(TokenKind.STRING_LITERAL, piece, literal.span()));
        }
        var decoded = telretra.lang.lex.StringLiteral.decode(tokens, analysis.sink);
        // Literals are interned; expressions refer to them by index.
        int index = analysis.tables.intern(decoded);
        // Maps this node to its interned index so later stages can find the string data.
        analysis.tables.stringIndices.put(literal, index);
        CType elementType = switch (decoded.prefix()) {
            case NONE -> IntegerType.CHAR;
            case UTF8 -> IntegerType.UNSIGNED_CHAR;
            case UTF16 -> layout.char16Type();
            case UTF32 -> layout.char32Type();
            case WIDE -> layout.wideCharacterType();
        };
        // A string literal is an array lvalue located at the interned string, so value() turns it
        // into an address constant usable in static initializers.
        return ExpressionInfo.lvalue(ArrayType.of(elementType, decoded.length()),
                ExpressionInfo.Location.ofString(index));
    }

    private ExpressionInfo identifier(IdentifierExpression identifier) {
        // A user declaration named __func__ takes precedence. The implicit one is created only on
        // the first use that finds no symbol.
        var symbol = analysis.scope().lookup(identifier.name()).orElse(null);
        if (symbol == null && identifier.name().equals(PREDEFINED_FUNCTION_NAME)) {
            symbol = predefinedFunctionName();
        }
        if (symbol == null) {
            // After reporting, an int rvalue lets analysis continue. call() relies on the missing
            // uses entry to avoid reporting a second error for the callee.
            reportUndeclared(identifier);
            return ExpressionInfo.rvalue(IntegerType.INT);
        }
        // Records which symbol this identifier resolved to. call() checks this entry to tell
        // undeclared callees apart.
        analysis.tables.uses.put(identifier, symbol);
        return switch (symbol) {
            case VariableSymbol variable -> {
                variable.markUsed();
                // Variables are lvalues located at their symbol with offset zero. No constant is
                // attached here; value() folds constexpr reads later.
                yield new ExpressionInfo(variable.type(), ValueCategory.LVALUE, null,
                        ExpressionInfo.Location.of(variable), false);
            }
            case FunctionSymbol function -> {
                function.markUsed();
                yield new ExpressionInfo(function.type(), ValueCategory.FUNCTION_DESIGNATOR, null,
                        ExpressionInfo.Location.of(function), false);
            }
            case EnumConstantSymbol constant -> {
                // An enumeration constant is an rvalue whose value is wrapped in the type the type
                // resolver assigns to that constant.
                var type = analysis.types.enumConstantType(constant);
                yield ExpressionInfo.rvalue(type,
                        analysis.constants.wrap(BigInteger.valueOf(constant.value()), type));
            }
            // Using a typedef name as a value is reported. The result is its unqualified type when
            // that is a complete object type, and int otherwise, to limit follow-on errors.
            case TypedefSymbol typedef -> {
                report(DiagnosticCode.TYPE_MISMATCH, identifier.span(), "expected", Phrase.VALUE, "actual",
                        Phrase.TYPE_NAME_OF, "name", typedef.name());
                yield ExpressionInfo.rvalue(
                        typedef.type().isObject() && typedef.type().isComplete() ? typedef.type().unqualified()
                                : IntegerType.INT);
            }
            // Labels are not values here; an int rvalue stands for them without any diagnostic.
            case LabelSymbol ignored -> ExpressionInfo.rvalue(IntegerType.INT);
        };
    }

    /**
     * Builds the implicit `static const char __func__[]` for the current function. Outside a
     * function it returns null, so the identifier is reported as undeclared. Declaring the symbol
     * in the body scope means later lookups find it and this runs at most once per function.
     */
    private @Nullable Symbol predefinedFunctionName() {
        var function = analysis.function();
        if (function == null) {
            return null;
        }
        var bytes = function.function.name().getBytes(StandardCharsets.UTF_8);
        // The array is one unit longer than the UTF-8 name, and Java zero-fills it, so the last
        // unit is the terminating zero. For example, "main" gives 4 bytes, 5 units and the type
        // const char[5].
        int[] units = new int[bytes.length + 1];
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns Java's signed byte into its unsigned value; for example, byte -61
            // becomes 195.
            units[i] = bytes[i] & 0xff;
        }
        var literal = new telretra.lang.lex.StringLiteral(EncodingPrefix.NONE, units);
        analysis.tables.intern(literal);
        var type = ArrayType.of(IntegerType.CHAR.qualified(Qualifiers.CONST), units.length);
        var symbol = analysis.newVariable(PREDEFINED_FUNCTION_NAME, type,
                StorageDuration.STATIC, Linkage.NONE, function.function.span(), false, false, true, Set.of());
        long size = layout.sizeOf(type);
        // The variable's initialization is one write covering the whole array at offset 0, holding
        // the string's units.
        analysis.tables.initializationsBySymbol.put(symbol, new Initialization(type, size, true,
                List.of(new InitialWrite(0, type, size, 0, 0, new InitialValue.StringValue(literal, units.length)))));
        function.bodyScope.declare(PREDEFINED_FUNCTION_NAME, symbol);
        return symbol;
    }

    private void reportUndeclared(IdentifierExpression identifier) {
        var name = identifier.name();
        // A known library name adds the header that declares it to the diagnostic; otherwise the
        // value is "none".
        var header = KnownLibraryNames.headerOf(name);
        var arguments = new ArrayList<Object>(
                List.of("name", name, "header", header == null ? "none" : header));
        // Suggests the closest name visible in scope and points at its declaration when the lookup
        // finds it; otherwise the span is NONE.
        var similar = Similarity.closest(name, analysis.scope());
        var similarSpan = similar == null ? Span.NONE
                : analysis.scope().lookup(similar).map(Symbol::span).orElse(Span.NONE);
        analysis.reportWithSimilar(DiagnosticCode.UNDECLARED_IDENTIFIER, identifier.span(),
                "similar_declared_here", similar, similarSpan, arguments);
    }

    // ---- unary operators ----

    private ExpressionInfo unary(UnaryExpression unary) {
        return switch (unary.operator()) {
            case ADDRESS_OF -> addressOf(unary);
            case DEREFERENCE -> dereference(unary);
            case PLUS, MINUS -> arithmeticUnary(unary);
            case BITWISE_NOT -> bitwiseNot(unary);
            case LOGICAL_NOT -> logicalNot(unary);
        };
    }

    private ExpressionInfo addressOf(UnaryExpression unary) {
        // The operand's raw type is recorded as its converted type, so no decay is recorded for
        // it.
        var operand = unary.operand();
        // Analyzes only, never as a value: `&` suppresses both the
        // array and the function conversions (C17 6.5.3.2).
        var info = analyze(operand);
        analysis.recordConverted(operand, info.type());
        var pointerType = PointerType.to(info.type());
        // Rvalue operands, including constants, are reported, but a pointer-typed rvalue is still
        // returned, so the enclosing expression types normally.
        if (info.category() == ValueCategory.RVALUE) {
            report(DiagnosticCode.NOT_ASSIGNABLE, operand.span(), "operator", "&", "reason", "not_an_lvalue");
            return ExpressionInfo.rvalue(pointerType);
        }
        // Bit-fields have no address; this is reported the same way and also yields a pointer
        // rvalue.
        if (info.isBitField()) {
            report(DiagnosticCode.NOT_ASSIGNABLE, operand.span(), "operator", "&", "reason", "bit_field");
            return ExpressionInfo.rvalue(pointerType);
        }
        var location = info.location();
        // A variable named by `&` is marked address-taken. A register variable is reported, but
        // the address is still produced.
        if (location != null && location.symbol() instanceof VariableSymbol variable) {
            variable.markAddressTaken();
            if (isRegister(variable)) {
                report(DiagnosticCode.NOT_ASSIGNABLE, operand.span(), "operator", "&", "reason", "register");
            }
        }
        // A known location becomes an address constant, as in `&x` or `&s.m` for a static object;
        // otherwise the pointer has no constant.
        return ExpressionInfo.rvalue(pointerType,
                location == null ? null : location.addressConstant(pointerType));
    }

    private boolean isRegister(VariableSymbol variable) {
        return analysis.declarations.isRegister(variable);
    }

    private ExpressionInfo dereference(UnaryExpression unary) {
        // The operand is value-converted, so dereferencing an array or a function name works
        // through their decayed pointer.
        var operand = value(unary.operand());
        if (operand.type() instanceof PointerType pointer) {
            var pointee = pointer.pointee();
            if (pointee.isFunction()) {
                // Dereferencing a function pointer yields a function designator, which a later
                // value() decays back to a pointer.
                return new ExpressionInfo(pointee, ValueCategory.FUNCTION_DESIGNATOR, null,
                        locationOf(operand.constant()), false);
            }
            if (pointee.isVoid()) {
                // A dereferenced `void *` yields an rvalue of type void.
                return ExpressionInfo.rvalue(pointee);
            }
            // The result's location comes from the pointer constant when there is one, so `*&x`
            // designates x again and can be folded.
            return ExpressionInfo.lvalue(pointee, locationOf(operand.constant()));
        }
        report(DiagnosticCode.TYPE_MISMATCH, unary.operand().span(), "operator", "*", "expected", Phrase.POINTER,
                "actual", Analysis.spell(operand.info().type()));
        return ExpressionInfo.rvalue(IntegerType.INT);
    }

    /**
     * Maps a pointer constant to the location it points at. An AddressValue names a symbol plus an
     * offset, a null pointer gives a null-based location (used for offsetof-style idioms), and
     * anything else, including null, gives no location.
     */
    private static ExpressionInfo.@Nullable Location locationOf(@Nullable ConstantValue pointer) {
        return switch (pointer) {
            case AddressValue address -> ExpressionInfo.Location.of(address);
            case NullPointerValue ignored -> ExpressionInfo.Location.nullBased();
            case null, default -> null;
        };
    }

    private ExpressionInfo arithmeticUnary(UnaryExpression unary) {
        // The operand is promoted first, so `-c` for a char c is computed and typed as int.
        var operand = promoted(unary.operand());
        var symbol = unary.operator().punctuator().spelling();
        if (!operand.type().isArithmetic()) {
            return operandMismatch(unary.operand(), symbol, Phrase.ARITHMETIC_TYPE, operand);
        }
        // Folding uses the promoted type; for example, -(char)5 folds to the int -5.
        var constant = operand.constant() == null ? null
                : analysis.constants.unary(unary.operator(), operand.constant(), operand.type(), unary.span());
        return ExpressionInfo.rvalue(operand.type(), constant);
    }

    private ExpressionInfo bitwiseNot(UnaryExpression unary) {
        // Promotion comes before the type test, so `~` applied to a char is computed as int.
        var operand = promoted(unary.operand());
        if (!operand.type().isInteger()) {
            return operandMismatch(unary.operand(), "~", Phrase.INTEGER_TYPE, operand);
        }
        var constant = operand.constant() == null ? null
                : analysis.constants.unary(UnaryOperator.BITWISE_NOT, operand.constant(), operand.type(), unary.span());
        return ExpressionInfo.rvalue(operand.type(), constant);
    }

    private ExpressionInfo logicalNot(UnaryExpression unary) {
        // The operand only needs to be scalar, so pointers are allowed. The result is always int,
        // 0 or 1, and folds when the operand is constant.
        var operand = scalar(unary.operand(), "!");
        var constant = operand.constant() == null ? null
                : analysis.constants.unary(UnaryOperator.LOGICAL_NOT, operand.constant(), IntegerType.INT,
                unary.span());
        return ExpressionInfo.rvalue(IntegerType.INT, constant);
    }

    /**
     * Reports a mismatch with the operand's unconverted type and returns an int rvalue placeholder
     * so the parent keeps analyzing.
     */
    private ExpressionInfo operandMismatch(Expression operand, String operator, Phrase expected, Value value) {
        report(DiagnosticCode.TYPE_MISMATCH, operand.span(), "operator", operator, "expected", expected, "actual",
                Analysis.spell(value.info().type()));
        return ExpressionInfo.rvalue(IntegerType.INT);
    }

    private ExpressionInfo increment(Expression whole, Expression operand) {
        // Analyzed but not value-converted, because the operand must stay an lvalue for the
        // modifiability check. Its recorded converted type is its own type.
        var info = analyze(operand);
        analysis.recordConverted(operand, info.type());
        // Takes the operator's spelling from whichever increment node this is, so diagnostics show
        // `++` or `--`.
        var symbol = whole instanceof PrefixIncrementExpression prefix
                ? prefix.operator().punctuator().spelling()
                : ((PostfixIncrementExpression) whole).operator().punctuator().spelling();
        var type = info.type();
        if (!type.isArithmetic() && !type.isPointer()) {
            report(DiagnosticCode.TYPE_MISMATCH, operand.span(), "operator", symbol, "expected",
                    Phrase.REAL_OR_POINTER_TYPE, "actual", Analysis.spell(type));
            return ExpressionInfo.rvalue(IntegerType.INT);
        }
        // Modifiability and pointee problems are reported, but the rvalue is still returned. The
        // result never carries a constant.
        requireModifiable(operand, info, symbol);
        if (type instanceof PointerType pointer) {
            requireCompleteObjectPointee(pointer, operand.span(), symbol);
        }
        return ExpressionInfo.rvalue(type.unqualified());
    }

    /// Reports one not-assignable diagnostic when `info` names an
    /// object that cannot be modified (C17 6.3.2.1), and returns
    /// whether it can.
    boolean requireModifiable(Expression operand, ExpressionInfo info, String operator) {
        // Function designators and rvalues fail first, with the reasons "function" and
        // "not_an_lvalue". Only lvalues go on to the type checks.
        if (info.category() != ValueCategory.LVALUE) {
            report(DiagnosticCode.NOT_ASSIGNABLE, operand.span(), "operator", operator, "reason",
                    info.category() == ValueCategory.FUNCTION_DESIGNATOR ? "function" : "not_an_lvalue");
            return false;
        }
        var type = info.type();
        @Nullable String reason = null;
        // The reasons are checked in order: array, incomplete type, const type, then a const
        // member nested in a record. Only the first that applies is reported.
        if (type.isArray()) {
            reason = "array";
        } else if (!type.isComplete()) {
            reason = "incomplete_type";
        } else if (type.qualifiers().isConst()) {
            reason = "const";
        } else if (Conversions.hasConstMember(type)) {
            reason = "const_member";
        }
        if (reason == null) {
            return true;
        }
        var diagnostic = Diagnostic.of(DiagnosticCode.NOT_ASSIGNABLE, operand.span(), "operator", operator, "reason",
                reason, "type", Analysis.spell(type));
        var location = info.location();
        var declared = location == null ? null : location.symbol();
        // When the object comes from a declared symbol, a note points at its declaration. For
        // example, `const int x; x = 1;` reports "const" with a note at x.
        if (declared != null) {
            diagnostic = diagnostic.withNote(
                    new DiagnosticNote("declared_here", declared.span(), Map.of("name", declared.name())));
        }
        analysis.sink.report(diagnostic);
        return false;
    }

    /// Reports whether `pointer` points to a complete object type,
    /// for pointer arithmetic and subscription (C17 6.5.6).
    private boolean requireCompleteObjectPointee(PointerType pointer, Span span, String operator) {
        var pointee = pointer.pointee();
        // Pointers to functions and to void are rejected for arithmetic, so `void *p; p + 1` is a
        // mismatch. A false result tells subscript to give up.
        if (pointee.isFunction() || pointee.isVoid()) {
            report(DiagnosticCode.TYPE_MISMATCH, span, "operator", operator, "expected", Phrase.POINTER_TO_OBJECT_TYPE,
                    "actual", Analysis.spell(pointer));
            return false;
        }
        if (!pointee.isComplete()) {
            report(DiagnosticCode.INCOMPLETE_TYPE, span, "type", Analysis.spell(pointee));
            return false;
        }
        return true;
    }

    // ---- binary operators ----

    private ExpressionInfo binary(BinaryExpression binary) {
        return switch (binary.operator()) {
            // The flag picks integer-only operands for %, &, ^ and |, while * and / accept any
            // arithmetic type.
            case MULTIPLY, DIVIDE -> arithmetic(binary, false);
            case REMAINDER, BITWISE_AND, BITWISE_XOR, BITWISE_OR -> arithmetic(binary, true);
            case ADD, SUBTRACT -> additive(binary);
            case SHIFT_LEFT, SHIFT_RIGHT -> shift(binary);
            case LESS, GREATER, LESS_EQUAL, GREATER_EQUAL -> relational(binary);
            case EQUAL, NOT_EQUAL -> equality(binary);
            case LOGICAL_AND, LOGICAL_OR -> logical(binary);
        };
    }

    private ExpressionInfo arithmetic(BinaryExpression binary, boolean integerOnly) {
        var left = value(binary.left());
        var right = value(binary.right());
        var operator = binary.operator().punctuator().spelling();
        var expected = integerOnly ? Phrase.INTEGER_TYPE : Phrase.ARITHMETIC_TYPE;
        boolean leftOk = integerOnly ? left.type().isInteger() : left.type().isArithmetic();
        boolean rightOk = integerOnly ? right.type().isInteger() : right.type().isArithmetic();
        // The left operand is checked first, so at most one operand mismatch is reported per
        // expression.
        if (!leftOk) {
            return operandMismatch(binary.left(), operator, expected, left);
        }
        if (!rightOk) {
            return operandMismatch(binary.right(), operator, expected, right);
        }
        return usualArithmetic(binary, left, right);
    }

    private ExpressionInfo usualArithmetic(BinaryExpression binary, Value left, Value right) {
        // Both operands are converted to the common type and the conversions recorded. Comparisons
        // produce int but fold in the common type; for example, `1 < 2.0` compares 1.0 with 2.0
        // and folds to 1.
        var common = layout.usualArithmeticConversions(left.type(), right.type());
        // Record both operands' conversions to the common type.
        var a = convertTo(binary.left(), left, common);
        var b = convertTo(binary.right(), right, common);
        var result = isComparison(binary.operator()) ? IntegerType.INT : common;
        // Folding needs both converted constants; if either side is not constant, the result has
        // no constant.
        var constant = a == null || b == null ? null
                : analysis.constants.binary(binary.operator(), a, b, common, binary.span());
        return ExpressionInfo.rvalue(result, constant);
    }

    private static boolean isComparison(BinaryOperator operator) {
        return switch (operator) {
            case LESS, GREATER, LESS_EQUAL, GREATER_EQUAL, EQUAL, NOT_EQUAL -> true;
            default -> false;
        };
    }

    private ExpressionInfo additive(BinaryExpression binary) {
        var left = value(binary.left());
        var right = value(binary.right());
        var operator = binary.operator().punctuator().spelling();
        boolean subtract = binary.operator() == BinaryOperator.SUBTRACT;
        // Checked in order: arithmetic plus arithmetic, pointer plus or minus integer, integer
        // plus pointer, then pointer minus pointer. Integer minus pointer matches none of them and
        // is reported.
        if (left.type().isArithmetic() && right.type().isArithmetic()) {
            return usualArithmetic(binary, left, right);
        }
        if (left.type() instanceof PointerType pointer && right.type().isInteger()) {
            return pointerOffset(binary, left, right, pointer, subtract ? -1 : 1);
        }
        if (!subtract && left.type().isInteger() && right.type() instanceof PointerType pointer) {
            // For `integer + pointer` the operands are swapped so pointerOffset always receives
            // the pointer first.
            return pointerOffset(binary, right, left, pointer, 1);
        }
        if (subtract && left.type() instanceof PointerType a && right.type() instanceof PointerType b) {
            // The pointee compatibility check runs only when the left pointee is a complete object
            // type, which avoids two diagnostics for one problem.
            boolean ok = requireCompleteObjectPointee(a, binary.left().span(), operator);
            if (ok && !a.pointee().unqualified().isCompatibleWith(b.pointee().unqualified())) {
                report(DiagnosticCode.TYPE_MISMATCH, binary.span(), "operator", operator, "expected", Analysis.spell(a),
                        "actual", Analysis.spell(b));
            }
            analysis.recordConverted(binary.left(), a);
            analysis.recordConverted(binary.right(), b);
            // A pointer difference has the layout's pointer difference type and is never folded.
            return ExpressionInfo.rvalue(layout.pointerDifferenceType());
        }
        // Blames the left operand if it is neither arithmetic nor a pointer, otherwise the right.
        var offending = !left.type().isArithmetic() && !left.type().isPointer() ? left : right;
        return operandMismatch(offending.expression(), operator, Phrase.ARITHMETIC_OR_POINTER_TYPE, offending);
    }

    private ExpressionInfo pointerOffset(BinaryExpression binary, Value pointerValue, Value offset,
            PointerType pointer, int sign) {
        // A pointee problem is reported, but the pointer-typed result is still returned.
        requireCompleteObjectPointee(pointer, pointerValue.expression().span(), binary.operator().punctuator().spelling());
        analysis.recordConverted(pointerValue.expression(), pointer);
        analysis.recordConverted(offset.expression(), offset.type());
        @Nullable ConstantValue constant = null;
        // Folds only when the pointer is an address constant, the index is a constant under 62
        // bits, and the pointee has a constant size (not a variable-length array). For example, a
        // pointer to the start of an int array plus 3, with 4-byte int, moves the address by 12;
        // minus 3 moves it by -12.
        if (pointerValue.constant() instanceof AddressValue address
                && offset.constant() instanceof IntegerValue index
                && Conversions.hasConstantSize(pointer.pointee()) && index.value().bitLength() < 62) {
            long elementSize = layout.sizeOf(pointer.pointee());
            constant = address.plus(sign * index.longValue() * elementSize, pointer);
        }
        return ExpressionInfo.rvalue(pointer, constant);
    }

    private ExpressionInfo shift(BinaryExpression binary) {
        // Each operand is promoted separately, with no common type. The result has the promoted
        // left type, so `c << 40L` for a char c has type int.
        var left = promoted(binary.left());
        var right = promoted(binary.right());
        var operator = binary.operator().punctuator().spelling();
        if (!left.type().isInteger()) {
            return operandMismatch(binary.left(), operator, Phrase.INTEGER_TYPE, left);
        }
        if (!right.type().isInteger()) {
            return operandMismatch(binary.right(), operator, Phrase.INTEGER_TYPE, right);
        }
        // Both constants are needed to fold, and the promoted left type decides the width of the
        // result.
        var constant = left.constant() == null || right.constant() == null ? null
                : analysis.constants.binary(binary.operator(), left.constant(), right.constant(), left.type(),
                binary.span());
        return ExpressionInfo.rvalue(left.type(), constant);
    }

    private ExpressionInfo relational(BinaryExpression binary) {
        var left = value(binary.left());
        var right = value(binary.right());
        var operator = binary.operator().punctuator().spelling();
        if (left.type().isArithmetic() && right.type().isArithmetic()) {
            return usualArithmetic(binary, left, right);
        }
        // Pointer comparisons always give a non-constant int. Function pointers are reported, and
        // a void pointer may be compared with any object pointer without a diagnostic.
        if (left.type() instanceof PointerType a && right.type() instanceof PointerType b) {
            boolean functions = a.pointee().isFunction() || b.pointee().isFunction();
            if (functions || (!a.pointee().unqualified().isCompatibleWith(b.pointee().unqualified())
                    && !a.pointee().isVoid() && !b.pointee().isVoid())) {
                report(DiagnosticCode.TYPE_MISMATCH, binary.span(), "operator", operator, "expected", Analysis.spell(a),
                        "actual", Analysis.spell(b));
            }
            return ExpressionInfo.rvalue(IntegerType.INT);
        }
        // Picks the operand to blame the same way as for addition.
        var offending = !left.type().isArithmetic() && !left.type().isPointer() ? left : right;
        return operandMismatch(offending.expression(), operator, Phrase.REAL_OR_POINTER_TYPE, offending);
    }

    private ExpressionInfo equality(BinaryExpression binary) {
        var left = value(binary.left());
        var right = value(binary.right());
        var operator = binary.operator().punctuator().spelling();
        if (left.type().isArithmetic() && right.type().isArithmetic()) {
            return usualArithmetic(binary, left, right);
        }
        // Non-arithmetic equality needs a common pointer or nullptr type. Both sides are converted
        // to it and may fold, for example an address constant compared with a null pointer
        // constant.
        var common = pointerComparisonType(left, right);
        if (common == null) {
            report(DiagnosticCode.TYPE_MISMATCH, binary.span(), "operator", operator, "expected",
                    Analysis.spell(left.type()), "actual", Analysis.spell(right.type()));
            return ExpressionInfo.rvalue(IntegerType.INT);
        }
        var a = convertTo(binary.left(), left, common);
        var b = convertTo(binary.right(), right, common);
        var constant = a == null || b == null ? null
                : analysis.constants.binary(binary.operator(), a, b, common, binary.span());
        return ExpressionInfo.rvalue(IntegerType.INT, constant);
    }

    private static @Nullable CType pointerComparisonType(Value left, Value right) {
        var a = left.type();
        var b = right.type();
        // Null pointer constant status comes from the converted type and constant; for example,
        // the integer literal 0 counts, while an int variable does not.
        boolean leftNull = left.isNullPointerConstant();
        boolean rightNull = right.isNullPointerConstant();
        if (a instanceof PointerType pa && b instanceof PointerType pb) {
            // A void pointer side wins over any object pointer. Two pointers to different,
            // incompatible object types give null, which the caller reports.
            if (pa.pointee().isVoid() && !pb.pointee().isFunction()) {
                return pa;
            }
            if (pb.pointee().isVoid() && !pa.pointee().isFunction()) {
                return pb;
            }
            return pa.pointee().unqualified().isCompatibleWith(pb.pointee().unqualified()) ? pa : null;
        }
        // A pointer compared with a null pointer constant takes the pointer's type; for example,
        // `p == 0` compares at p's type.
        if (a instanceof PointerType && rightNull) {
            return a;
        }
        if (b instanceof PointerType && leftNull) {
            return b;
        }
        // nullptr_t operands compare with each other or with a null pointer constant at nullptr_t.
        if (a instanceof NullptrType && (b instanceof NullptrType || rightNull)) {
            return a;
        }
        if (b instanceof NullptrType && leftNull) {
            return b;
        }
        return null;
    }

    private ExpressionInfo logical(BinaryExpression binary) {
        var operator = binary.operator().punctuator().spelling();
        // Both operands are analyzed and must be scalar, even when the right one would never be
        // evaluated at run time.
        var left = scalar(binary.left(), operator);
        var right = scalar(binary.right(), operator);
        boolean isAnd = binary.operator() == BinaryOperator.LOGICAL_AND;
        @Nullable ConstantValue constant = null;
        var leftConstant = left.constant();
        var rightConstant = right.constant();
        // For example, `0 && f()` folds to 0 and `1 || f()` folds to 1 although the call is not
        // constant. `1 && x` has no constant, because the right operand decides and is not
        // constant.
        if (leftConstant != null) {
            boolean leftTrue = !leftConstant.isZero();
            // Short-circuit (C17 6.5.13/6.5.14): a decided left
            // operand decides the result whether or not the right is
            // constant.
            if (isAnd && !leftTrue) {
                constant = ConstantFolder.comparison(false);
            } else if (!isAnd && leftTrue) {
                constant = ConstantFolder.comparison(true);
            } else if (rightConstant != null) {
                constant = ConstantFolder.comparison(!rightConstant.isZero());
            }
        }
        return ExpressionInfo.rvalue(IntegerType.INT, constant);
    }

    // ---- assignment ----

    private ExpressionInfo assignment(AssignmentExpression assignment) {
        // The target is analyzed, not value-converted, so it stays an lvalue and an array target
        // is reported as an array instead of decaying.
        var target = analyze(assignment.target());
        analysis.recordConverted(assignment.target(), target.type());
        var operator = assignment.operator().punctuator().spelling();
        // When the target cannot be modified, the value is still analyzed but its assignability is
        // not checked, so one bad target gives one diagnostic.
        boolean modifiable = requireModifiable(assignment.target(), target, operator);
        var targetType = target.type().unqualified();
        // Compound operators such as `+=` map to their binary operator; plain `=` maps to none.
        var binary = assignment.operator().binaryOperator().orElse(null);
        if (binary == null) {
            var value = value(assignment.value());
            if (modifiable) {
                checkAssignable(target.type(), value, assignment.value().span(), operator);
            }
            // The value's conversion to the unqualified target type is recorded even when the
            // check failed.
            convertTo(assignment.value(), value, targetType);
            // The result of an assignment is an rvalue of the unqualified target type and never
            // carries a constant.
            return ExpressionInfo.rvalue(targetType);
        }
        if (modifiable) {
            compoundAssignment(assignment, target, binary, operator);
        } else {
            // With an unmodifiable target, the right side is still analyzed so it is recorded and
            // its own errors surface.
            value(assignment.value());
        }
        return ExpressionInfo.rvalue(targetType);
    }

    private void compoundAssignment(AssignmentExpression assignment, ExpressionInfo target, BinaryOperator operator,
            String operatorSymbol) {
        var targetType = target.type().unqualified();
        boolean additive = operator == BinaryOperator.ADD || operator == BinaryOperator.SUBTRACT;
        // These operators need integer operands on both sides; the others need arithmetic
        // operands.
        boolean integerOnly = switch (operator) {
            case REMAINDER, BITWISE_AND, BITWISE_XOR, BITWISE_OR, SHIFT_LEFT, SHIFT_RIGHT -> true;
            default -> false;
        };
        // `p += n` and `p -= n` on a pointer need an integer n and a complete object pointee, and
        // record nothing more.
        if (additive && targetType instanceof PointerType pointer) {
            var offset = value(assignment.value());
            if (!offset.type().isInteger()) {
                operandMismatch(assignment.value(), operatorSymbol, Phrase.INTEGER_TYPE, offset);
                return;
            }
            requireCompleteObjectPointee(pointer, assignment.target().span(), operatorSymbol);
            return;
        }
        // Shift values are promoted on their own, as in shift(). The other operators take the
        // plain value and are converted to a common type below.
        var value = operator == BinaryOperator.SHIFT_LEFT || operator == BinaryOperator.SHIFT_RIGHT
                ? promoted(assignment.value())
                : value(assignment.value());
        var expected = integerOnly ? Phrase.INTEGER_TYPE : Phrase.ARITHMETIC_TYPE;
        boolean ok = integerOnly ? targetType.isInteger() : targetType.isArithmetic();
        boolean valueOk = integerOnly ? value.type().isInteger() : value.type().isArithmetic();
        // The target is checked first. At most one mismatch is reported, and its type is shown
        // with its qualifiers.
        if (!ok) {
            report(DiagnosticCode.TYPE_MISMATCH, assignment.target().span(), "operator", operatorSymbol, "expected",
                    expected, "actual", Analysis.spell(target.type()));
            return;
        }
        if (!valueOk) {
            operandMismatch(assignment.value(), operatorSymbol, expected, value);
            return;
        }
        // Non-shift operators record the value's conversion to the common type of target and
        // value; for example, `i += 2.5` with int i records a conversion to double.
        if (operator != BinaryOperator.SHIFT_LEFT && operator != BinaryOperator.SHIFT_RIGHT) {
            convertTo(assignment.value(), value,
                    layout.usualArithmeticConversions(targetType, value.type()));
        }
    }

    // ---- casts and conditional ----

    private ExpressionInfo cast(CastExpression cast) {
        var target = analysis.types.resolve(cast.typeName());
        // The operand is analyzed before the target is checked, so its diagnostics appear even
        // when the cast itself is invalid.
        var operand = value(cast.operand());
        var to = target.unqualified();
        // A cast to void accepts any operand, records the operand unconverted, and yields a void
        // rvalue.
        if (to.isVoid()) {
            analysis.recordConverted(cast.operand(), operand.type());
            return ExpressionInfo.rvalue(VoidType.VOID);
        }
        boolean valid = castAllowed(to, operand);
        // An invalid cast is reported, and the target type is still returned so the parent sees
        // the intended type.
        if (!valid) {
            report(DiagnosticCode.TYPE_MISMATCH, cast.span(), "operator", "cast", "expected", Analysis.spell(to),
                    "actual", Analysis.spell(operand.type()));
            return ExpressionInfo.rvalue(to);
        }
        var constant = convertTo(cast.operand(), operand, to);
        if (to.isRecord()) {
            // Record casts fold no constant.
            return ExpressionInfo.rvalue(to);
        }
        // A non-constant operand cast to an integer may still fold as an offsetof-style offset;
        // for example, `(size_t)&((struct S *)0)->m` yields m's offset.
        if (constant == null && to.isInteger()) {
            constant = nullBasedOffset(cast.operand(), to);
        }
        return ExpressionInfo.rvalue(to, constant);
    }

    /// A null-based address reinterpreted as an integer is exactly
    /// the offset used by offsetof-style idioms.
    private @Nullable ConstantValue nullBasedOffset(Expression operand, CType to) {
        // Parentheses around the `&` expression are skipped.
        var unwrapped = operand;
        while (unwrapped instanceof ParenthesizedExpression parenthesized) {
            unwrapped = parenthesized.expression();
        }
        if (!(unwrapped instanceof UnaryExpression unary)
                || unary.operator() != UnaryOperator.ADDRESS_OF) {
            return null;
        }
        // Reads the memoized info of the `&` operand, which value() already analyzed during the
        // cast. Bit-fields have no address and give no offset.
        var target = analysis.tables.expressions.get(unary.operand());
        if (target == null || target.isBitField()) {
            return null;
        }
        var location = target.location();
        // Only locations based on a null pointer give an offset; an address of a real object does
        // not.
        return location != null && location.isNullBased() ? IntegerValue.of(location.offset(), to) : null;
    }

    private static boolean castAllowed(CType to, Value operand) {
        var from = operand.type();
        // Both types must be scalar, so casts to or from arrays, records or void (other than the
        // void target handled earlier) are refused.
        if (!to.isScalar() || !from.isScalar()) {
            return false;
        }
        // Only nullptr itself or a null pointer constant casts to nullptr_t. nullptr casts only to
        // pointers and to bool.
        if (to instanceof NullptrType) {
            return from instanceof NullptrType || operand.isNullPointerConstant();
        }
        if (from instanceof NullptrType) {
            return to.isPointer() || to instanceof IntegerType i && i.isBool();
        }
        // Pointer and floating types never convert into each other; every other scalar pair is
        // allowed.
        return !(to.isPointer() && from.isFloating() || to.isFloating() && from.isPointer());
    }

    private ExpressionInfo conditional(ConditionalExpression conditional) {
        // The condition must be scalar, and both arms are always analyzed.
        var condition = scalar(conditional.condition(), "?:");
        var then = value(conditional.thenExpression());
        var otherwise = value(conditional.elseExpression());
        var result = conditionalType(then, otherwise);
        if (result == null) {
            report(DiagnosticCode.TYPE_MISMATCH, conditional.span(), "operator", "?:", "expected",
                    Analysis.spell(then.type()), "actual", Analysis.spell(otherwise.type()));
            // An incompatible pair is reported, and the then arm's type is used for the result.
            return ExpressionInfo.rvalue(then.type());
        }
        // Both arms are converted to the result type, and the chosen arm's constant is the result.
        // For example, `1 ? 2 : 3.0` has type double and folds to 2.0; a non-constant unchosen arm
        // does not prevent folding.
        var a = convertTo(conditional.thenExpression(), then, result);
        var b = convertTo(conditional.elseExpression(), otherwise, result);
        var chosen = condition.constant();
        var constant = chosen == null ? null : (chosen.isZero() ? b : a);
        return ExpressionInfo.rvalue(result, constant);
    }

    private @Nullable CType conditionalType(Value then, Value otherwise) {
        var a = then.type();
        var b = otherwise.type();
        // Checked in order: arithmetic, compatible records, both void, then pointer forms and
        // nullptr. Anything else gives null and is reported by the caller.
        if (a.isArithmetic() && b.isArithmetic()) {
            return layout.usualArithmeticConversions(a, b);
        }
        if (a.isRecord() && b.isRecord()) {
            return a.isCompatibleWith(b) ? a : null;
        }
        if (a.isVoid() && b.isVoid()) {
            return VoidType.VOID;
        }
        if (a instanceof PointerType pa && b instanceof PointerType pb) {
            // Both pointees' qualifiers are merged into the result; for example, `const int *` and
            // `int *` give `const int *`.
            var qualifiers = pa.pointee().qualifiers().union(pb.pointee().qualifiers());
            // A null pointer constant arm takes the other arm's pointee, so `c ? 0 : p` has p's
            // pointee type.
            if (then.isNullPointerConstant()) {
                return PointerType.to(pb.pointee().qualified(qualifiers));
            }
            if (otherwise.isNullPointerConstant()) {
                return PointerType.to(pa.pointee().qualified(qualifiers));
            }
            // A void pointer with an object pointer gives a pointer to qualified void. Compatible
            // pointees combine into their composite type.
            if (pa.pointee().isVoid() && !pb.pointee().isFunction() || pb.pointee().isVoid() && !pa.pointee().isFunction()) {
                return PointerType.to(new VoidType(qualifiers));
            }
            if (pa.pointee().unqualified().isCompatibleWith(pb.pointee().unqualified())) {
                return PointerType.to(Conversions.composite(pa.pointee().unqualified(),
                        pb.pointee().unqualified()).qualified(qualifiers));
            }
            return null;
        }
        // A pointer paired with a null pointer constant or with nullptr keeps the pointer's type.
        if (a instanceof PointerType && (otherwise.isNullPointerConstant() || b instanceof NullptrType)) {
            return a;
        }
        if (b instanceof PointerType && (then.isNullPointerConstant() || a instanceof NullptrType)) {
            return b;
        }
        if (a instanceof NullptrType && b instanceof NullptrType) {
            return a;
        }
        return null;
    }

    // ---- other postfix operators ----

    private ExpressionInfo comma(CommaExpression comma) {
        // The left operand is analyzed only for its diagnostics and recorded conversions.
        value(comma.left());
        var right = value(comma.right());
        // The result has the right operand's type and never carries a constant, even when both
        // sides are constant.
        return ExpressionInfo.rvalue(right.type());
    }

    private ExpressionInfo call(CallExpression call) {
        // The callee is value-converted, so a function name decays to a pointer and the only
        // accepted shape is a pointer to a function type.
        var callee = value(call.callee());
        FunctionType signature = null;
        if (callee.type() instanceof PointerType pointer && pointer.pointee() instanceof FunctionType function) {
            signature = function;
        }
        if (signature == null) {
            // A bare identifier with no recorded use was already reported as undeclared, so no
            // second mismatch is reported for it. The arguments are still analyzed with default
            // promotions, and the call yields int.
            if (!(call.callee() instanceof IdentifierExpression id)
                    || analysis.tables.uses.get(id) != null) {
                report(DiagnosticCode.TYPE_MISMATCH, call.callee().span(), "operator", "call", "expected",
                        Phrase.FUNCTION, "actual", Analysis.spell(callee.info().type()));
            }
            for (var argument : call.arguments()) {
                defaultPromotion(argument, true);
            }
            return ExpressionInfo.rvalue(IntegerType.INT);
        }
        var parameters = signature.parameters();
        var arguments = call.arguments();
        // Too few arguments is always an error; too many is an error only for non-variadic
        // signatures. The count is reported once, and each argument is still checked.
        boolean tooFew = arguments.size() < parameters.size();
        boolean tooMany = arguments.size() > parameters.size() && !signature.isVariadic();
        if (tooFew || tooMany) {
            report(DiagnosticCode.ARGUMENT_COUNT_MISMATCH, call.span(), "name", calleeName(call.callee()), "expected",
                    parameters.size(), "actual", arguments.size(), "variadic", signature.isVariadic());
        }
        for (int i = 0; i < arguments.size(); i++) {
            var argument = arguments.get(i);
            if (i < parameters.size()) {
                var parameter = parameters.get(i).type();
                // An incomplete parameter type gets no conversion; the argument is analyzed and
                // recorded with its own type.
                if (!parameter.isComplete()) {
                    // No conversion to an incomplete parameter type;
                    // the argument keeps its own type.
                    analysis.report(DiagnosticCode.INCOMPLETE_TYPE, argument.span(), "type",
                            Analysis.spell(parameter));
                    analysis.recordConverted(argument, analyze(argument).type());
                } else {
                    // Arguments are checked like assignments to their parameter type, with a
                    // 1-based index; for example, the second argument reports index 2.
                    assign(parameter, argument, Phrase.ARGUMENT, "index", i + 1);
                }
            } else {
                // Extra arguments get the default promotions. The aggregate diagnostic applies
                // only when the signature is variadic.
                defaultPromotion(argument, signature.isVariadic());
            }
        }
        var returnType = signature.returnType();
        if (!returnType.isVoid() && !returnType.isComplete()) {
            analysis.report(DiagnosticCode.INCOMPLETE_TYPE, call.span(), "type", Analysis.spell(returnType));
        }
        return ExpressionInfo.rvalue(returnType.unqualified());
    }

    /**
     * Gives the callee's identifier through any parentheses, or an empty name for other callees,
     * for the count diagnostic.
     */
    private static String calleeName(Expression callee) {
        return switch (callee) {
            case IdentifierExpression id -> id.name();
            case ParenthesizedExpression p -> calleeName(p.expression());
            default -> "";
        };
    }

    private void defaultPromotion(Expression argument, boolean passedInSlot) {
        var value = value(argument);
        var type = value.type();
        // Record values passed as variadic arguments are reported as unsupported but still
        // analyzed.
        if (passedInSlot && type.isRecord()) {
            analysis.unsupported(argument.span(), Phrase.AGGREGATE_VARIADIC_ARGUMENT);
        }
        // Integers get the layout's integer promotion and float becomes double; other types keep
        // the conversion value() recorded.
        if (type.isInteger()) {
            analysis.recordConverted(argument, layout.promote(type));
        } else if (type.unqualified() instanceof FloatingType f && f.kind() == FloatingType.FloatingKind.FLOAT) {
            analysis.recordConverted(argument, FloatingType.DOUBLE);
        }
    }

    private ExpressionInfo subscript(SubscriptExpression subscript) {
        var array = value(subscript.array());
        var index = value(subscript.index());
        Value pointerValue;
        Value indexValue;
        // Either operand may be the pointer, so `a[i]` and `i[a]` are treated the same way.
        if (array.type() instanceof PointerType && index.type().isInteger()) {
            pointerValue = array;
            indexValue = index;
        } else if (index.type() instanceof PointerType && array.type().isInteger()) {
            pointerValue = index;
            indexValue = array;
        } else {
            // If the array side is a pointer, the index is to blame; otherwise the array side is
            // reported as not being a pointer or array.
            var offending = array.type().isPointer() ? index : array;
            var expected = array.type().isPointer() ? Phrase.INTEGER_INDEX : Phrase.POINTER_OR_ARRAY;
            return operandMismatchLvalue(offending.expression(), "[]", expected, offending);
        }
        var pointer = (PointerType) pointerValue.type();
        // An incomplete or void element type gives an int lvalue placeholder, so an enclosing
        // assignment does not also report "not an lvalue".
        if (!requireCompleteObjectPointee(pointer, pointerValue.expression().span(), "[]")) {
            return ExpressionInfo.lvalue(IntegerType.INT, null);
        }
        var element = pointer.pointee();
        ExpressionInfo.@Nullable Location location = null;
        // A constant index under 62 bits, with a constant-size element, moves the base location by
        // index times size; for example, `a[3]` of `int a[10]`, with 4-byte int, sits 12 bytes
        // past a.
        if (indexValue.constant() instanceof IntegerValue i
                && Conversions.hasConstantSize(element) && i.value().bitLength() < 62) {
            long offset = i.longValue() * layout.sizeOf(element);
            var base = arrayLocation(pointerValue);
            location = base == null ? null : base.plus(offset);
        }
        return ExpressionInfo.lvalue(element, location);
    }

    /**
     * The base is the pointer's address constant, or the location of an array that decayed to make
     * the pointer. A runtime pointer has no location.
     */
    private static ExpressionInfo.@Nullable Location arrayLocation(Value pointerValue) {
        if (pointerValue.constant() instanceof AddressValue address) {
            return ExpressionInfo.Location.of(address);
        }
        if (pointerValue.info().type().isArray()) {
            // Converted array value: the arrayed object itself.
            return pointerValue.info().location();
        }
        return null;
    }

    /**
     * Reports the mismatch but returns an lvalue placeholder, so an assignment to the erroneous
     * operand does not report again.
     */
    private ExpressionInfo operandMismatchLvalue(Expression operand, String operator, Phrase expected, Value value) {
        operandMismatch(operand, operator, expected, value);
        return ExpressionInfo.lvalue(IntegerType.INT, null);
    }

    private ExpressionInfo member(MemberExpression member) {
        // The object is analyzed first. For `->`, value() then reuses the memo, so the object is
        // not analyzed twice.
        var object = analyze(member.object());
        var operator = member.operator().punctuator().spelling();
        CType recordType;
        boolean lvalue;
        ExpressionInfo.@Nullable Location base;
        if (member.operator() == MemberAccessOperator.ARROW) {
            var pointer = value(member.object());
            if (!(pointer.type() instanceof PointerType p) || !p.pointee().isRecord()) {
                return operandMismatchLvalue(member.object(), operator, Phrase.POINTER_TO_STRUCT_OR_UNION, pointer);
            }
            recordType = p.pointee();
            lvalue = true;
            // For `->` the base location is wherever the pointer constant points, including a
            // null-based location, which supports offsetof-style expressions.
            base = locationOf(pointer.constant());
        } else {
            // For `.` the record object is not converted, so its recorded type stays the record
            // type.
            analysis.recordConverted(member.object(), object.type());
            if (!object.type().isRecord()) {
                var arguments = new Object[] { "operator", operator, "expected", Phrase.STRUCT_OR_UNION, "actual",
                        Analysis.spell(object.type()) };
                // A `.` applied to a pointer to a record adds a note suggesting `->`, placed over
                // the operator.
                if (object.type() instanceof PointerType p && p.pointee().isRecord()) {
                    var noteArguments = new LinkedHashMap<String, Object>();
                    noteArguments.put("member", member.member().name());
                    noteArguments.put("type", Analysis.spell(object.type()));
                    analysis.reportWithNote(DiagnosticCode.TYPE_MISMATCH, member.object().span(),
                            new DiagnosticNote("use_arrow", operatorSpan(member), noteArguments), arguments);
                } else {
                    report(DiagnosticCode.TYPE_MISMATCH, member.object().span(), arguments);
                }
                return ExpressionInfo.lvalue(IntegerType.INT, null);
            }
            recordType = object.type();
            // `.` on an rvalue, such as a returned structure, gives an rvalue with no location.
            lvalue = object.category() == ValueCategory.LVALUE;
            base = object.location();
        }
        var tag = Conversions.recordTag(recordType);
        // An incomplete record type has no member layout, so the access is reported and an int
        // lvalue placeholder is returned.
        if (tag == null || !tag.isComplete()) {
            analysis.report(DiagnosticCode.INCOMPLETE_TYPE, member.object().span(), "type", Analysis.spell(recordType));
            return ExpressionInfo.lvalue(IntegerType.INT, null);
        }
        // The member path gives the member and its byte offset within the record, and is kept for
        // later stages.
        var path = MemberPath.find(layout, tag, member.member().name());
        if (path == null) {
            reportNoSuchMember(member, recordType, tag);
            return ExpressionInfo.lvalue(IntegerType.INT, null);
        }
        analysis.tables.members.put(member, path);
        // Members inherit the qualifiers of the record.
        var type = path.member().type().qualified(recordType.qualifiers());
        var location = base == null ? null : base.plus(path.offset());
        // Only lvalue accesses keep a location, and the bit-field flag lets `&` and sizeof reject
        // the member.
        return new ExpressionInfo(type, lvalue ? ValueCategory.LVALUE : ValueCategory.RVALUE, null,
                lvalue ? location : null, path.member().isBitField());
    }

    /**
     * Spans the gap from the end of the object to the start of the member name, which covers the
     * `.` token. It falls back to the whole expression when the two spans are in different sources
     * or out of order.
     */
    private static Span operatorSpan(MemberExpression member) {
        var object = member.object().span();
        var name = member.member().span();
        if (object.sourceId() == name.sourceId() && object.end() <= name.start()) {
            return new Span(object.sourceId(), object.end(), name.start());
        }
        return member.span();
    }

    private void reportNoSuchMember(MemberExpression member, CType recordType, TagDeclaration tag) {
        var names = new ArrayList<String>();
        // Collects the record's member names and suggests the closest one, with the span where it
        // is declared.
        MemberPath.collectNames(tag, names);
        var similar = Similarity.closest(member.member().name(), names);
        analysis.reportWithSimilar(DiagnosticCode.NO_SUCH_MEMBER, member.member().span(),
                "similar_member", similar, similarMemberSpan(tag, similar),
                List.of("name", member.member().name(), "type", Analysis.spell(recordType.unqualified())));
    }

    /// Finds where a suggested member is spelled, so the note can
    /// render it in context.
    Span similarMemberSpan(TagDeclaration tag, @Nullable String similar) {
        // Gives NONE when there is no suggestion or when the suggested name cannot be found in the
        // record.
        if (similar == null) {
            return Span.NONE;
        }
        var path = MemberPath.find(layout, tag, similar);
        return path == null ? Span.NONE : path.member().span();
    }

    private ExpressionInfo sizeofExpression(SizeofExpression sizeof) {
        var operand = analyze(sizeof.operand());
        // Analyzed, not converted to a value: arrays keep their size
        // and functions their type under sizeof (C17 6.5.3.4).
        analysis.recordConverted(sizeof.operand(), operand.type());
        // sizeof on a bit-field is reported and yields a non-constant size_t.
        if (operand.isBitField()) {
            report(DiagnosticCode.TYPE_MISMATCH, sizeof.operand().span(), "operator", "sizeof", "expected",
                    Phrase.OBJECT, "actual", Phrase.BIT_FIELD);
            return ExpressionInfo.rvalue(layout.sizeType());
        }
        return sizeOf(operand.type(), sizeof.operand().span());
    }

    private ExpressionInfo sizeofType(SizeofTypeExpression sizeof) {
        return sizeOf(analysis.types.resolve(sizeof.typeName()), sizeof.typeName().span());
    }

    private ExpressionInfo sizeOf(CType type, Span span) {
        var sizeType = layout.sizeType();
        // Checked in order: function or void, incomplete, variable length, then a constant. For
        // example, int[4] with 4-byte int folds to 16.
        if (type.isFunction() || type.isVoid()) {
            report(DiagnosticCode.TYPE_MISMATCH, span, "operator", "sizeof", "expected", Phrase.COMPLETE_OBJECT_TYPE,
                    "actual", Analysis.spell(type));
            return ExpressionInfo.rvalue(sizeType);
        }
        if (!type.isComplete()) {
            analysis.report(DiagnosticCode.INCOMPLETE_TYPE, span, "type", Analysis.spell(type));
            return ExpressionInfo.rvalue(sizeType);
        }
        // Variable-length types give a size_t rvalue with no constant.
        if (!Conversions.hasConstantSize(type)) {
            // Variable length: evaluated at run time, not a constant.
            return ExpressionInfo.rvalue(sizeType);
        }
        return ExpressionInfo.rvalue(sizeType, IntegerValue.of(layout.sizeOf(type), sizeType));
    }

    private ExpressionInfo alignofType(AlignofExpression alignof) {
        var type = analysis.types.resolve(alignof.typeName());
        var sizeType = layout.sizeType();
        // Same rejections as sizeof, but there is no variable-length case: every complete object
        // type folds to the layout's alignment.
        if (type.isFunction() || type.isVoid()) {
            report(DiagnosticCode.TYPE_MISMATCH, alignof.typeName().span(), "operator", "alignof", "expected",
                    Phrase.COMPLETE_OBJECT_TYPE, "actual", Analysis.spell(type));
            return ExpressionInfo.rvalue(sizeType);
        }
        if (!type.isComplete()) {
            analysis.report(DiagnosticCode.INCOMPLETE_TYPE, alignof.typeName().span(), "type", Analysis.spell(type));
            return ExpressionInfo.rvalue(sizeType);
        }
        return ExpressionInfo.rvalue(sizeType, IntegerValue.of(layout.alignmentOf(type), sizeType));
    }

    private ExpressionInfo generic(GenericSelection generic) {
        // The controlling expression is value-converted before matching, so an array selects as
        // its decayed pointer type.
        var controlling = value(generic.controllingExpression());
        var seen = new ArrayList<CType>();
        var associations = generic.associations();
        int chosen = -1;
        int defaultIndex = -1;
        for (int i = 0; i < associations.size(); i++) {
            var association = associations.get(i);
            var typeName = association.typeName();
            if (typeName != null) {
                var type = analysis.types.resolve(typeName);
                // Association types must be complete object types that are not variable-length
                // arrays. The problem is reported, but the type still takes part in matching.
                if (!type.isComplete() || type.isFunction() || type instanceof ArrayType a
                        && a.isVariableLength()) {
                    report(DiagnosticCode.TYPE_MISMATCH, typeName.span(), "operator", "_Generic", "expected",
                            Phrase.COMPLETE_OBJECT_TYPE, "actual", Analysis.spell(type));
                }
                // An association compatible with an earlier one is reported once; only the
                // earliest compatible association can be chosen.
                for (var previous : seen) {
                    if (previous.isCompatibleWith(type)) {
                        report(DiagnosticCode.CONFLICTING_DECLARATION, typeName.span(), "name", Analysis.spell(type));
                        break;
                    }
                }
                seen.add(type);
                if (chosen < 0 && type.isCompatibleWith(controlling.type())) {
                    chosen = i;
                }
            } else {
                // A repeated default is reported against the previous one. The last default is the
                // one used as the fallback.
                if (defaultIndex >= 0) {
                    analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, association.span(),
                            associations.get(defaultIndex).span(), "name", "default");
                }
                defaultIndex = i;
            }
        }
        if (chosen < 0) {
            chosen = defaultIndex;
        }
        if (chosen < 0) {
            report(DiagnosticCode.TYPE_MISMATCH, generic.span(), "operator", "_Generic", "expected",
                    Phrase.MATCHING_ASSOCIATION, "actual", Analysis.spell(controlling.type()));
        }
        // When no association is chosen, the result is an int rvalue after the report.
        ExpressionInfo result = ExpressionInfo.rvalue(IntegerType.INT);
        for (int i = 0; i < associations.size(); i++) {
            var selected = associations.get(i).result();
            // Every association is analyzed; only the chosen one
            // supplies the result.
            var info = analyze(selected);
            analysis.recordConverted(selected, info.type());
            if (i == chosen) {
                result = info;
                // Records which association expression stands for the selection, for later stages.
                analysis.tables.genericChoices.put(generic, selected);
            }
        }
        return result;
    }

    // ---- compound literals ----

    private ExpressionInfo compoundLiteral(CompoundLiteral literal) {
        var type = analysis.types.resolve(literal.typeName());
        // A compound literal's storage duration is its enclosing
        // scope's (C17 6.5.2.5) unless a specifier says otherwise.
        boolean isStatic = analysis.atFileScope();
        boolean isThreadLocal = false;
        boolean isConstexpr = false;
        for (var specifier : literal.storageClassSpecifiers()) {
            switch (specifier.storageClass()) {
                case STATIC -> isStatic = true;
                case THREAD_LOCAL -> {
                    isStatic = true;
                    isThreadLocal = true;
                }
                case CONSTEXPR -> isConstexpr = true;
                // extern and typedef are reported as invalid for a compound literal.
                case EXTERN, TYPEDEF -> analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION,
                        specifier.span(), "specifiers", specifier.storageClass().keyword().spelling()
                                + " (compound literal)");
                default -> {
                    // Other specifiers are accepted.
                }
            }
        }
        // A function, void or variable-length array type is reported and replaced by int, so the
        // initializer still gets analyzed.
        if (type.isFunction() || type.isVoid() || type instanceof ArrayType a && a.isVariableLength()) {
            report(DiagnosticCode.TYPE_MISMATCH, literal.typeName().span(), "operator", "compound literal", "expected",
                    Phrase.OBJECT_TYPE, "actual", Analysis.spell(type));
            type = IntegerType.INT;
        }
        if (isConstexpr) {
            type = type.qualified(Qualifiers.CONST);
        }
        // Static and constexpr literals are analyzed as needing constant initializers.
        var initialization = analysis.initializers.analyze(type, literal.initializer(), isStatic || isConstexpr,
                isConstexpr, literal.span());
        analysis.tables.initializations.put(literal, initialization);
        // The initialization may complete the type; for example, `(int[]){1, 2, 3}` becomes
        // int[3].
        type = initialization.type();
        // Static literals get an anonymous variable holding their
        // initial value.
        VariableSymbol object = null;
        // Static literals get an unnamed variable holding their initialization. Automatic literals
        // have no symbol, so they are lvalues with no location.
        if (isStatic) {
            object = analysis.newVariable("", type,
                    isThreadLocal ? StorageDuration.THREAD : StorageDuration.STATIC,
                    Linkage.NONE, literal.span(), false, isConstexpr, true, Set.of());
            analysis.tables.declarations.put(literal, object);
            analysis.tables.initializationsBySymbol.put(object, initialization);
        }
        return ExpressionInfo.lvalue(type, object == null ? null : ExpressionInfo.Location.of(object));
    }

    /// Folds a scalar read of a constexpr object from its
    /// initializer.
    private @Nullable ConstantValue constexprValue(ExpressionInfo.Location location, CType type) {
        // Only scalar reads of constexpr variables fold; other reads give null.
        if (!(location.symbol() instanceof VariableSymbol variable) || !variable.isConstexpr()) {
            return null;
        }
        if (!type.isScalar()) {
            return null;
        }
        // A read at offset 0 uses the variable's stored constant when there is one, converted only
        // if its unqualified type differs from the read type.
        if (location.offset() == 0 && variable.constantValue().isPresent()) {
            var value = variable.constantValue().get();
            return value.type().unqualified().equals(type.unqualified()) ? value
                    : analysis.constants.convert(value, type);
        }
        var initialization = analysis.tables.initializationsBySymbol.get(variable);
        if (initialization == null) {
            return null;
        }
        // Otherwise the value is looked up among the initialization writes, by the read's offset
        // and size.
        long size = layout.sizeOf(type);
        var write = initialization.writeAt(location.offset(), size).orElse(null);
        if (write == null) {
            // No exact write: a write overlapping the read span makes
            // it unreadable; otherwise the bytes there are zero.
            for (var other : initialization.writes()) {
                // Half-open byte ranges overlap. For example, a read of [4, 8) against a write of
                // [0, 8) overlaps, since 0 < 8 and 4 < 8, so nothing folds; with no overlapping
                // write, the read yields zero.
                if (other.offset() < location.offset() + size && location.offset() < other.end()) {
                    return null;
                }
            }
            return zeroOf(type);
        }
        // Only a write of a constant expression folds, converted to the read type; string and
        // other writes give null.
        return write.value() instanceof InitialValue.ExpressionValue e && e.constant() != null
                ? analysis.constants.convert(e.constant(), type) : null;
    }

    /**
     * Gives the zero value of an integer, floating, pointer or nullptr type; any other type gives
     * null, so nothing folds.
     */
    private @Nullable ConstantValue zeroOf(CType type) {
        type = type.unqualified();
        if (type.isInteger()) {
            return IntegerValue.of(0, type);
        }
        if (type.isFloating()) {
            return new FloatingValue(0.0, type);
        }
        if (type.isPointer() || type instanceof NullptrType) {
            return new NullPointerValue(type);
        }
        return null;
    }

    // ---- shared ----

    private static void markAddressTaken(ExpressionInfo.@Nullable Location location) {
        if (location != null && location.symbol() instanceof VariableSymbol variable) {
            variable.markAddressTaken();
        }
    }

    /**
     * Forwards key/value argument pairs to the analysis, which builds and reports the diagnostic.
     */
    private void report(DiagnosticCode code, Span span, Object... arguments) {
        analysis.report(code, span, arguments);
    }

    /// Reports whether `kind` is one of the three character kinds.
    static boolean isCharacterKind(IntegerKind kind) {
        return kind == IntegerKind.CHAR || kind == IntegerKind.SIGNED_CHAR
                || kind == IntegerKind.UNSIGNED_CHAR;
    }

}
