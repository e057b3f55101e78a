package telretra.lang.sema;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.Expression;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.StringLiteral;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.libc.FormatSpec;
import telretra.lang.libc.ScanSpec;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.FloatingType;
import telretra.lang.types.IntegerType;
import telretra.lang.types.NullptrType;
import telretra.lang.types.PointerType;
import telretra.lang.types.VoidType;

/**
 * Checks the calls of the library's formatted input and output functions whose format is a
 * string literal: each conversion against the argument it consumes, as the runtime's
 * {@code printf} and {@code scanf} read them. Every problem is a
 * {@link DiagnosticCode#FORMAT_ARGUMENT_MISMATCH} warning with the arguments {@code function},
 * {@code conversion} (as written) and {@code reason}: {@code type} (with {@code expected} and
 * {@code actual}), {@code missing} (the conversion has no argument), {@code extra} (an argument
 * is left over) or {@code invalid} (a conversion the runtime refuses). One call gets at most one
 * warning.
 */
public final class FormatCheck {
  private FormatCheck() {}

  /** The {@code printf} family: the index of the format parameter; the converted values follow it. */
  private static final Map<String, Integer> PRINTF =
      Map.of("printf", 0, "fprintf", 1, "sprintf", 1, "snprintf", 2);

  /** The {@code scanf} family: the index of the format parameter; the target pointers follow it. */
  private static final Map<String, Integer> SCANF = Map.of("scanf", 0);

  /** A problem found in one call. */
  private record Problem(Span span, String conversion, String reason, @Nullable String expected,
      @Nullable String actual) {}

  /**
   * Checks every format call of an analysed translation unit.
   *
   * @param model the unit's semantic model, analysed without errors
   * @param sources the sources, to place a conversion within its literal
   * @param sink receives the warnings
   */
  public static void check(SemanticModel model, SourceManager sources, DiagnosticSink sink) {
    Deque<AstNode> pending = new ArrayDeque<>();
    pending.push(model.translationUnit());
    while (!pending.isEmpty()) {
      AstNode node = pending.pop();
      if (node instanceof CallExpression call) {
        checkCall(model, sources, sink, call);
      }
      List<? extends AstNode> children = node.children();
      for (int i = children.size() - 1; i >= 0; i--) {
        pending.push(children.get(i));
      }
    }
  }

  private static void checkCall(SemanticModel model, SourceManager sources, DiagnosticSink sink,
      CallExpression call) {
    if (!(strip(call.callee()) instanceof IdentifierExpression callee)
        || !(model.symbolOf(callee).orElse(null) instanceof FunctionSymbol function)
        || function.isDefined()) {
      return;
    }
    String name = function.name();
    Integer printfIndex = PRINTF.get(name);
    Integer scanfIndex = SCANF.get(name);
    int formatIndex = printfIndex != null ? printfIndex : scanfIndex != null ? scanfIndex : -1;
    List<Expression> arguments = call.arguments();
    if (formatIndex < 0 || formatIndex >= arguments.size()
        || !(strip(arguments.get(formatIndex)) instanceof StringLiteral literal)) {
      return;
    }
    telretra.lang.lex.StringLiteral decoded = model.stringLiteralOf(literal);
    if (!decoded.prefix().isByteEncoded()) {
      return;
    }
    byte[] format = untilNul(decoded.bytes());
    List<Expression> values = arguments.subList(formatIndex + 1, arguments.size());
    Problem problem = printfIndex != null
        ? checkPrintf(model, sources, literal, format, values)
        : checkScanf(model, sources, literal, format, values);
    if (problem != null) {
      Object[] details = problem.expected() == null
          ? new Object[] {"function", name, "conversion", problem.conversion(), "reason", problem.reason()}
          : new Object[] {"function", name, "conversion", problem.conversion(), "reason", problem.reason(),
              "expected", problem.expected(), "actual", problem.actual()};
      sink.report(DiagnosticCode.FORMAT_ARGUMENT_MISMATCH, problem.span(), details);
    }
  }

  // ---- printf ----

