/*
 * Evaluates preprocessor conditional expressions by recursive descent: parseConditional handles
 * the ternary operator, parseBinary climbs the binary precedence levels of precedenceOf,
 * parseUnary handles parentheses and prefix operators, and parsePrimary turns numbers, character
 * constants and identifiers into values. A live flag passed down the recursion marks operands
 * whose value is used, so skipped branches still parse but stay silent. All methods share one
 * token index, a nesting counter and a sticky failed flag; the first error moves the index to the
 * end, which unwinds every loop.
 */
package telretra.lang.preprocess;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.CharacterLiteral;
import telretra.lang.lex.IntegerLiteral;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenConverter;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/**
 * Evaluates {@code #if} constant expressions using 64-bit arithmetic. Operands of {@code ||},
 * {@code &&} and the conditional operator that are not evaluated are still parsed, but report no
 * division-by-zero or comma diagnostics.
 */
final class ExpressionEvaluator {
  /** Maximum nesting of parentheses, unary operators and conditional operators. */
  static final int NESTING_LIMIT = 512;

  /**
   * Evaluated constant value, retaining its actual C type.
   *
   * @param bits evaluated bits
   * @param unsigned whether expression types as {@code uintmax_t}
   */
  record Value(long bits, boolean unsigned) {
    /** Known expression value {@code 0} as {@code intmax_t}. */
    static final Value ZERO = new Value(0, false);

    /** Known expression value {@code 1} as {@code intmax_t}. */
    static final Value ONE = new Value(1, false);

    /** Gets the expression value for the given truth value. */
    static Value ofBoolean(boolean value) {
      return value ? ONE : ZERO;
    }

    /** Determines whether the value is true. */
    boolean isTrue() {
      return bits != 0;
    }
  }

  private final DiagnosticSink sink;
  private final List<Token> tokens;
  private final Span directive;
  /**
   * Next token to read; set to the list size on failure so every parser level sees the end of
   * input.
   */
  private int index;
  /**
   * Count of currently open parentheses, unary operators and conditionals, capped at NESTING_LIMIT
   * by enter.
   */
  private int nesting;
  /**
   * Once set, no further invalid-expression diagnostic is reported and evaluateValue returns null.
   */
  private boolean failed;

  private ExpressionEvaluator(DiagnosticSink sink, List<Token> tokens, Span directive) {
    this.sink = sink;
    this.tokens = tokens;
    this.directive = directive;
  }

  /**
   * Evaluates an expression with the specified diagnostic sink.
   *
   * @param tokens full expression token sequence
   * @param directive associated {@code #if}/{@code #elif} directive
   * @param sink diagnostic receiver
   */
  static boolean evaluate(List<Token> tokens, Span directive, DiagnosticSink sink) {
    var value = evaluateValue(tokens, directive, sink);
    return value != null && value.isTrue();
  }

  /**
   * Evaluates an expression and returns its value and type, or {@code null} if the expression is
   * malformed.
   */
  static @Nullable Value evaluateValue(List<Token> tokens, Span directive, DiagnosticSink sink) {
    var evaluator = new ExpressionEvaluator(sink, tokens, directive);
    // An empty expression has no token to point at, so the directive span is reported.
    if (tokens.isEmpty()) {
      evaluator.fail(null, "empty");
      return null;
    }
    var value = evaluator.parseConditional(true);
    // Tokens left after a complete expression, such as the 2 in 1 2, make the expression
    // malformed.
    if (evaluator.index < tokens.size() && !evaluator.failed) {
      evaluator.fail(tokens.get(evaluator.index), "trailing_tokens");
    }
    return evaluator.failed ? null : value;
  }

  /**
   * Parses the condition at the lowest precedence, then both arms; recursion makes the operator
   * right-associative. Only the arm selected by the condition stays live. The result is unsigned
   * if either arm is, so 1 ? -1 : 0u yields all-ones bits typed as unsigned.
   */
  private Value parseConditional(boolean live) {
    var condition = parseBinary(0, live);
    if (!isPunctuator(Punctuator.QUESTION)) {
      return condition;
    }
    var question = current();
    if (!enter(question)) {
      return Value.ZERO;
    }
    index++;
    var whenTrue = parseConditional(live && condition.isTrue());
    if (!isPunctuator(Punctuator.COLON)) {
      fail(current(), "missing_colon");
      nesting--;
      return Value.ZERO;
    }
    index++;
    var whenFalse = parseConditional(live && !condition.isTrue());
    nesting--;
    var unsigned = whenTrue.unsigned() || whenFalse.unsigned();
    var chosen = condition.isTrue() ? whenTrue : whenFalse;
    return new Value(chosen.bits(), unsigned);
  }

