/*
 * Checks that the functions and globals with external linkage in several semantic models agree in
 * type, and that each such name has at most one definition, reporting problems to a sink. The
 * check method walks the models in order. For each model it gathers the defining spans by symbol
 * identity, then compares each external symbol's type against every declaration of the same name
 * accepted so far. The compatible method recurses through pointer, array, function and tag types.
 * One list of assumed tag pairs is shared through each top-level comparison, so self-referential
 * structs terminate. A second group of methods links call sites through a RuntimeCompat bootstrap
 * and caches each link, or its failure, in a shared atomic array of four cells.
 */
package telretra.lang.link;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.Linkage;
import telretra.lang.sema.SemanticModel;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.EnumType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.PointerType;
import telretra.lang.types.StructType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.UnionType;

/**
 * Checks that the declarations with external linkage in a program's units agree with one another
 * (C17 § 6.2.7), and that each such name is defined at most once.
 */
public final class CrossUnitCheck {

  /**
   * Not instantiable; every entry point is static.
   */
  private CrossUnitCheck() {}

  /**
   * One accepted declaration: its type, and the symbol span used as the note location when a later
   * declaration of the same name conflicts.
   */
  private record Declared(CType type, Span span) {}

  /** Checks one program's units and reports every disagreement on {@code sink}. */
  public static void check(List<SemanticModel> models, DiagnosticSink sink) {
    // Keyed by name across all units. The first map holds every accepted declaration per name; the
    // second holds the first definition span per name.
    Map<String, List<Declared>> declarations = new TreeMap<>();
    Map<String, Span> definitions = new TreeMap<>();
    for (SemanticModel model : models) {
      // Looked up by symbol identity, so a symbol counts as defined only if this model's own
      // declarations produced a definition for it.
      IdentityHashMap<Symbol, Span> defined = definitions(model);
      for (Symbol symbol : externals(model)) {
        CType type = typeOf(symbol);
        List<Declared> earlier = declarations.computeIfAbsent(symbol.name(), key -> new ArrayList<>());
        // The type is compared against all earlier accepted declarations, and the first
        // incompatible one in insertion order is reported; an empty list never conflicts.
        Declared conflict = conflict(earlier, type);
        if (conflict != null) {
          sink.report(Diagnostic.of(DiagnosticCode.CONFLICTING_DECLARATION, symbol.span(), "name",
                  symbol.name(), "reason", "incompatible_type", "expected", conflict.type().spelling(),
                  "actual", type.spelling())
              .withNote(new DiagnosticNote("previous_declaration", conflict.span(), Map.of("name", symbol.name()))));
          // A conflicting declaration is neither recorded nor checked for redefinition, so it
          // yields one diagnostic and is never compared against later declarations.
          continue;
        }
        // Recorded even when an equal type is already listed, so each unit adds one entry and the
        // later conflict scans grow linearly.
        earlier.add(new Declared(type, symbol.span()));
        Span definition = defined.get(symbol);
        if (definition == null) {
          continue;
        }
        // The first unit's span is kept. For example, with `int x = 1;` in units A and B, A stores
        // its span, and B finds A's span, reporting MULTIPLE_DEFINITION at B's declarator with a
        // note at A.
        Span previous = definitions.putIfAbsent(symbol.name(), definition);
        if (previous != null) {
          sink.report(Diagnostic.of(DiagnosticCode.MULTIPLE_DEFINITION, definition, "name", symbol.name())
              .withNote(new DiagnosticNote("previous_definition", previous,
                  Map.of("name", symbol.name()))));
        }
      }
    }
  }

  /**
   * Each comparison gets a fresh assumed list, so tag pairs taken as compatible for one earlier
   * declaration do not carry into the next.
   */
  private static @Nullable Declared conflict(List<Declared> earlier, CType type) {
    for (Declared declared : earlier) {
      if (!compatible(declared.type(), type, new ArrayList<>())) {
        return declared;
      }
    }
    return null;
  }

  /**
   * Functions first, then globals, each in the model's order; names with any other linkage never
   * take part in the check.
   */
  private static List<Symbol> externals(SemanticModel model) {
    List<Symbol> externals = new ArrayList<>();
    for (FunctionSymbol function : model.functionDeclarations()) {
      if (function.linkage() == Linkage.EXTERNAL) {
        externals.add(function);
      }
    }
    for (VariableSymbol variable : model.globals()) {
      if (variable.linkage() == Linkage.EXTERNAL) {
        externals.add(variable);
      }
    }
    return externals;
  }