  private static @Nullable Problem checkPrintf(SemanticModel model, SourceManager sources,
      StringLiteral literal, byte[] format, List<Expression> values) {
    DataLayout layout = model.layout();
    int next = 0;
    int index = 0;
    while (index < format.length) {
      if (format[index] != '%') {
        index++;
        continue;
      }
      FormatSpec spec = FormatSpec.parse(format, index);
      index = spec.end();
      String spelling = spec.spelling(format);
      Span at = conversionSpan(sources, literal, spec.start(), spec.end());
      char conversion = spec.conversion();
      boolean wide = spec.length() == FormatSpec.LengthModifier.L && (conversion == 'c' || conversion == 's');
      if (!spec.isValid() || conversion == 'n' || wide) {
        return new Problem(at, spelling, "invalid", null, null);
      }
      if (conversion == '%') {
        continue;
      }
      // A `*` width or precision takes an int before the value.
      for (int star = (spec.width() == -2 ? 1 : 0) + (spec.precision() == -2 ? 1 : 0); star > 0; star--) {
        if (next >= values.size()) {
          return new Problem(at, spelling, "missing", null, null);
        }
        Problem mismatch = compare(model, spelling, values.get(next++), IntegerType.INT);
        if (mismatch != null) {
          return mismatch;
        }
      }
      if (next >= values.size()) {
        return new Problem(at, spelling, "missing", null, null);
      }
      Problem mismatch = compare(model, spelling, values.get(next++), printfType(layout, spec));
      if (mismatch != null) {
        return mismatch;
      }
    }
    return next < values.size() ? extra(values.get(next)) : null;
  }

  /** The type a valid {@code printf} conversion reads. */
  private static CType printfType(DataLayout layout, FormatSpec spec) {
    boolean unsigned = "ouxX".indexOf(spec.conversion()) >= 0;
    return switch (spec.conversion()) {
      case 'd', 'i', 'o', 'u', 'x', 'X' -> switch (spec.length()) {
        case L -> unsigned ? IntegerType.UNSIGNED_LONG : IntegerType.LONG;
        case LL -> unsigned ? IntegerType.UNSIGNED_LONG_LONG : IntegerType.LONG_LONG;
        case J -> layout.maxIntegerType();
        case Z -> layout.sizeType();
        case T -> layout.pointerDifferenceType();
        default -> unsigned ? IntegerType.UNSIGNED_INT : IntegerType.INT;
      };
      case 'c' -> IntegerType.INT;
      case 's' -> PointerType.to(IntegerType.CHAR);
      case 'p' -> PointerType.to(VoidType.VOID);
      default -> spec.length() == FormatSpec.LengthModifier.LONG_DOUBLE
          ? FloatingType.LONG_DOUBLE : FloatingType.DOUBLE;
    };
  }

  // ---- scanf ----

  private static @Nullable Problem checkScanf(SemanticModel model, SourceManager sources,
      StringLiteral literal, byte[] format, List<Expression> values) {
    int next = 0;
    for (ScanSpec spec : ScanSpec.parseAll(format)) {
      String spelling = spec.spelling(format);
      Span at = conversionSpan(sources, literal, spec.start(), spec.end());
      if (!spec.supported()) {
        return new Problem(at, spelling, "invalid", null, null);
      }
      if (next >= values.size()) {
        return new Problem(at, spelling, "missing", null, null);
      }
      boolean unsigned = "uoxX".indexOf(spec.kind()) >= 0;
      CType target = switch (spec.kind()) {
        case 'd', 'i', 'u', 'o', 'x', 'X' -> switch (spec.longs()) {
          case 0 -> unsigned ? IntegerType.UNSIGNED_INT : IntegerType.INT;
          case 1 -> unsigned ? IntegerType.UNSIGNED_LONG : IntegerType.LONG;
          default -> unsigned ? IntegerType.UNSIGNED_LONG_LONG : IntegerType.LONG_LONG;
        };
        case 'f' -> spec.longs() == 0 ? FloatingType.FLOAT : FloatingType.DOUBLE;
        default -> IntegerType.CHAR;
      };
      Problem mismatch = compare(model, spelling, values.get(next++), PointerType.to(target));
      if (mismatch != null) {
        return mismatch;
      }
    }
    return next < values.size() ? extra(values.get(next)) : null;
  }