  /**
   * Callers that get true must decrement nesting once the nested construct is parsed, including on
   * early error returns.
   */
  private boolean enter(@Nullable Token at) {
    if (nesting >= NESTING_LIMIT) {
      fail(at, "nesting");
      return false;
    }
    nesting++;
    return true;
  }

  /**
   * Precedence climbing: each operator at or above minimumPrecedence is consumed and its right
   * operand parsed one level higher, making operators left-associative. For 8 - 2 - 1 the right
   * operand of the first minus stops at the second minus (9 < 10), giving 6, and the loop then
   * subtracts 1 for 5.
   */
  private Value parseBinary(int minimumPrecedence, boolean live) {
    var left = parseUnary(live);
    while (true) {
      var token = current();
      if (token == null || token.kind() != TokenKind.PUNCTUATOR) {
        return left;
      }
      var operator = token.punctuator();
      // The comma's value is the operand after it; the comma is reported only in evaluated
      // operands.
      if (operator == Punctuator.COMMA) {
        if (live) {
          fail(token, "comma");
        }
        index++;
        left = parseBinary(0, live);
        continue;
      }
      if (operator.isAssignment()) {
        fail(token, "assignment");
        return Value.ZERO;
      }
      var precedence = precedenceOf(operator);
      // A negative precedence marks a token that ends the operand, such as a closing parenthesis,
      // colon or question mark.
      if (precedence < 0 || precedence < minimumPrecedence) {
        return left;
      }
      index++;
      // The right side of && is live only when the left is true, and of || only when the left is
      // false; both produce a signed 0 or 1.
      if (operator == Punctuator.AND_AND) {
        var right = parseBinary(precedence + 1, live && left.isTrue());
        left = Value.ofBoolean(left.isTrue() && right.isTrue());
        continue;
      }
      if (operator == Punctuator.OR_OR) {
        var right = parseBinary(precedence + 1, live && !left.isTrue());
        left = Value.ofBoolean(left.isTrue() || right.isTrue());
        continue;
      }
      var right = parseBinary(precedence + 1, live);
      left = apply(operator, left, right, token, live);
    }
  }

  private Value parseUnary(boolean live) {
    var token = current();
    if (token != null && token.kind() == TokenKind.PUNCTUATOR) {
      var operator = token.punctuator();
      // Parentheses and prefix operators both count toward the nesting limit.
      if (operator == Punctuator.LEFT_PAREN || precedenceOfUnary(operator) >= 0) {
        if (!enter(token)) {
          return Value.ZERO;
        }
        index++;
        if (operator == Punctuator.LEFT_PAREN) {
          var inner = parseConditional(live);
          // Nesting is released before the closing parenthesis is checked, so the missing-paren
          // path needs no extra decrement.
          nesting--;
          if (!isPunctuator(Punctuator.RIGHT_PAREN)) {
            fail(current(), "missing_paren");
            return Value.ZERO;
          }
          index++;
          return inner;
        }
        var operand = parseUnary(live);
        nesting--;
        return switch (operator) {
          case PLUS -> operand;
          // Negation and complement keep the operand's type, so -1u gives all-ones unsigned bits.
          case MINUS -> new Value(-operand.bits(), operand.unsigned());
          case TILDE -> new Value(~operand.bits(), operand.unsigned());
          case BANG -> Value.ofBoolean(!operand.isTrue());
          default -> throw new IllegalStateException("Not a unary operator: " + operator);
        };
      }
      // A punctuator that is neither a unary operator nor a parenthesis cannot start an operand.
      fail(token, "unexpected_token");
      return Value.ZERO;
    }
    return parsePrimary();
  }

  private static int precedenceOfUnary(Punctuator operator) {
    return switch (operator) {
      case PLUS, MINUS, TILDE, BANG -> 0;
      default -> -1;
    };
  }

  private Value parsePrimary() {
    var token = current();
    if (token == null) {
      fail(null, "unexpected_end");
      return Value.ZERO;
    }
    index++;
    return switch (token.kind()) {
      case PP_NUMBER -> integerConstant(token);
      case CHARACTER_CONSTANT ->
          new Value(CharacterLiteral.parse(token, sink).value(), false);
      // Only the identifier true evaluates to 1; every other identifier, including false,
      // evaluates to 0.
      case IDENTIFIER -> Value.ofBoolean(token.text().equals("true"));
      case STRING_LITERAL -> {
        fail(token, "string");
        yield Value.ZERO;
      }
      default -> {
        fail(token, "unexpected_token");
        yield Value.ZERO;
      }
    };
  }

  private Value integerConstant(Token token) {
    if (TokenConverter.isFloatingSyntax(token.text())) {
      fail(token, "floating");
      return Value.ZERO;
    }
    var literal = IntegerLiteral.parse(token, sink);
    // A literal is unsigned if its suffix says so or its value does not fit a signed 64-bit long.
    var unsigned = literal.suffix().isUnsigned() || !literal.fitsInLong();
    return new Value(literal.longBits(), unsigned);
  }