  private static CType typeOf(Symbol symbol) {
    // Any other kind of symbol throws; externals yields only these two kinds, so check never hits
    // the default.
    return switch (Objects.requireNonNull(symbol)) {
      case FunctionSymbol function -> function.type();
      case VariableSymbol variable -> variable.type();
      default -> throw new IllegalArgumentException("Not an object or a function: " + symbol);
    };
  }

  /**
   * The definitions in {@code model}, by symbol, with the span of the declarator that names them:
   * function definitions, and variable declarations that are not {@code extern} or carry an
   * initializer.
   */
  private static IdentityHashMap<Symbol, Span> definitions(SemanticModel model) {
    // Identity-keyed, so two distinct symbol objects with equal contents stay separate entries.
    IdentityHashMap<Symbol, Span> definitions = new IdentityHashMap<>();
    for (ExternalDeclaration declaration : model.translationUnit().declarations()) {
      if (declaration instanceof FunctionDefinition function) {
        // A definition with no resolved symbol is skipped; putIfAbsent keeps the first span if one
        // symbol is defined twice in a unit.
        model.symbolOf(function).ifPresent(symbol ->
            definitions.putIfAbsent(symbol, nameOf(function.declarator()).span()));
      } else if (declaration instanceof SimpleDeclaration simple) {
        // Computed once per declaration, so the extern specifier applies to every declarator in
        // it.
        boolean isExtern = simple.specifiers().specifiers().stream().anyMatch(s ->
            s instanceof StorageClassSpecifier storage && storage.storageClass() == StorageClass.EXTERN);
        for (InitDeclarator declarator : simple.declarators()) {
          // So `extern int x = 1;` and a plain `int x;` both count as definitions, while `extern
          // int x;` does not.
          if (declarator.initializer() == null && isExtern) {
            continue; // A pure declaration, not a definition.
          }
          // Only variables are recorded; a declarator that resolves to a function or to nothing is
          // skipped.
          if (model.symbolOf(declarator).orElse(null) instanceof VariableSymbol variable) {
            definitions.putIfAbsent(variable, nameOf(declarator.declarator()).span());
          }
        }
      }
    }
    return definitions;
  }

  private static Identifier nameOf(Declarator declarator) {
    // Descends through inner and element links to the identifier; for example, a pointer-to-array
    // declarator passes through the pointer, then the array's element, then reaches the name.
    Declarator current = declarator;
    while (true) {
      switch (Objects.requireNonNull(current)) {
        case IdentifierDeclarator identifier -> {
          return identifier.name();
        }
        case PointerDeclarator p -> current = p.inner();
        case ParenthesizedDeclarator p -> current = p.inner();
        case ArrayDeclarator a -> current = a.element();
        case FunctionDeclarator f -> current = f.inner();
      }
    }
  }

  /** Whether two types are compatible (C17 § 6.2.7). */
  static boolean compatible(CType a, CType b, List<TagDeclaration[]> assumed) {
    // Dispatches on a's kind. A pointer, array, function, struct or union paired with a different
    // kind of b returns false without consulting isCompatibleWith.
    return switch (Objects.requireNonNull(a)) {
      // Pointer qualifiers must be exactly equal; the pointees are compared recursively with the
      // same assumed list.
      case PointerType p -> b instanceof PointerType q
          && p.qualifiers().equals(q.qualifiers())
          && compatible(p.pointee(), q.pointee(), assumed);
      // Element types must match. Lengths are compared only when both arrays are fixed and known:
      // int[3] vs int[] and int[3] vs a variable-length int array pass, and int[3] vs int[4]
      // fails.
      case ArrayType x -> b instanceof ArrayType y && compatible(x.element(), y.element(), assumed) && !(!x.isVariableLength() && !y.isVariableLength() && x.length() != ArrayType.UNKNOWN_LENGTH && y.length() != ArrayType.UNKNOWN_LENGTH && x.length() != y.length());
      // The variadic flag and parameter count must match before any parameter is compared; the
      // return type keeps its qualifiers.
      case FunctionType f -> b instanceof FunctionType g
          && f.isVariadic() == g.isVariadic() && f.parameters().size() == g.parameters().size() && compatible(f.returnType(), g.returnType(), assumed)
          && parametersCompatible(f, g, assumed);
      case StructType s -> b instanceof StructType t
          && s.qualifiers().equals(t.qualifiers()) && sameTag(s.declaration(), t.declaration(), assumed);
      case UnionType s -> b instanceof UnionType t
          && s.qualifiers().equals(t.qualifiers()) && sameTag(s.declaration(), t.declaration(), assumed);
      // The guard sends an enum paired with a non-enum to the default case, where isCompatibleWith
      // decides.
      case EnumType e when b instanceof EnumType f ->
          e.qualifiers().equals(f.qualifiers()) && sameTag(e.declaration(), f.declaration(), assumed);
      // All remaining kinds delegate to the type's own compatibility rule.
      default -> a.isCompatibleWith(b);
    };
  }