  // ---- argument types ----

  /** The mismatch of an argument with the type its conversion reads, or {@code null} when it fits. */
  private static @Nullable Problem compare(SemanticModel model, String conversion, Expression argument,
      CType expected) {
    CType actual = model.convertedType(argument).unqualified();
    return fits(model.layout(), actual, expected) ? null
        : new Problem(argument.span(), conversion, "type", Analysis.spell(expected), Analysis.spell(actual));
  }

  /**
   * Whether a value of type {@code actual} is read correctly as {@code expected}: integers and
   * floating values of the same size, whatever their signedness; any object pointer (or
   * {@code nullptr}) for {@code void *}; a pointer to a character type for {@code char *}; and
   * otherwise a pointer to a type that fits the expected pointee.
   */
  private static boolean fits(DataLayout layout, CType actual, CType expected) {
    if (expected.isInteger()) {
      return actual.isInteger() && layout.sizeOf(actual) == layout.sizeOf(expected);
    }
    if (expected.isFloating()) {
      return actual.isFloating() && layout.sizeOf(actual) == layout.sizeOf(expected);
    }
    if (!(expected instanceof PointerType wanted)) {
      return false;
    }
    if (wanted.pointee().isVoid()) {
      return actual.isPointer() || actual instanceof NullptrType;
    }
    if (!(actual instanceof PointerType given)) {
      return false;
    }
    CType pointee = given.pointee().unqualified();
    if (wanted.pointee() instanceof IntegerType character && character.isCharacter()) {
      return pointee instanceof IntegerType i && i.isCharacter();
    }
    return fits(layout, pointee, wanted.pointee());
  }

  private static Problem extra(Expression argument) {
    return new Problem(argument.span(), "", "extra", null, null);
  }

  // ---- helpers ----

  private static Expression strip(Expression expression) {
    while (expression instanceof ParenthesizedExpression parenthesized) {
      expression = parenthesized.expression();
    }
    return expression;
  }

  /** The bytes before the first NUL: the format the runtime reads. */
  private static byte[] untilNul(byte[] bytes) {
    int length = 0;
    while (length < bytes.length && bytes[length] != 0) {
      length++;
    }
    return java.util.Arrays.copyOf(bytes, length);
  }

  /**
   * The source span of the format bytes {@code [start, end)}. Each piece of the literal must be
   * found in the source as it was spelled, and hold only ASCII characters and single-character
   * escapes such as {@code \n}, so that each byte comes from one character or one escape;
   * otherwise the span of the whole literal.
   */
  private static Span conversionSpan(SourceManager sources, StringLiteral literal, int start, int end) {
    Span span = literal.span();
    if (span.isNone()) {
      return span;
    }
    String text = sources.textOf(span);
    // The source offset of each format byte, relative to the span.
    List<Integer> offsets = new ArrayList<>();
    int position = 0;
    for (String piece : literal.pieces()) {
      int found = text.indexOf(piece, position);
      int open = piece.indexOf('"');
      if (found < 0 || open < 0) {
        return span;
      }
      for (int i = open + 1; i < piece.length() - 1; i++) {
        char c = piece.charAt(i);
        if (c >= 0x80 || c == '\\' && (i + 1 >= piece.length() - 1 || "ntrabfv\\'\"?".indexOf(piece.charAt(i + 1)) < 0)) {
          return span;
        }
        offsets.add(found + i);
        if (c == '\\') {
          i++;
        }
      }
      position = found + piece.length();
    }
    if (start >= offsets.size()) {
      return span;
    }
    int last = Math.min(end, offsets.size()) - 1;
    int to = offsets.get(last) + 1;
    return new Span(span.sourceId(), span.start() + offsets.get(start), span.start() + Math.max(to, offsets.get(start) + 1));
  }
}