  private Value apply(Punctuator operator, Value left, Value right, Token at, boolean live) {
    // The result is unsigned when either operand is, and Java's wrapping 64-bit arithmetic gives
    // the modulo results for unsigned values.
    var unsigned = left.unsigned() || right.unsigned();
    long a = left.bits(), b = right.bits();
    return switch (operator) {
      case PLUS -> new Value(a + b, unsigned);
      case MINUS -> new Value(a - b, unsigned);
      case STAR -> new Value(a * b, unsigned);
      case SLASH, PERCENT -> {
        // Division by zero in a live operand uses its own diagnostic and marks failure without
        // moving the index, so parsing continues; in a dead operand it quietly yields 0.
        if (b == 0) {
          if (live) {
            sink.report(DiagnosticCode.DIVISION_BY_ZERO_IN_PREPROCESSOR_EXPRESSION, at.span());
            failed = true;
          }
          yield new Value(0, unsigned);
        }
        yield operator == Punctuator.SLASH
            ? new Value(unsigned ? Long.divideUnsigned(a, b) : a / b, unsigned)
            : new Value(unsigned ? Long.remainderUnsigned(a, b) : a % b, unsigned);
      }
      // Shift results take only the left operand's type.
      case SHIFT_LEFT -> new Value(shiftLeft(a, right), left.unsigned());
      case SHIFT_RIGHT -> new Value(shiftRight(left, right), left.unsigned());
      case LESS -> Value.ofBoolean(compare(a, b, unsigned) < 0);
      case GREATER -> Value.ofBoolean(compare(a, b, unsigned) > 0);
      case LESS_EQUAL -> Value.ofBoolean(compare(a, b, unsigned) <= 0);
      case GREATER_EQUAL -> Value.ofBoolean(compare(a, b, unsigned) >= 0);
      case EQUAL_EQUAL -> Value.ofBoolean(a == b);
      case NOT_EQUAL -> Value.ofBoolean(a != b);
      case AMPERSAND -> new Value(a & b, unsigned);
      case CARET -> new Value(a ^ b, unsigned);
      case PIPE -> new Value(a | b, unsigned);
      default -> throw new IllegalStateException("Not a binary operator: " + operator);
    };
  }

  private static int compare(long a, long b, boolean unsigned) {
    return unsigned ? Long.compareUnsigned(a, b) : Long.compare(a, b);
  }

  /**
   * An unsigned count is compared unsigned, so huge values are out of range, and a signed negative
   * count is out of range too.
   */
  private static boolean isShiftCountInRange(Value count) {
    return count.unsigned()
        ? Long.compareUnsigned(count.bits(), 64) < 0
        : count.bits() >= 0 && count.bits() < 64;
  }

  private static long shiftLeft(long a, Value count) {
    // Out-of-range left shifts give 0 instead of Java's count taken modulo 64.
    return isShiftCountInRange(count) ? a << (int) count.bits() : 0;
  }

  private static long shiftRight(Value left, Value count) {
    if (isShiftCountInRange(count)) {
      return left.unsigned() ? left.bits() >>> (int) count.bits() : left.bits() >> (int) count.bits();
    }
    // An out-of-range right shift fills with the sign: -8 >> 70 gives -1, while unsigned or
    // non-negative values give 0.
    return !left.unsigned() && left.bits() < 0 ? -1 : 0;
  }

  private static int precedenceOf(Punctuator operator) {
    // Higher numbers bind tighter, from || at 1 to the multiplicative operators at 10; -1 means
    // not a binary operator.
    return switch (operator) {
      case OR_OR -> 1;
      case AND_AND -> 2;
      case PIPE -> 3;
      case CARET -> 4;
      case AMPERSAND -> 5;
      case EQUAL_EQUAL, NOT_EQUAL -> 6;
      case LESS, GREATER, LESS_EQUAL, GREATER_EQUAL -> 7;
      case SHIFT_LEFT, SHIFT_RIGHT -> 8;
      case PLUS, MINUS -> 9;
      case STAR, SLASH, PERCENT -> 10;
      default -> -1;
    };
  }

  private @Nullable Token current() {
    return index < tokens.size() ? tokens.get(index) : null;
  }

  private boolean isPunctuator(Punctuator punctuator) {
    var token = current();
    return token != null && token.is(punctuator);
  }

  private void fail(@Nullable Token at, String reason) {
    // Only the first error is reported; the jump of the index to the list end then stops all
    // callers.
    if (!failed) {
      sink.report(
          DiagnosticCode.INVALID_PREPROCESSOR_EXPRESSION,
          at == null ? directive : at.span(),
          "reason",
          reason);
    }
    failed = true;
    index = tokens.size();
  }
}