  private static boolean parametersCompatible(
      FunctionType f, FunctionType g, List<TagDeclaration[]> assumed) {
    // Relies on the caller having checked equal counts, since indexes run over f's parameters and
    // read g's at the same position.
    for (int index = 0; index < f.parameters().size(); index++) {
      // Top-level qualifiers of parameters are ignored (§ 6.7.6.3).
      CType x = f.parameters().get(index).type().unqualified();
      CType y = g.parameters().get(index).type().unqualified();
      if (!compatible(x, y, assumed)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Whether two tag declarations declare compatible types; {@code assumed} holds the pairs already
   * taken as compatible, so that recursive types terminate.
   */
  private static boolean sameTag(TagDeclaration a, TagDeclaration b, List<TagDeclaration[]> assumed) {
    // The same declaration object is trivially compatible, with no recursion.
    if (a == b) {
      return true;
    }
    if (a.kind() != b.kind() || !a.name().equals(b.name())) {
      // Different kinds or tags never match.
      return false;
    }
    // Returns before the assumed list is touched, so members are never examined when either side
    // is incomplete.
    if (!a.isComplete() || !b.isComplete()) {
      // An incomplete declaration matches any declaration of the same tag.
      return true;
    }
    // Matched by identity and order: an assumed (a, b) does not match a later (b, a).
    for (TagDeclaration[] pair : assumed) {
      if (pair[0] == a && pair[1] == b) {
        return true;
      }
    }
    // Added before the members are compared and never removed. For `struct node { struct node
    // *next; }` in two units, the member pointer reaches this same pair, and the search above
    // returns true, ending the recursion.
    assumed.add(new TagDeclaration[] {a, b});
    if (a.kind() == TagDeclaration.Kind.ENUM) {
      // Sizes are checked first so that sameEnumerators can index b at every position of a.
      return a.enumerators().size() == b.enumerators().size() && sameEnumerators(a, b)
          && a.underlyingType().isCompatibleWith(b.underlyingType());
    }
    List<TagDeclaration.Member> mine = a.members();
    List<TagDeclaration.Member> theirs = b.members();
    // Struct and union members must agree in count, then pairwise in order, name, bit width and
    // type.
    if (mine.size() != theirs.size()) {
      return false;
    }
    for (int index = 0; index < mine.size(); index++) {
      TagDeclaration.Member x = mine.get(index);
      TagDeclaration.Member y = theirs.get(index);
      // Objects.equals lets two null member names match.
      if (!Objects.equals(x.name(), y.name()) || x.bitWidth() != y.bitWidth()
          || !compatible(x.type(), y.type(), assumed)) {
        return false;
      }
    }
    return true;
  }

  private static boolean sameEnumerators(TagDeclaration a, TagDeclaration b) {
    // Compares by position, so equal sets listed in a different order fail; the caller guarantees
    // equal counts.
    for (int index = 0; index < a.enumerators().size(); index++) {
      TagDeclaration.Enumerator x = a.enumerators().get(index);
      TagDeclaration.Enumerator y = b.enumerators().get(index);
      if (!x.name().equals(y.name()) || x.value() != y.value()) {
        return false;
      }
    }
    return true;
  }

  // Index of the first case, from start on, that subject matches.
  private static int symbolCase(Symbol subject, int start) {
    // Cell 0 holds the call site for the two symbol cases; whichever caller finds it empty links
    // it.
    LinkCell linked = LinkCell.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap receives a lookup, the name, the (Symbol, int) int type and the case
        // classes; site rejects a result whose target type differs.
        linked = LinkCell.keep(0,
            LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", symbolCaseType(), FunctionSymbol.class,
                VariableSymbol.class), null);
      } catch (LinkageError error) {
        // A link failure is cached, so later calls rethrow the same error rather than linking
        // again.
        linked = LinkCell.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (Symbol, int) int type, which the int cast and the argument
      // types supply.
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(subject, start);
    } catch (Throwable thrown) {
      // Whatever the target throws, checked or not, propagates unchanged.
      throw LinkCell.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the bootstrap handle, found once as the static RuntimeCompat.typeSwitch with
    // the lookupType signature.
    LinkCell linked = LinkCell.cells.get(1);
    if (linked == null) {
      try {
        linked = LinkCell.keep(1,
            MethodHandles.lookup().findStatic(RuntimeCompat.class, "typeSwitch", lookupType()), null);
      } catch (ReflectiveOperationException error) {
        // A reflective failure is turned into the matching LinkageError before caching.
        linked = LinkCell.keep(1, null, LinkCell.failure(error));
      } catch (LinkageError error) {
        linked = LinkCell.keep(1, null, error);
      }
    }
    // Rethrows the cached error if the lookup failed.
    return (MethodHandle) linked.get();
  }

  private static MethodType lookupType() {
    // The bootstrap shape: lookup, name, method type and trailing extra arguments, returning a
    // CallSite.
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});
  }

