package telretra.lang.types;

import java.util.stream.Collectors;

/**
 * Renders a {@link CType} as C source text, for diagnostics. The spelling is canonical
 * rather than literal — {@code unsigned int *} regardless of how the type was written —
 * because the model does not keep what the user typed.
 */
public final class TypePrinter {
  private TypePrinter() {}

  /**
   * The spelling of an abstract declarator, as in {@code sizeof(...)} or a cast:
   * {@code unsigned int *}, {@code int [3]}.
   */
  public static String spell(CType type) {
    return spell(type, "");
  }

  /**
   * The spelling of a named declaration: {@code unsigned int *gp}, {@code int (*p)[3]}. The
   * declarator hugs the name the way C writes it, which is what makes nested declarators
   * parse back to the same type.
   */
  public static String spellDeclaration(CType type, String name) {
    return spell(type, name);
  }

  /**
   * Prints a type around a declarator part, the C way: pointers and qualifiers hug the
   * name, arrays and functions wrap it.
   */
  private static String spell(CType type, String inner) {
    // Example for int (*p)[3] named p: the pointer makes "*p", the array pointee wraps it as
    // "(*p)", the array adds "(*p)[3]", and the base gives "int (*p)[3]".
    return switch (type) {
      case PointerType p -> {
        String qualifiers = p.qualifiers().spelling();
        // The qualifiers follow the star directly: "*const name".
        String declarator = "*" + qualifiers;
        if (!inner.isEmpty()) {
          declarator += (qualifiers.isEmpty() ? "" : " ") + inner;
        }
        // A pointer to an array or to a function needs parentheses around the declarator,
        // otherwise the array/function binds tighter than the pointer and changes the type.
        if (p.pointee().isArray() || p.pointee().isFunction()) {
          declarator = "(" + declarator + ")";
        }
        yield spell(p.pointee(), declarator);
      }
      case ArrayType a -> {
        // `[*]` spells a variable-length bound as a bare star; the numeric length
        // is printed only for a genuine bound. A length of UNKNOWN_LENGTH is an unspecified bound,
        // whose canonical spelling is the empty brackets.
        String length = a.isVariableLength() ? "*"
            : a.length() == ArrayType.UNKNOWN_LENGTH ? "" : Long.toString(a.length());
        yield spell(a.element(), inner + "[" + length + "]");
      }
      case FunctionType f -> {
        String parameters = f.parameters().stream()
            .map(parameter -> spell(parameter.type()))
            .collect(Collectors.joining(", "));
        if (f.isVariadic()) {
          // A variadic list with no named parameters prints as "...", which is not empty and so
          // never turns into void.
          parameters = parameters.isEmpty() ? "..." : parameters + ", ...";
        }
        if (parameters.isEmpty()) {
          parameters = "void"; // an empty parameter list is spelled void in source
        }
        yield spell(f.returnType(), inner + "(" + parameters + ")");
      }
      default -> {
        // The base part: qualifiers first, then the base type, then the declarator.
        String base = baseSpelling(type);
        String qualifiers = type.qualifiers().spelling();
        String prefix = qualifiers.isEmpty() ? base : qualifiers + " " + base;
        // With no declarator there is no trailing space, as in "unsigned int".
        yield inner.isEmpty() ? prefix : prefix + " " + inner;
      }
    };
  }

  private static String baseSpelling(CType type) {
    return switch (type) {
      case VoidType v -> "void";
      case IntegerType i -> i.kind().spelling();
      case BitIntType b -> (b.isSigned() ? "" : "unsigned ") + "_BitInt(" + b.width() + ")";
      case FloatingType f -> f.kind().spelling();
      case NullptrType n -> "nullptr_t";
      case StructType s -> tagSpelling(s.declaration());
      case UnionType u -> tagSpelling(u.declaration());
      case EnumType e -> tagSpelling(e.declaration());
      // Declarator types are printed by spell and never reach here.
      case PointerType p -> throw new IllegalStateException("handled by the caller");
      case ArrayType a -> throw new IllegalStateException("handled by the caller");
      case FunctionType f -> throw new IllegalStateException("handled by the caller");
    };
  }

  private static String tagSpelling(TagDeclaration declaration) {
    // Every anonymous tag prints the same here, unlike toString, which adds the id.
    return declaration.kind().keyword() + " "
        + declaration.name().orElse("<anonymous>");
  }
}