  private static MethodType symbolCaseType() {
    return MethodType.methodType(int.class, new Class<?>[] {Symbol.class, int.class});
  }

  private static int declaratorCase(Declarator subject, int start) {
    // Cell 2, with the five declarator classes in the same order as the cases in nameOf.
    LinkCell linked = LinkCell.cells.get(2);
    if (linked == null) {
      try {
        linked = LinkCell.keep(2,
            LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", declaratorCaseType(),
                IdentifierDeclarator.class, PointerDeclarator.class, ParenthesizedDeclarator.class,
                ArrayDeclarator.class, FunctionDeclarator.class), null);
      } catch (LinkageError error) {
        linked = LinkCell.keep(2, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(subject, start);
    } catch (Throwable thrown) {
      throw LinkCell.pass(thrown);
    }
  }

  private static MethodType declaratorCaseType() {
    return MethodType.methodType(int.class, new Class<?>[] {Declarator.class, int.class});
  }

  private static int ctypeCase(CType subject, int start) {
    // Cell 3, with the six type classes in the same order as the cases in compatible.
    LinkCell linked = LinkCell.cells.get(3);
    if (linked == null) {
      try {
        linked = LinkCell.keep(3,
            LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", ctypeCaseType(), PointerType.class,
                ArrayType.class, FunctionType.class, StructType.class, UnionType.class, EnumType.class), null);
      } catch (LinkageError error) {
        linked = LinkCell.keep(3, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(subject, start);
    } catch (Throwable thrown) {
      throw LinkCell.pass(thrown);
    }
  }

  private static MethodType ctypeCaseType() {
    return MethodType.methodType(int.class, new Class<?>[] {CType.class, int.class});
  }

  /** Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown. */
  private static final class LinkCell {
    /**
     * Cells: 0 symbol site, 1 bootstrap handle, 2 declarator site, 3 type site.
     */
    static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(4);
    /**
     * In every keep call, exactly one of value and error is non-null.
     */
    final Object value;
    final LinkageError error;

    LinkCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static LinkCell keep(int cell, Object value, LinkageError error) {
      // The first writer wins; a racing caller's cell is discarded, and the winner is returned so
      // all threads share one link.
      cells.compareAndSet(cell, null, new LinkCell(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the expected MethodType. A non-CallSite result, or a target of another type,
     * raises an exception that the catch wraps in BootstrapMethodError; Errors pass through
     * unwrapped.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires at least two bootstrap parameters with a Lookup first.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The result passes through an identity handle of the class in arguments[2], which
        // converts it to that type or fails.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // An existing LinkageError cause is returned as is; otherwise the exception type picks the
      // error, defaulting to IncompatibleClassChangeError.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The cause is the original cause when present, else the exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * The cast to T is unchecked, so the throwable is rethrown unwrapped; the declared return type
     * lets callers write throw pass(thrown).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

}
