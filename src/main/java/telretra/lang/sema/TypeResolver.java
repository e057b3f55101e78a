/*
 * Turns parsed C declaration syntax into semantic types: specifier lists, qualifiers, declarators,
 * type names, and struct, union and enum specifiers. Errors are reported and replaced with a
 * recovery type, often int or a one-element array, rather than stopping analysis. Specifiers are
 * resolved first into a base type. Declarators and abstract declarators then wrap that base with
 * pointer, array and function constructors, with recursion capped by MAXIMUM_TYPE_DEPTH. Function
 * declarators declare parameter symbols in a prototype scope or a caller-supplied one, and tag
 * specifiers find or create TagDeclarations in the current scope and complete them when defined.
 * All state other than the in-progress tag set lives in the shared Analysis: scopes, result
 * tables, layout and the expression analyzer.
 */
package telretra.lang.sema;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AbstractDeclarator;
import telretra.lang.ast.AlignmentSpecifier;
import telretra.lang.ast.ArrayAbstractDeclarator;
import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.AssignmentExpression;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.AtomicTypeSpecifier;
import telretra.lang.ast.Attribute;
import telretra.lang.ast.AttributeSpecifier;
import telretra.lang.ast.BitIntTypeSpecifier;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.DeclarationSpecifier;
import telretra.lang.ast.DeclarationSpecifiers;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.EnumTypeSpecifier;
import telretra.lang.ast.Enumerator;
import telretra.lang.ast.Expression;
import telretra.lang.ast.FunctionAbstractDeclarator;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionSpecifier;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.MemberDeclaration;
import telretra.lang.ast.MemberDeclarator;
import telretra.lang.ast.ParameterDeclaration;
import telretra.lang.ast.ParameterTypeList;
import telretra.lang.ast.ParenthesizedAbstractDeclarator;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.PointerAbstractDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.PrimitiveTypeKeyword;
import telretra.lang.ast.PrimitiveTypeSpecifier;
import telretra.lang.ast.SimpleMemberDeclaration;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.SpecifierQualifierList;
import telretra.lang.ast.StaticAssertDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StructOrUnion;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.TypeQualifier;
import telretra.lang.ast.TypeSpecifier;
import telretra.lang.ast.TypedefName;
import telretra.lang.ast.TypeofSpecifier;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Keyword;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.BitIntType;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.EnumType;
import telretra.lang.types.FloatingType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerType;
import telretra.lang.types.PointerType;
import telretra.lang.types.Qualifiers;
import telretra.lang.types.StructType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.UnionType;
import telretra.lang.types.VoidType;

/**
 * Resolves declaration specifiers, qualifiers and type names into {@link CType}s, and walks
 * declarators to build the C type a declared entity has.
 */
final class TypeResolver {

  /**
   * Limit on declarator recursion depth and on how many derived-type constructors a base may
   * already carry. Both declare and abstractType check it before recursing, so exceeding it yields
   * NESTING_TOO_DEEP and int instead of unbounded recursion.
   */
  static final int MAXIMUM_TYPE_DEPTH = 512;

  /**
   * The resolved specifier type together with the storage class, function specifiers and
   * attributes the declaration used.
   */
  record Specifiers(
      CType type,
      boolean hasTypeSpecifier,
      @Nullable StorageClass storageClass,
      boolean isThreadLocal,
      boolean isConstexpr,
      boolean isInline,
      boolean isNoreturn,
      Set<StandardAttribute> attributes,
      Span span) {

    /**
     * storageClass holds only the first storage class other than thread_local and constexpr, so
     * this is true only when typedef was that first one.
     */
    boolean isTypedef() {
      return storageClass == StorageClass.TYPEDEF;
    }
  }

  /**
   * The result of walking a declarator: the name it declares (if any), the full declared type,
   * and - when the declarator is itself a function - the parameter symbols of its immediate
   * prototype.
   */
  record Declared(
      @Nullable Identifier name,
      CType type,
      List<VariableSymbol> parameters,
      Set<StandardAttribute> attributes) {

    /**
     * Tests the outermost constructor of the full type, so a pointer-to-function declarator such
     * as (*fp)(int) is not a function here.
     */
    boolean isFunction() {
      return type instanceof FunctionType;
    }
  }

  /**
   * Shared analysis context: supplies scopes, diagnostics, the expression analyzer, layout and the
   * tables into which results are recorded.
   */
  private final Analysis analysis;

  // Tags currently being defined, tracked by identity while their own member list is analyzed, so
  // that a nested definition of the same tag does not reuse it.
  private final Set<TagDeclaration> defining = Collections.newSetFromMap(new IdentityHashMap<>());

  TypeResolver(Analysis analysis) {
    this.analysis = analysis;
  }

  // Declaration specifiers and storage classes.

  /**
   * Resolves {@code declaration-specifiers} plus any leading attribute specifiers. Primitive
   * keywords combine; of the other type specifiers the first gives the type.
   */
  Specifiers resolve(DeclarationSpecifiers specifiers, List<AttributeSpecifier> leading) {
    // The list's own attributes act as trailing attributes; those written before the declaration
    // arrive separately as leading.
    return resolve(specifiers.specifiers(), leading, specifiers.attributes(), specifiers.span());
  }

  /**
   * Same path for specifier-qualifier lists, used by members, type names and enum underlying
   * types, where storage classes are not expected.
   */
  Specifiers resolve(SpecifierQualifierList list, List<AttributeSpecifier> leading) {
    return resolve(list.specifiers(), leading, list.attributes(), list.span());
  }

  private Specifiers resolve(
      List<? extends DeclarationSpecifier> specifiers,
      List<AttributeSpecifier> leading,
      List<AttributeSpecifier> trailing,
      Span span) {
    // A list rather than a set, so repeated keywords survive; primitiveType counts 'long' and
    // needs two entries for long long.
    List<PrimitiveTypeKeyword> primitives = new ArrayList<>();
    List<TypeSpecifier> others = new ArrayList<>();
    Qualifiers qualifiers = Qualifiers.NONE;
    // Stays null until a storage class other than thread_local or constexpr appears; only the
    // first such one is kept and later ones are ignored here.
    StorageClass storage = null;
    boolean threadLocal = false;
    boolean constexpr = false;
    boolean inline = false;
    boolean noreturn = false;
    for (DeclarationSpecifier specifier : specifiers) {
      switch (specifier) {
        case StorageClassSpecifier s -> {
          switch (s.storageClass()) {
            case THREAD_LOCAL -> threadLocal = true;
            case CONSTEXPR -> constexpr = true;
            default -> storage = storage == null ? s.storageClass() : storage;
          }
        }
        case FunctionSpecifier s -> {
          switch (s.keyword()) {
            case INLINE -> inline = true;
            case NORETURN -> noreturn = true;
            default -> {}
          }
        }
        // Qualifiers are unioned, so a repeated qualifier has no extra effect.
        case TypeQualifier q -> qualifiers = qualifiers.union(qualifiersOf(q));
        case AlignmentSpecifier align -> {
          // _Alignas is reported as unsupported, but its operand is still analyzed so errors
          // inside it are reported and its nodes get recorded.
          analysis.unsupported(align.span(), Keyword.ALIGNAS);
          if (align.expression() != null) {
            analysis.expressions.integerConstant(align.expression());
          }
          if (align.typeName() != null) {
            resolve(align.typeName());
          }
        }
        // This case must precede the general TypeSpecifier case, which it would otherwise be
        // absorbed by, so primitive keywords go to the combining list.
        case PrimitiveTypeSpecifier p -> primitives.add(p.keyword());
        case TypeSpecifier t -> others.add(t);
      }
    }
    // False means no type specifier at all; baseType then gives int and the flag lets callers tell
    // implicit int apart.
    boolean hasTypeSpecifier = !primitives.isEmpty() || !others.isEmpty();
    CType type = baseType(primitives, others, span);
    // restrict is checked against the base type before qualifiers are applied; restrict inside a
    // pointer declarator is checked separately by pointerQualifiers.
    qualifiers = checkRestrict(type, qualifiers, span);
    // attributes returns a fresh mutable EnumSet, so the trailing set can be merged into it.
    Set<StandardAttribute> attributes = attributes(leading);
    attributes.addAll(attributes(trailing));
    return new Specifiers(
        type.qualified(qualifiers),
        hasTypeSpecifier,
        storage,
        threadLocal,
        constexpr,
        inline,
        noreturn,
        attributes,
        span);
  }

  /**
   * Determines the unqualified base type for a specifier multiset. When tag, typedef or other
   * non-primitive specifiers are present, the first of them gives the type.
   */
  private CType baseType(
      List<PrimitiveTypeKeyword> primitives, List<TypeSpecifier> others, Span span) {
    // An empty specifier list yields int; only primitive keywords go through the keyword table.
    if (others.isEmpty()) {
      return primitives.isEmpty() ? IntegerType.INT : primitiveType(primitives, span);
    }
    // The remaining specifiers are still analyzed; 'unsigned' only affects the signedness of
    // _BitInt.
    boolean unsignedAdjusted = primitives.contains(PrimitiveTypeKeyword.UNSIGNED);
    CType base = typeOfSpecifier(others.getFirst(), unsignedAdjusted);
    // Later specifiers are still resolved for their side effects, such as defining tags and
    // recording nodes, but their types are discarded.
    for (TypeSpecifier rest : others.subList(1, others.size())) {
      typeOfSpecifier(rest, unsignedAdjusted);
    }
    return base;
  }

  private CType typeOfSpecifier(TypeSpecifier specifier, boolean unsignedAdjusted) {
    // Dispatches each non-primitive specifier to its resolver; tag specifiers here are never
    // standalone declarations.
    return switch (specifier) {
      case StructOrUnionSpecifier s -> resolveStructOrUnion(s, false);
      case EnumSpecifier e -> resolveEnum(e, false);
      case TypedefName t -> typedefType(t);
      case TypeofSpecifier t -> typeofType(t);
      case AtomicTypeSpecifier t -> {
        analysis.unsupported(t.span(), Phrase.ATOMIC_TYPE);
        // _Atomic(T) is reported and then treated as plain T, without the atomic qualifier.
        yield resolve(t.typeName());
      }
      case BitIntTypeSpecifier b -> bitIntType(b, !unsignedAdjusted);
      // resolve routes primitive keywords to the keyword list, so baseType never passes one here;
      // the case completes the switch.
      case PrimitiveTypeSpecifier ignored -> IntegerType.INT;
    };
  }

  /** Maps a set of primitive type keywords to a type, C99 6.7.2. */
  private CType primitiveType(List<PrimitiveTypeKeyword> keywords, Span span) {
    // Flags are gathered first and decided afterwards in a fixed precedence, so keyword order does
    // not matter.
    int longs = 0;
    boolean isChar = false;
    boolean isShort = false;
    boolean isFloat = false;
    boolean isDouble = false;
    boolean isComplex = false;
    boolean signed = false;
    boolean unsigned = false;
    for (PrimitiveTypeKeyword k : keywords) {
      switch (k) {
        case VOID:
          // 'void' and 'bool' ignore any other keyword.
          return VoidType.VOID;
        case BOOL:
          return IntegerType.BOOL;
        // Decimal floating keywords end the scan at once, so any other keyword in the list is
        // ignored.
        case DECIMAL32, DECIMAL64, DECIMAL128:
          analysis.unsupported(span, k.keyword());
          return FloatingType.DOUBLE; // Continue with a reasonable type.
        case CHAR:
          isChar = true;
          break;
        case SHORT:
          isShort = true;
          break;
        case LONG:
          longs++;
          break;
        case FLOAT:
          isFloat = true;
          break;
        case DOUBLE:
          isDouble = true;
          break;
        case SIGNED:
          signed = true;
          break;
        case UNSIGNED:
          unsigned = true;
          break;
        case COMPLEX:
          isComplex = true;
          break;
      }
    }
    if (isComplex) {
      // Complex types are not supported; report and continue with the corresponding real type.
      analysis.unsupported(span, Keyword.COMPLEX);
    }
    // Precedence is float, then double, then char, short, the number of longs, and finally int.
    // For example long double has one long and double, giving LONG_DOUBLE, and unsigned long long
    // has two longs plus unsigned, giving UNSIGNED_LONG_LONG.
    if (isFloat) {
      return FloatingType.FLOAT;
    }
    if (isDouble) {
      return longs > 0 ? FloatingType.LONG_DOUBLE : FloatingType.DOUBLE;
    }
    if (isChar) {
      // Plain char stays distinct from signed char; only an explicit 'signed' selects SIGNED_CHAR.
      return unsigned
          ? IntegerType.UNSIGNED_CHAR
          : signed ? IntegerType.SIGNED_CHAR : IntegerType.CHAR;
    }
    if (isShort) {
      // 'signed' needs no branch here or below, because short, long and int are signed by default.
      return unsigned ? IntegerType.UNSIGNED_SHORT : IntegerType.SHORT;
    }
    if (longs >= 2) {
      return unsigned ? IntegerType.UNSIGNED_LONG_LONG : IntegerType.LONG_LONG;
    }
    if (longs == 1) {
      return unsigned ? IntegerType.UNSIGNED_LONG : IntegerType.LONG;
    }
    return unsigned ? IntegerType.UNSIGNED_INT : IntegerType.INT;
  }

  private CType typedefType(TypedefName name) {
    // A name resolving to anything other than a typedef, or to nothing, recovers as int.
    Symbol symbol = analysis.scope().lookup(name.name()).orElse(null);
    if (symbol instanceof TypedefSymbol td) {
      return td.type();
    }
    // The built-in name applies only when nothing in scope declares it, so a user declaration of
    // the same name takes precedence.
    if (symbol == null && name.name().equals("__telretra_max_align_t")) {
      // Built-in name for the target's maximally aligned type.
      return analysis.layout.maxAlignType();
    }
    // Only a name bound to a non-typedef symbol is reported here; an unbound name falls through to
    // int without a diagnostic from this method.
    if (symbol != null) {
      analysis.report(DiagnosticCode.UNKNOWN_TYPE_NAME, name.span(), "name", name.name());
    }
    return IntegerType.INT;
  }

  private CType typeofType(TypeofSpecifier typeof) {
    Expression expression = typeof.expression();
    TypeName typeName = typeof.typeName();
    // The expression form takes the analyzed operand's type, the type-name form resolves the name
    // (recording it), and a specifier with neither operand gives int.
    CType type =
        expression != null
            ? analysis.expressions.analyze(expression).type()
            : typeName != null ? resolve(typeName) : IntegerType.INT;
    // The unqualified form strips qualifiers from the resulting type.
    return typeof.unqualified() ? type.unqualified() : type;
  }

  /**
   * Builds a {@code _BitInt} type. Widths above 64 bits are reported as unsupported and clamped to
   * 128.
   */
  private CType bitIntType(BitIntTypeSpecifier specifier, boolean signed) {
    // A non-constant width gives a 32-bit result with no further check; integerConstant is what
    // handles reporting the expression itself.
    IntegerValue width = analysis.expressions.integerConstant(specifier.width());
    // A signed _BitInt needs a sign bit plus a value bit, so the smallest width is 2, or 1 if
    // unsigned. For example, a signed _BitInt(1) is reported and widened to 2.
    int minimum = signed ? 2 : 1;
    if (width == null) {
      return new BitIntType(32, signed, Qualifiers.NONE);
    }
    BigInteger bits = width.value();
    if (bits.compareTo(BigInteger.valueOf(minimum)) < 0) {
      analysis.report(
          DiagnosticCode.INVALID_TYPE_SPECIFIER_COMBINATION,
          specifier.span(),
          "specifiers",
          "_BitInt(" + bits + ")");
      return new BitIntType(minimum, signed, Qualifiers.NONE);
    }
    // Widths over 64 are reported but still kept, up to BitIntType.MAX_WIDTH; the narrowing to int
    // happens only after that bound is applied.
    if (bits.compareTo(BigInteger.valueOf(64)) > 0) {
      analysis.unsupported(specifier.span(), Phrase.WIDE_BIT_INT);
      int clamped = bits.min(BigInteger.valueOf(BitIntType.MAX_WIDTH)).intValue();
      return new BitIntType(clamped, signed, Qualifiers.NONE);
    }
    // Reached only for widths between the minimum and 64, so intValue is exact.
    return new BitIntType(bits.intValue(), signed, Qualifiers.NONE);
  }

  static Qualifiers qualifiersOf(TypeQualifier qualifier) {
    // Qualifiers takes its flags in the order const, volatile, restrict, atomic, as
    // checkRestrict's rebuild shows.
    return switch (qualifier.keyword()) {
      case CONST -> Qualifiers.CONST;
      case VOLATILE -> new Qualifiers(false, true, false, false);
      case RESTRICT -> new Qualifiers(false, false, true, false);
      case ATOMIC -> new Qualifiers(false, false, false, true);
    };
  }

  static Qualifiers qualifiersOf(List<TypeQualifier> qualifiers) {
    // Folds by union; an empty list yields NONE.
    Qualifiers result = Qualifiers.NONE;
    for (TypeQualifier qualifier : qualifiers) {
      result = result.union(qualifiersOf(qualifier));
    }
    return result;
  }

  /**
   * {@code restrict} applies only to pointers to object types. If the qualified type is not one,
   * we report and drop {@code restrict}.
   */
  private Qualifiers checkRestrict(CType qualified, Qualifiers qualifiers, Span span) {
    // Without restrict there is nothing to check and the qualifiers pass through unchanged.
    if (!qualifiers.isRestrict()) {
      return qualifiers;
    }
    // Accepted only on a pointer whose pointee is not a function. Anything else, such as restrict
    // int or a restrict pointer to a function, is reported and only restrict is dropped.
    if (qualified.unqualified() instanceof PointerType pt && !pt.pointee().isFunction()) {
      return qualifiers;
    }
    analysis.report(
        DiagnosticCode.TYPE_MISMATCH,
        span,
        "context",
        "restrict",
        "expected",
        Phrase.POINTER_TO_OBJECT_TYPE,
        "actual",
        Analysis.spell(qualified.unqualified()));
    return new Qualifiers(
        qualifiers.isConst(), qualifiers.isVolatile(), false, qualifiers.isAtomic());
  }

  private Qualifiers pointerQualifiers(
      List<TypeQualifier> qualifiers, CType pointee, Span span) {
    // Qualifiers in a pointer declarator apply to the pointer being built, so only a pointer to a
    // function can violate restrict here. A temporary unqualified PointerType lets checkRestrict
    // apply its usual test and message.
    Qualifiers result = qualifiersOf(qualifiers);
    if (result.isRestrict() && pointee.isFunction()) {
      return checkRestrict(new PointerType(pointee, Qualifiers.NONE), result, span);
    }
    return result;
  }

  /**
   * Walks enough of a declarator tree to analyze any expressions held within, for when type
   * construction is being skipped due to {@link #MAXIMUM_TYPE_DEPTH}.
   */
  private void analyzeSkipped(Declarator declarator) {
    // Follows the declarator from outside in, the same path declare would take, until it reaches
    // the identifier.
    Declarator d = declarator;
    while (true) {
      switch (d) {
        case IdentifierDeclarator ignored -> {
          return;
        }
        case ParenthesizedDeclarator p -> d = p.inner();
        case PointerDeclarator p -> d = p.inner();
        case ArrayDeclarator a -> {
          if (a.size() != null) {
            analysis.expressions.value(a.size());
          }
          d = a.element();
        }
        case FunctionDeclarator f -> {
          // The int return type is a placeholder; the call opens a prototype scope and analyzes
          // the parameters, and its result is discarded.
          functionType(IntegerType.INT, f.parameters(), f, f.span());
          d = f.inner();
        }
      }
    }
  }

  /**
   * Walks enough of an abstract declarator tree to type-check the expressions it holds, for when
   * type construction is being skipped due to {@link #MAXIMUM_TYPE_DEPTH}.
   */
  private void analyzeSkipped(AbstractDeclarator declarator) {
    AbstractDeclarator d = declarator;
    // An abstract declarator may end without a name, so a null inner part ends the walk.
    while (d != null) {
      switch (d) {
        case ParenthesizedAbstractDeclarator p -> d = p.inner();
        case PointerAbstractDeclarator p -> d = p.inner();
        case ArrayAbstractDeclarator a -> {
          if (a.size() != null) {
            analysis.expressions.value(a.size());
          }
          d = a.element();
        }
        case FunctionAbstractDeclarator f -> {
          // The placeholder return type is discarded; only the parameter analysis inside the
          // prototype scope matters.
          functionType(IntegerType.INT, f.parameters(), f, f.span());
          d = f.inner();
        }
      }
    }
  }

  /**
   * The diagnostic carries the limit so the message can show it.
   */
  private void reportTooDeep(Span span) {
    analysis.report(DiagnosticCode.NESTING_TOO_DEEP, span, "limit", MAXIMUM_TYPE_DEPTH);
  }

  /**
   * Whether a type nests more than {@link #MAXIMUM_TYPE_DEPTH} pointer, array or function
   * constructors. Anything deeper is skipped rather than constructed.
   */
  static boolean isTooDeep(CType type) {
    // Each iteration peels one constructor. The loop runs MAXIMUM_TYPE_DEPTH + 1 times, so true
    // means at least 513 nested constructors, while a chain of exactly 512 reaches its base type
    // and returns false.
    CType t = type;
    for (int depth = 0; depth <= MAXIMUM_TYPE_DEPTH; depth++) {
      switch (t) {
        case PointerType p -> t = p.pointee();
        case ArrayType a -> t = a.element();
        case FunctionType f -> t = f.returnType();
        default -> {
          return false;
        }
      }
    }
    return true;
  }

  static Set<StandardAttribute> attributes(List<AttributeSpecifier> specifiers) {
    // Attributes that StandardAttribute.of does not recognize are dropped. The returned EnumSet is
    // mutable, which resolve and parameter rely on when adding to it.
    Set<StandardAttribute> result = EnumSet.noneOf(StandardAttribute.class);
    for (AttributeSpecifier specifier : specifiers) {
      for (Attribute attribute : specifier.attributes()) {
        StandardAttribute.of(attribute).ifPresent(result::add);
      }
    }
    return result;
  }

  /**
   * Resolves a type name - specifiers plus {@code abstract-declarator} - and records its type.
   */
  CType resolve(TypeName typeName) {
    // A type name has no attributes of its own before it, so the leading list is empty; any
    // storage class or function specifier in the result is not checked here.
    Specifiers spec = resolve(typeName.specifiers(), List.of());
    CType type = spec.type();
    AbstractDeclarator abstractDeclarator = typeName.abstractDeclarator();
    if (abstractDeclarator != null) {
      type = abstractType(abstractDeclarator, type);
    }
    // The type is recorded even when it is a recovery type, so every type name node has an entry.
    analysis.tables.typeNames.put(typeName, type);
    return type;
  }

  private CType abstractType(AbstractDeclarator declarator, CType base) {
    // Entry point that starts the depth count at zero.
    return abstractType(declarator, base, 0);
  }

  private CType abstractType(AbstractDeclarator declarator, CType base, int depth) {
    // The base is checked too, because a typedef or typeof base can already be deeply nested
    // before any declarator adds to it.
    if (depth >= MAXIMUM_TYPE_DEPTH || isTooDeep(base)) {
      reportTooDeep(declarator.span());
      analyzeSkipped(declarator);
      return IntegerType.INT;
    }
    // Each node wraps the current base and passes the result inward, so the node at the root of
    // the tree binds closest to the specifiers.
    return switch (declarator) {
      case ParenthesizedAbstractDeclarator p -> abstractType(p.inner(), base, depth + 1);
      case PointerAbstractDeclarator p -> {
        CType pointer = new PointerType(base, pointerQualifiers(p.qualifiers(), base, p.span()));
        yield p.inner() == null ? pointer : abstractType(p.inner(), pointer, depth + 1);
      }
      case ArrayAbstractDeclarator a -> {
        CType array = arrayType(base, a.size(), a.unspecifiedVariableLength(), a.span());
        yield a.element() == null ? array : abstractType(a.element(), array, depth + 1);
      }
      case FunctionAbstractDeclarator f -> {
        CType function = functionType(base, f.parameters(), f, f.span());
        yield f.inner() == null ? function : abstractType(f.inner(), function, depth + 1);
      }
    };
  }

  // Declarators.

  /**
   * Walks a declarator with the specifier base type. When {@code parameterScope} is given, the
   * parameters of the function declarator naming the entity are declared in the current scope
   * instead of a new prototype scope.
   */
  Declared declare(Declarator declarator, CType base, @Nullable Scope parameterScope) {
    // Entry point that starts the depth count at zero.
    return declare(declarator, base, parameterScope, 0);
  }

  private Declared declare(
      Declarator declarator, CType base, @Nullable Scope parameterScope, int depth) {
    // Same guard as abstractType. On overflow, the name is still extracted so the entity can be
    // declared, typed as int.
    if (depth >= MAXIMUM_TYPE_DEPTH || isTooDeep(base)) {
      reportTooDeep(declarator.span());
      analyzeSkipped(declarator);
      return new Declared(nameOf(declarator), IntegerType.INT, List.of(), Set.of());
    }
    return switch (declarator) {
      // The identifier ends the walk; its own attributes start the attribute set, and the lists of
      // enclosing declarators are merged in on the way back out.
      case IdentifierDeclarator id ->
          new Declared(id.name(), base, List.of(), attributes(id.attributes()));
      case ParenthesizedDeclarator p -> declare(p.inner(), base, parameterScope, depth + 1);
      case PointerDeclarator p -> {
        CType pointer = new PointerType(base, pointerQualifiers(p.qualifiers(), base, p.span()));
        Declared declared = declare(p.inner(), pointer, parameterScope, depth + 1);
        yield withAttributes(declared, p.attributes());
      }
      case ArrayDeclarator a -> {
        CType array = arrayType(base, a.size(), a.unspecifiedVariableLength(), a.span());
        Declared declared = declare(a.element(), array, parameterScope, depth + 1);
        yield withAttributes(declared, a.attributes());
      }
      case FunctionDeclarator f -> {
        // The function declarator that directly names the entity describes its parameters.
        boolean namesTheEntity = namesEntity(f.inner());
        Scope parameters = namesTheEntity ? parameterScope : null;
        List<VariableSymbol> declaredParameters = new ArrayList<>();
        // Parameters are analyzed before the inner declarator is walked, and the full function
        // type is passed inward as its base.
        CType function = functionType(base, f.parameters(), f, f.span(), parameters, declaredParameters);
        Declared inner = declare(f.inner(), function, parameterScope, depth + 1);
        // Parameters from the naming function declarator replace any gathered so far; otherwise
        // those found deeper are kept.
        Declared withParameters =
            new Declared(
                inner.name(),
                inner.type(),
                namesTheEntity ? declaredParameters : inner.parameters(),
                inner.attributes());
        yield withAttributes(withParameters, f.attributes());
      }
    };
  }

  private static Declared withAttributes(Declared declared, List<AttributeSpecifier> more) {
    // Returning the same object when nothing is added avoids an allocation.
    if (more.isEmpty()) {
      return declared;
    }
    // A new set is built instead of adding to declared.attributes(), which can be the immutable
    // Set.of() from the too-deep path.
    Set<StandardAttribute> attributes = EnumSet.noneOf(StandardAttribute.class);
    attributes.addAll(declared.attributes());
    attributes.addAll(attributes(more));
    return new Declared(declared.name(), declared.type(), declared.parameters(), attributes);
  }

  private static boolean namesEntity(Declarator inner) {
    // For example int (f)(int) still names f directly, while int (*f)(int) does not.
    return switch (inner) {
      case IdentifierDeclarator ignored -> true;
      case ParenthesizedDeclarator p -> namesEntity(p.inner());
      default -> false;
    };
  }

  static Identifier nameOf(Declarator declarator) {
    // Every concrete declarator either is the identifier or has an inner part, so the loop always
    // ends at a name.
    Declarator d = declarator;
    while (true) {
      switch (d) {
        case IdentifierDeclarator id -> {
          return id.name();
        }
        case ParenthesizedDeclarator p -> d = p.inner();
        case PointerDeclarator p -> d = p.inner();
        case ArrayDeclarator a -> d = a.element();
        case FunctionDeclarator f -> d = f.inner();
      }
    }
  }

  private CType arrayType(
      CType element, @Nullable Expression size, boolean unspecifiedVariableLength, Span span) {
    // An element type is checked before the array is built; each bad case is reported and replaced
    // so a usable array type still results.
    CType elementType = element;
    if (elementType.isFunction()) {
      analysis.report(
          DiagnosticCode.TYPE_MISMATCH,
          span,
          "expected",
          Phrase.OBJECT_TYPE,
          "actual",
          Analysis.spell(elementType));
      // An array of functions is recovered as an array of pointers to those functions.
      elementType = PointerType.to(elementType);
    } else if (!elementType.isComplete()) {
      analysis.report(DiagnosticCode.INCOMPLETE_TYPE, span, "type", Analysis.spell(elementType));
      // void recovers as int. Any other incomplete element, such as a struct that is declared but
      // not defined, still has its size expression analyzed, and the whole type becomes int[1].
      elementType = elementType.isVoid() ? IntegerType.INT : elementType;
      if (!elementType.isComplete()) {
        if (size != null) {
          analysis.expressions.value(size);
        }
        return ArrayType.of(IntegerType.INT, 1);
      }
    }
    // The [*] form is reported and given a variable-length type without looking at any size.
    if (unspecifiedVariableLength) {
      analysis.unsupported(span, Phrase.VARIABLE_LENGTH_ARRAY);
      return ArrayType.variableLength(elementType);
    }
    if (size == null) {
      return ArrayType.incomplete(elementType);
    }
    // analyze runs before the constant and run-time checks below, since those read the tables it
    // fills.
    ExpressionInfo sizeInfo = analysis.expressions.analyze(size);
    CType sizeType = analysis.expressions.convertValue(size);
    // A non-integer size, such as 2.5, is reported and the array recovers with one element.
    if (!sizeType.isInteger()) {
      analysis.report(
          DiagnosticCode.TYPE_MISMATCH,
          size.span(),
          "expected",
          Phrase.INTEGER,
          "actual",
          Analysis.spell(sizeInfo.type()));
      return boundedArray(elementType, BigInteger.ONE, span);
    }
    if (analysis.expressions.valueConstant(size) instanceof IntegerValue length) {
      // A constant of zero or below, such as [0] or [-3], is reported and the array recovers with
      // one element.
      if (length.value().signum() <= 0) {
        analysis.report(
            DiagnosticCode.TYPE_MISMATCH,
            size.span(),
            "expected",
            Phrase.POSITIVE_INTEGER_CONSTANT,
            "actual",
            length.value().toString());
        return boundedArray(elementType, BigInteger.ONE, span);
      }
      return boundedArray(elementType, length.value(), span);
    }
    // A non-constant size that may depend on run-time values is a VLA, which is unsupported but
    // still typed as variable length. A non-constant size that cannot depend on run-time values is
    // reported as not constant and given one element.
    if (dependsOnRunTime(size)) {
      analysis.unsupported(size.span(), Phrase.VARIABLE_LENGTH_ARRAY);
      return ArrayType.variableLength(elementType);
    }
    analysis.report(DiagnosticCode.NOT_A_CONSTANT_EXPRESSION, size.span());
    return boundedArray(elementType, BigInteger.ONE, span);
  }

  /**
   * Whether an array size expression may depend on run-time values: it names a non-constexpr
   * object, a function or an unknown name, calls, assigns or increments, or takes the size of a
   * type without constant size.
   */
  private boolean dependsOnRunTime(Expression size) {
    // An explicit stack instead of recursion, so deeply nested size expressions do not exhaust the
    // Java stack.
    ArrayDeque<AstNode> pending = new ArrayDeque<>();
    pending.push(size);
    while (!pending.isEmpty()) {
      AstNode node = pending.pop();
      switch (node) {
        case IdentifierExpression id -> {
          // Uses symbol bindings recorded by the earlier analyze call. A missing binding counts as
          // run-time, while enum constants and constexpr objects do not.
          Symbol symbol = analysis.tables.uses.get(id);
          boolean object = symbol instanceof VariableSymbol v && !v.isConstexpr();
          if (object || symbol instanceof FunctionSymbol || symbol == null) {
            return true;
          }
        }
        case CallExpression ignored -> {
          return true;
        }
        case AssignmentExpression ignored -> {
          return true;
        }
        case PrefixIncrementExpression ignored -> {
          return true;
        }
        case PostfixIncrementExpression ignored -> {
          return true;
        }
        case SizeofExpression s -> {
          // Only a sizeof of a type without constant size is evaluated at run time; its operand
          // is not searched further.
          ExpressionInfo operand = analysis.tables.expressions.get(s.operand());
          if (operand != null && !Conversions.hasConstantSize(operand.type())) {
            return true;
          }
        }
        // Any node not matched above is searched through its children.
        default -> pending.addAll(node.children());
      }
    }
    return false;
  }

  ArrayType boundedArray(CType element, BigInteger length, Span span) {
    // If the element has no constant size, such as a VLA element, the whole array is variable
    // length no matter what length is given.
    if (!Conversions.hasConstantSize(element)) {
      return ArrayType.variableLength(element);
    }
    BigInteger exactSize = analysis.layout.exactSizeOf(element);
    // The product is kept in BigInteger, so a huge length cannot overflow before it is compared
    // with the limit.
    BigInteger total = exactSize.multiply(length);
    // Objects are limited to 2^47 bytes.
    if (total.compareTo(BigInteger.valueOf(DataLayout.MAX_OBJECT_SIZE)) > 0) {
      // An oversized array is reported and replaced by a one-element array of the same element
      // type.
      reportOversized(ArrayType.incomplete(element).spelling(), length, total, span);
      return ArrayType.of(element, 1);
    }
    return ArrayType.of(element, length.longValue());
  }

  private void reportOversized(String spelling, BigInteger length, BigInteger bytes, Span span) {
    // Only the first "[]" in the incomplete array's spelling is filled in; for example "int[]"
    // with length 100 becomes "int[100]".
    String type = spelling.replaceFirst("\\[]", "[" + length + "]");
    analysis.report(
        DiagnosticCode.OBJECT_TOO_LARGE,
        span,
        "type",
        type,
        "size",
        bytes.toString(),
        "limit",
        DataLayout.MAX_OBJECT_SIZE);
  }

  private CType functionType(
      CType returnType, @Nullable ParameterTypeList parameters, AstNode opener, Span span) {
    // Passes a throwaway parameter list and no scope, so the parameters live only in a prototype
    // scope opened and closed inside.
    return functionType(returnType, parameters, opener, span, null, new ArrayList<>());
  }

  /**
   * When {@code parameterScope} is non-null, the parameters are declared in the scope the caller
   * has already opened; otherwise a function-prototype scope is opened here. An array or function
   * return type is reported and replaced by a pointer.
   */
  private CType functionType(
      CType returnType,
      @Nullable ParameterTypeList parameters,
      AstNode opener,
      Span span,
      @Nullable Scope parameterScope,
      List<VariableSymbol> declaredParameters) {
    // The return type is checked before the parameters.
    CType result = returnType;
    if (result.isArray() || result.isFunction()) {
      analysis.report(
          DiagnosticCode.TYPE_MISMATCH,
          span,
          "expected",
          Phrase.NON_ARRAY_NON_FUNCTION_RETURN_TYPE,
          "actual",
          Analysis.spell(result));
      // An array return type becomes a pointer to its element and a function return type a pointer
      // to that function. For example, returning int[4] becomes returning a pointer to int.
      result =
          result.isArray()
              ? PointerType.to(((ArrayType) result).element())
              : PointerType.to(result);
    }
    // A declarator without a parameter list yields an empty, non-variadic function type.
    if (parameters == null) {
      return new FunctionType(result, List.of(), false);
    }
    // Only a scope pushed here is popped in the finally block, including on the early return for
    // (void); a scope supplied by the caller stays open.
    boolean openedHere = parameterScope == null;
    if (openedHere) {
      analysis.pushScope(Scope.Kind.FUNCTION_PROTOTYPE, opener);
    }
    List<FunctionType.Parameter> adjusted = new ArrayList<>();
    try {
      List<ParameterDeclaration> params = parameters.parameters();
      // Exactly one bare unnamed void parameter means no parameters; its specifiers are still
      // resolved for their side effects.
      boolean isVoidList = params.size() == 1 && isVoidParameter(params.getFirst());
      if (isVoidList) {
        resolve(params.getFirst().specifiers(), params.getFirst().attributes());
        return new FunctionType(result, List.of(), parameters.variadic());
      }
      for (ParameterDeclaration parameter : params) {
        // Parameters are analyzed in order, so declaredParameters and the adjusted types line up
        // by position.
        adjusted.add(parameter(parameter, declaredParameters));
      }
    } finally {
      if (openedHere) {
        analysis.popScope();
      }
    }
    return new FunctionType(result, adjusted, parameters.variadic());
  }

  private static boolean isVoidParameter(ParameterDeclaration parameter) {
    // Any declarator disqualifies, so void x and void * are ordinary parameters.
    if (parameter.declarator() != null || parameter.abstractDeclarator() != null) {
      return false;
    }
    List<DeclarationSpecifier> specifiers = parameter.specifiers().specifiers();
    // The specifier list must be the single keyword void with no attributes. const void therefore
    // fails here and is later reported by parameter as a void parameter.
    return specifiers.size() == 1
        && specifiers.getFirst() instanceof PrimitiveTypeSpecifier s
        && s.keyword() == PrimitiveTypeKeyword.VOID
        && parameter.specifiers().attributes().isEmpty();
  }

  private FunctionType.Parameter parameter(
      ParameterDeclaration parameter, List<VariableSymbol> declaredParameters) {
    Specifiers specs = resolve(parameter.specifiers(), parameter.attributes());
    StorageClass storageClass = specs.storageClass();
    // Only register is allowed. thread_local or constexpr is reported only when no other storage
    // class was, so one declaration never gets both diagnostics.
    if (storageClass != null && storageClass != StorageClass.REGISTER) {
      analysis.report(
          DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION,
          specs.span(),
          "specifiers",
          storageClass.keyword().spelling() + " (parameter)");
    } else if (specs.isThreadLocal() || specs.isConstexpr()) {
      analysis.report(
          DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION,
          specs.span(),
          "specifiers",
          (specs.isThreadLocal() ? "thread_local" : "constexpr") + " (parameter)");
    }
    reportFunctionSpecifiers(specs, "parameter");
    CType type = specs.type();
    Identifier identifier = null;
    Set<StandardAttribute> attributes = EnumSet.noneOf(StandardAttribute.class);
    attributes.addAll(specs.attributes());
    Declarator declarator = parameter.declarator();
    AbstractDeclarator abstractDeclarator = parameter.abstractDeclarator();
    if (declarator != null) {
      // No parameter scope is passed, so a parameter that is itself declared as a function gets
      // its own nested prototype scope.
      Declared declared = declare(declarator, type, null);
      type = declared.type();
      identifier = declared.name();
      attributes.addAll(declared.attributes());
    } else if (abstractDeclarator != null) {
      type = abstractType(abstractDeclarator, type);
    }
    // Arrays and functions decay to pointers only after the full declarator type is known.
    CType adjusted = adjustParameter(type, declarator);
    // A void parameter, such as the second one in (int a, void), is reported and becomes int.
    if (adjusted.isVoid()) {
      analysis.report(DiagnosticCode.INCOMPLETE_TYPE, parameter.span(), "type", "void");
      adjusted = IntegerType.INT;
    }
    // An unnamed parameter contributes its type only, with no symbol.
    if (identifier == null) {
      return new FunctionType.Parameter(adjusted, null);
    }
    String name = identifier.name();
    // A duplicate in the same scope is reported, but the new symbol is still declared and recorded
    // below.
    Symbol previous = analysis.scope().lookupLocal(name).orElse(null);
    if (previous != null) {
      analysis.reportWithPrevious(
          DiagnosticCode.CONFLICTING_DECLARATION,
          identifier.span(),
          previous.span(),
          "name",
          name);
    }
    VariableSymbol symbol =
        analysis.newVariable(
            name,
            adjusted,
            StorageDuration.AUTOMATIC,
            Linkage.NONE,
            identifier.span(),
            true,
            false,
            true,
            attributes);
    analysis.scope().declare(name, symbol);
    analysis.tables.declarations.put(parameter, symbol);
    // Bind every node of the parameter's declarator to the symbol.
    if (declarator != null) {
      // Declarator nodes are bound only for named parameters; abstract declarators have no name to
      // bind.
      recordDeclarator(declarator, symbol);
    }
    // Only named parameters are collected, in declaration order.
    declaredParameters.add(symbol);
    return new FunctionType.Parameter(adjusted, name);
  }

  void reportFunctionSpecifiers(Specifiers specs, String context) {
    // A single diagnostic covers both specifiers, naming inline when it is present.
    if (specs.isInline() || specs.isNoreturn()) {
      analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION, specs.span(), "specifiers", (specs.isInline() ? "inline" : "_Noreturn") + " (" + context + ")");
    }
  }

  void recordDeclarator(Declarator declarator, Symbol symbol) {
    // Walks from the outermost node to the identifier, mapping each declarator node and finally
    // the name itself to the symbol.
    Declarator d = declarator;
    while (true) {
      analysis.tables.declarations.put(d, symbol);
      switch (d) {
        case IdentifierDeclarator id -> {
          analysis.tables.declarations.put(id.name(), symbol);
          return;
        }
        case ParenthesizedDeclarator p -> d = p.inner();
        case PointerDeclarator p -> d = p.inner();
        case ArrayDeclarator a -> d = a.element();
        case FunctionDeclarator f -> d = f.inner();
      }
    }
  }

  private static CType adjustParameter(CType type, @Nullable Declarator declarator) {
    // The qualifiers come from the outermost array declarator, so int a[const 3] becomes a const
    // pointer to int. With an abstract declarator, no qualifiers are applied.
    if (type instanceof ArrayType array) {
      Qualifiers qualifiers = Qualifiers.NONE;
      if (declarator != null && outermostArray(declarator) instanceof ArrayDeclarator a) {
        qualifiers = qualifiersOf(a.qualifiers());
      }
      return new PointerType(array.element(), qualifiers);
    }
    // A function-typed parameter becomes a pointer to that function, unqualified.
    if (type instanceof FunctionType) {
      return PointerType.to(type);
    }
    return type;
  }

  /**
   * Looks only through parentheses; any other node, including a pointer declarator, yields null.
   */
  @Nullable
  private static Declarator outermostArray(Declarator d) {
    return switch (d) {
      case ArrayDeclarator a -> a;
      case ParenthesizedDeclarator p -> outermostArray(p.inner());
      default -> null;
    };
  }

  // Tags.

  /**
   * {@code standalone} indicates that the specifier is the whole declaration, as in
   * {@code struct s;}: a reference then looks only in the current scope and otherwise declares
   * the tag there.
   */
  CType resolveStructOrUnion(StructOrUnionSpecifier specifier, boolean standalone) {
    // Anything that is not struct is treated as union.
    TagDeclaration.Kind kind =
        specifier.kind() == StructOrUnion.STRUCT
            ? TagDeclaration.Kind.STRUCT
            : TagDeclaration.Kind.UNION;
    Identifier tag = specifier.tag();
    TagDeclaration declaration;
    // For a definition the tag is chosen and recorded before its members are analyzed. That is
    // what lets a member such as struct node *next refer back to the tag being defined.
    if (specifier.definition()) {
      declaration = tagForDefinition(kind, tag, specifier.span());
      analysis.tables.tagsByNode.put(specifier, declaration);
      defineMembers(declaration, specifier);
    } else {
      declaration = tagForReference(kind, tag, specifier.span(), standalone);
      analysis.tables.tagsByNode.put(specifier, declaration);
    }
    return kind == TagDeclaration.Kind.STRUCT
        ? StructType.of(declaration)
        : UnionType.of(declaration);
  }

  // A definition always introduces (or completes its own) tag in the current scope: it shadows
  // any outer tag of the same name.
  private TagDeclaration tagForDefinition(
      TagDeclaration.Kind kind, @Nullable Identifier tag, Span span) {
    // An anonymous definition always gets a new tag that is never entered in scope.
    if (tag == null) {
      return analysis.newTag(kind, null, span);
    }
    TagDeclaration existing = analysis.scope().lookupLocalTag(tag.name()).orElse(null);
    // An existing tag is reused only if it is the same kind, incomplete, and not currently being
    // defined. So struct s { struct s {...} m; } reports a conflict for the inner definition.
    if (existing != null
        && existing.kind() == kind
        && !existing.isComplete()
        && !defining.contains(existing)) {
      return existing;
    }
    if (existing != null) {
      analysis.reportWithPrevious(
          DiagnosticCode.CONFLICTING_DECLARATION,
          tag.span(),
          existing.definitionSpan().orElse(existing.declarationSpan()),
          "name",
          existing.kind().keyword() + " " + tag.name());
    }
    // After a conflict, a fresh tag is declared under the same name in the current scope.
    TagDeclaration declaration = analysis.newTag(kind, tag.name(), tag.span());
    analysis.scope().declareTag(tag.name(), declaration);
    return declaration;
  }

  // A reference resolves the nearest enclosing tag of the same name (only the current scope when
  // standalone), or introduces a new one in the current scope. A tag of the other kind with the
  // same name conflicts.
  private TagDeclaration tagForReference(
      TagDeclaration.Kind kind, @Nullable Identifier tag, Span span, boolean standalone) {
    // An anonymous reference, with no name to look up, always gets a new, unscoped tag.
    if (tag == null) {
      return analysis.newTag(kind, null, span);
    }
    // A standalone struct s; in an inner scope therefore creates a new local tag, while struct s
    // *p; finds the outer one.
    TagDeclaration existing = standalone
      ? analysis.scope().lookupLocalTag(tag.name()).orElse(null)
      : analysis.scope().lookupTag(tag.name()).orElse(null);
    if (existing != null) {
      if (existing.kind() == kind) {
        return existing;
      }
      analysis.reportWithPrevious(
          DiagnosticCode.CONFLICTING_DECLARATION,
          tag.span(),
          existing.declarationSpan(),
          "name",
          existing.kind().keyword() + " " + tag.name());
    }
    // Reached when nothing was found, or after a kind conflict has been reported.
    TagDeclaration declaration = analysis.newTag(kind, tag.name(), tag.span());
    analysis.scope().declareTag(tag.name(), declaration);
    return declaration;
  }

  private void defineMembers(TagDeclaration tag, StructOrUnionSpecifier specifier) {
    List<TagDeclaration.Member> members = new ArrayList<>();
    // Holds every member name so far, including names lifted from anonymous members, to detect
    // duplicates.
    Set<String> names = new LinkedHashSet<>();
    List<MemberDeclaration> declarations = specifier.members();
    defining.add(tag);
    try {
      for (int i = 0; i < declarations.size(); i++) {
        // The last flag is based on member declarations, so a trailing static_assert means no
        // member counts as last and no flexible array is allowed.
        boolean last = i == declarations.size() - 1;
        MemberDeclaration member = declarations.get(i);
        switch (member) {
          case StaticAssertDeclaration sa -> analysis.declarations.analyzeStaticAssert(sa);
          case SimpleMemberDeclaration s -> memberDeclaration(s, members, names, tag, last);
        }
      }
    } finally {
      defining.remove(tag);
    }
    // An empty record is reported as unsupported but still completed.
    if (members.isEmpty()) {
      analysis.unsupported(
          specifier.span(),
          tag.kind() == TagDeclaration.Kind.STRUCT ? Phrase.EMPTY_STRUCT : Phrase.EMPTY_UNION);
    }
    // The tag must be complete before layoutOf can compute its size.
    tag.complete(members, specifier.span());
    // Lay the record out now so that an oversized record is reported at its definition.
    DataLayout.RecordLayout laid = analysis.layout.layoutOf(tag);
    if (laid.isOversized()) {
      analysis.report(
          DiagnosticCode.OBJECT_TOO_LARGE,
          specifier.span(),
          "type",
          tag.kind() == TagDeclaration.Kind.STRUCT ? StructType.of(tag).spelling() : UnionType.of(tag).spelling(),
          "size",
          laid.exactSize().toString(),
          "limit",
          DataLayout.MAX_OBJECT_SIZE);
    }
  }

  private void memberDeclaration(
      SimpleMemberDeclaration member,
      List<TagDeclaration.Member> members,
      Set<String> names,
      TagDeclaration tag,
      boolean lastDeclaration) {
    // Function specifiers are reported, but the storage class is not checked in this method.
    Specifiers specs = resolve(member.specifiers(), member.attributes());
    reportFunctionSpecifiers(specs, "member");
    CType base = specs.type();
    // A declaration with no declarators, such as a nested unnamed struct definition, is handled as
    // a possible anonymous member.
    if (member.declarators().isEmpty()) {
      anonymousMember(member, base, members, names);
      return;
    }
    List<MemberDeclarator> declarators = member.declarators();
    for (int i = 0; i < declarators.size(); i++) {
      MemberDeclarator declarator = declarators.get(i);
      // Only the final declarator of the final declaration may be a flexible array member.
      boolean lastMember = lastDeclaration && i == declarators.size() - 1;
      Declarator d = declarator.declarator();
      CType type = base;
      String name = null;
      Span displaySpan = declarator.span();
      // A declarator may be absent, as in an unnamed bit-field like int : 3; the member then has
      // the base type and no name.
      if (d != null) {
        Declared declared = declare(d, base, null);
        type = declared.type();
        Identifier id = declared.name();
        if (id != null) {
          name = id.name();
          displaySpan = id.span();
        }
      }
      int bitWidth = TagDeclaration.Member.NOT_A_BIT_FIELD;
      Expression width = declarator.bitFieldWidth();
      if (width != null) {
        // The width is checked against the declarator type before checkMemberType may change it.
        bitWidth = bitFieldWidth(width, type, name, declarator.span());
      }
      // members.size() counts the members already accepted, which checkMemberType uses to require
      // one before a flexible array.
      type = checkMemberType(type, displaySpan, tag, members.size(), lastMember);
      // A duplicate name is reported and that member is dropped; unnamed members skip this check.
      if (name != null && !names.add(name)) {
        Span previous = previousMember(members, name);
        analysis.reportWithPrevious(
            DiagnosticCode.CONFLICTING_DECLARATION, displaySpan, previous, "name", name);
      } else {
        members.add(new TagDeclaration.Member(name, type, bitWidth, displaySpan));
      }
    }
  }

  // The span of the member that already has this name, for the conflict's previous
  // declaration note. Anonymous members contribute their record's names.
  private static Span previousMember(List<TagDeclaration.Member> members, String name) {
    // Direct member names are checked first, then the members of anonymous records. If nothing
    // matches, Span.NONE is returned.
    for (TagDeclaration.Member member : members) {
      if (name.equals(member.name())) {
        return member.span();
      }
      if (member.isAnonymous()) {
        TagDeclaration inner = Conversions.recordTag(member.type());
        if (inner != null && inner.isComplete() && inner.findMember(name).isPresent()) {
          return inner.findMember(name).get().span();
        }
      }
    }
    return Span.NONE;
  }

  private void anonymousMember(
      SimpleMemberDeclaration member,
      CType type,
      List<TagDeclaration.Member> members,
      Set<String> names) {
    // Only an unnamed struct or union defined right in this declaration counts as an anonymous
    // member. A bare int; or struct named; in a member list adds nothing.
    TagDeclaration tag = Conversions.recordTag(type);
    boolean anonymousDefinition =
        tag != null
            && tag.name().isEmpty()
            && member.specifiers().specifiers().stream()
                .anyMatch(s -> s instanceof StructOrUnionSpecifier sou && sou.definition());
    if (!anonymousDefinition || tag == null || !tag.isComplete()) {
      return;
    }
    // Inner names are lifted into this record's name set, so a later sibling with the same name
    // conflicts. The anonymous member is still added even if some inner names conflicted.
    for (TagDeclaration.Member inner : tag.members()) {
      String name = inner.name();
      if (name != null && !names.add(name)) {
        analysis.reportWithPrevious(
            DiagnosticCode.CONFLICTING_DECLARATION,
            inner.span(),
            previousMember(members, name),
            "name",
            name);
      }
    }
    members.add(new TagDeclaration.Member(null, type, TagDeclaration.Member.NOT_A_BIT_FIELD, member.span()));
  }

  private int bitFieldWidth(Expression width, CType type, @Nullable String name, Span span) {
    // Bit-fields are reported as unsupported but still validated, so their other errors surface
    // too.
    analysis.unsupported(span, Phrase.BIT_FIELD);
    IntegerValue value = analysis.expressions.integerConstant(width);
    // A bit-field needs an integer, _BitInt or enum type.
    CType unqualified = type.unqualified();
    boolean allowed =
        unqualified instanceof IntegerType
            || unqualified instanceof BitIntType
            || unqualified instanceof EnumType;
    if (!allowed) {
      analysis.report(
          DiagnosticCode.TYPE_MISMATCH,
          span,
          "expected",
          Phrase.INTEGER_TYPE,
          "actual",
          Analysis.spell(type));
      return TagDeclaration.Member.NOT_A_BIT_FIELD;
    }
    // A non-constant width recovers as 1.
    if (value == null) {
      return 1;
    }
    // The largest allowed width is the bit size of the declared type, or 32 if the type is
    // incomplete. For example unsigned char c : 9 with an 8-bit char is reported and becomes width
    // 1.
    int max = unqualified.isComplete() ? analysis.layout.bitsOf(unqualified) : 32;
    if (value.value().signum() < 0 || value.value().compareTo(BigInteger.valueOf(max)) > 0) {
      analysis.report(
          DiagnosticCode.TYPE_MISMATCH,
          width.span(),
          "expected",
          Phrase.BIT_FIELD_WIDTH,
          "actual",
          value.value().toString(),
          "limit",
          max);
      return 1;
    }
    // Only an unnamed bit-field may have width 0.
    if (value.value().signum() == 0 && name != null) {
      analysis.report(
          DiagnosticCode.TYPE_MISMATCH,
          width.span(),
          "expected",
          Phrase.POSITIVE_WIDTH_FOR_NAMED_BIT_FIELD,
          "actual",
          "0");
      return 1;
    }
    return value.value().intValue();
  }

  /**
   * Validates the type of a member. Function types are reported and replaced by pointers,
   * variably modified and incomplete types are reported and recovered; only a struct's last
   * member, after at least one other, may be a flexible array.
   */
  private CType checkMemberType(
      CType type, Span span, TagDeclaration tag, int index, boolean lastDeclaration) {
    // Checks run in order: function, variably modified, complete, flexible array, and otherwise
    // incomplete.
    if (type.isFunction()) {
      analysis.report(
          DiagnosticCode.TYPE_MISMATCH,
          span,
          "expected",
          Phrase.OBJECT_TYPE,
          "actual",
          Analysis.spell(type));
      return PointerType.to(type);
    }
    if (Conversions.isVariablyModified(type)) {
      // A member shall not have a variably modified type.
      analysis.unsupported(span, Phrase.VARIABLY_MODIFIED_MEMBER);
      // Unknown array lengths are replaced by 1 so the member has a fixed layout.
      return withConstantLengths(type);
    }
    if (type.isComplete()) {
      return type;
    }
    // index > 0 requires an accepted member before this one. So union { int a[]; } or a struct
    // containing only an incomplete array is reported as incomplete and becomes a one-element
    // array.
    boolean flexible =
        type instanceof ArrayType
            && tag.kind() == TagDeclaration.Kind.STRUCT
            && index > 0
            && lastDeclaration;
    if (flexible) {
      analysis.unsupported(span, Phrase.FLEXIBLE_ARRAY_MEMBER);
      // Flexible array members are typed as zero-length arrays.
      return ArrayType.of(((ArrayType) type).element(), 0);
    }
    analysis.report(DiagnosticCode.INCOMPLETE_TYPE, span, "type", Analysis.spell(type));
    // Incomplete non-array members recover as int.
    return type instanceof ArrayType array ? ArrayType.of(array.element(), 1) : IntegerType.INT;
  }

  private static CType withConstantLengths(CType type) {
    if (type instanceof ArrayType a) {
      // Every unknown length is replaced by 1, recursing through array elements only.
      long length = a.length() == ArrayType.UNKNOWN_LENGTH ? 1 : a.length();
      return ArrayType.of(withConstantLengths(a.element()), length);
    }
    return type;
  }

  CType resolveEnum(EnumSpecifier specifier, boolean standalone) {
    Identifier tag = specifier.tag();
    CType fixed = null;
    // The underlying type is resolved first, so the definition and reference paths both get the
    // same value.
    @Nullable EnumTypeSpecifier underlying = specifier.underlyingType();
    if (underlying != null) {
      fixed = underlyingType(underlying.specifiers());
    }
    TagDeclaration declaration;
    if (specifier.definition()) {
      declaration = enumForDefinition(tag, fixed, specifier.span());
      analysis.tables.tagsByNode.put(specifier, declaration);
      defineEnumerators(declaration, specifier, fixed);
    } else {
      declaration = enumForReference(tag, fixed, specifier.span(), standalone);
      analysis.tables.tagsByNode.put(specifier, declaration);
    }
    return EnumType.of(declaration);
  }

  private CType underlyingType(SpecifierQualifierList list) {
    Specifiers specs = resolve(list, List.of());
    // Qualifiers are stripped before the check, so enum e : const unsigned char gives unsigned
    // char. Types that are not IntegerType, including _BitInt and enums, are reported and become
    // int.
    CType type = specs.type().unqualified();
    if (!(type instanceof IntegerType)) {
      analysis.report(
          DiagnosticCode.INVALID_TYPE_SPECIFIER_COMBINATION,
          list.span(),
          "specifiers",
          "enum : " + Analysis.spell(type));
      return IntegerType.INT;
    }
    return type;
  }

  private TagDeclaration enumForDefinition(
      @Nullable Identifier tag, @Nullable CType fixed, Span span) {
    // An anonymous definition always gets a new, unscoped tag.
    if (tag == null) {
      return analysis.newTag(TagDeclaration.Kind.ENUM, null, span);
    }
    // An enum that already has enumerators conflicts with a second definition. A declared enum
    // without enumerators is reused when it is incomplete or has the same fixed underlying type.
    TagDeclaration existing = analysis.scope().lookupLocalTag(tag.name()).orElse(null);
    // For example enum e : int; followed by enum e : int { A } reuses the tag. But enum e : int;
    // followed by enum e { A } or enum e : short { A } conflicts, because the earlier declaration
    // is already complete with a different or missing match.
    if (existing != null
        && existing.kind() == TagDeclaration.Kind.ENUM
        && !existing.hasEnumerators()
        && (fixed == null
            ? !existing.isComplete()
            : !existing.isComplete() || existing.underlyingType().equals(fixed))) {
      return existing;
    }
    if (existing != null) {
      analysis.reportWithPrevious(
          DiagnosticCode.CONFLICTING_DECLARATION,
          tag.span(),
          existing.definitionSpan().orElse(existing.declarationSpan()),
          "name",
          existing.kind().keyword() + " " + tag.name());
    }
    // After a conflict or a missing tag, a fresh one is declared in the current scope.
    TagDeclaration declaration = analysis.newTag(TagDeclaration.Kind.ENUM, tag.name(), tag.span());
    analysis.scope().declareTag(tag.name(), declaration);
    return declaration;
  }

  private TagDeclaration enumForReference(
      @Nullable Identifier tag, @Nullable CType fixed, Span span, boolean standalone) {
    if (tag == null) {
      // An anonymous reference carrying a fixed type gets it at once, since nothing else could
      // supply it later.
      TagDeclaration anonymous = analysis.newTag(TagDeclaration.Kind.ENUM, null, span);
      if (fixed != null) {
        anonymous.fixUnderlyingType(fixed, span);
      }
      return anonymous;
    }
    TagDeclaration existing = standalone
      ? analysis.scope().lookupLocalTag(tag.name()).orElse(null)
      : analysis.scope().lookupTag(tag.name()).orElse(null);
    // A reference without a fixed type accepts any existing enum of that name.
    if (existing != null) {
      if (existing.kind() == TagDeclaration.Kind.ENUM) {
        // A fixed underlying type must agree with that of a complete enum.
        boolean disagree =
            fixed != null
                && existing.isComplete()
                && (!existing.hasFixedUnderlyingType() || !existing.underlyingType().equals(fixed));
        if (disagree) {
          analysis.reportWithPrevious(
              DiagnosticCode.CONFLICTING_DECLARATION,
              tag.span(),
              existing.definitionSpan().orElse(existing.declarationSpan()),
              "name",
              "enum " + tag.name());
        } else if (fixed != null && !existing.isComplete()) {
          // An incomplete enum takes the fixed type from the first reference that supplies one.
          existing.fixUnderlyingType(fixed, span);
        }
        return existing;
      }
      analysis.reportWithPrevious(
          DiagnosticCode.CONFLICTING_DECLARATION,
          tag.span(),
          existing.declarationSpan(),
          "name",
          existing.kind().keyword() + " " + tag.name());
    }
    TagDeclaration declaration = analysis.newTag(TagDeclaration.Kind.ENUM, tag.name(), tag.span());
    analysis.scope().declareTag(tag.name(), declaration);
    if (fixed != null) {
      declaration.fixUnderlyingType(fixed, span);
    }
    return declaration;
  }

  private void defineEnumerators(
      TagDeclaration tag, EnumSpecifier specifier, @Nullable CType fixed) {
    EnumType enumType = EnumType.of(tag);
    // A forward declaration's fixed type already made the tag complete, and it is not re-fixed
    // here.
    if (fixed != null && !tag.isComplete()) {
      tag.fixUnderlyingType(fixed, specifier.span());
    }
    List<TagDeclaration.Enumerator> enumerators = new ArrayList<>();
    // The value of each enumerator is the previous value plus one, starting at 0, unless given. A
    // non-constant explicit value also falls back to this. For example A, B = 5, C gives 0, 5, 6.
    BigInteger next = BigInteger.ZERO;
    // Both bounds start at 0, so 0 is always included. For example values 5 through 10 give a
    // minimum of 0 and an unsigned implicit type.
    BigInteger minimum = BigInteger.ZERO;
    BigInteger maximum = BigInteger.ZERO;
    for (Enumerator enumerator : specifier.enumerators()) {
      BigInteger value = next;
      Expression expression = enumerator.value();
      if (expression != null) {
        IntegerValue constant = analysis.expressions.integerConstant(expression);
        value = constant == null ? next : constant.value();
      }
      // With a fixed underlying type, values must fit that type; without one, they must lie
      // between the minimum of long and the maximum of unsigned long.
      CType range = fixed != null ? fixed : IntegerType.UNSIGNED_LONG;
      if (fixed != null && !analysis.constants.fits(value, fixed)) {
        analysis.report(
            DiagnosticCode.TYPE_MISMATCH,
            enumerator.span(),
            "expected",
            Phrase.VALUE_OF_TYPE,
            "actual",
            value.toString(),
            "type",
            Analysis.spell(fixed));
        // An out-of-range value is reported and wrapped into the fixed type, so later values
        // continue from the wrapped one.
        value = analysis.constants.wrap(value, fixed).value();
      } else if (fixed == null
          && (value.compareTo(analysis.constants.minOf(IntegerType.LONG)) < 0
          || value.compareTo(analysis.constants.maxOf(range)) > 0)) {
        analysis.report(
            DiagnosticCode.TYPE_MISMATCH,
            enumerator.span(),
            "expected",
            Phrase.VALUE_OF_LONG_OR_UNSIGNED_LONG,
            "actual",
            value.toString());
        value = analysis.constants.wrap(value, IntegerType.LONG).value();
      }
      // The bounds are updated with the possibly wrapped value.
      minimum = minimum.min(value);
      maximum = maximum.max(value);
      final String name = enumerator.name().name();
      Span span = enumerator.name().span();
      // A duplicate enumerator name is reported, but the new constant is still declared.
      Symbol previous = analysis.scope().lookupLocal(name).orElse(null);
      if (previous != null) {
        analysis.reportWithPrevious(
            DiagnosticCode.CONFLICTING_DECLARATION,
            span,
            previous.span(),
            "name",
            name);
      }
      // longValue keeps the low 64 bits, so a value above Long.MAX_VALUE is stored in
      // two's-complement form.
      EnumConstantSymbol constant =
          analysis.newEnumConstant(name, value.longValue(), enumType, span);
      analysis.scope().declare(name, constant);
      analysis.tables.declarations.put(enumerator, constant);
      analysis.tables.declarations.put(enumerator.name(), constant);
      enumerators.add(new TagDeclaration.Enumerator(name, value.longValue(), span));
      // The next implicit value counts from the value actually used, after any wrapping.
      next = value.add(BigInteger.ONE);
    }
    if (enumerators.isEmpty()) {
      analysis.unsupported(specifier.span(), Phrase.EMPTY_ENUM);
    }
    // Without a fixed underlying type, take the first of int/long or unsigned int/unsigned long
    // that holds every value.
    CType underlying = fixed != null ? fixed : implicitUnderlyingType(minimum, maximum);
    // implicitUnderlyingType falls back to its last candidate even when it does not fit. For
    // example, a negative minimum with a maximum above long's range is reported here.
    if (fixed == null
        && (!analysis.constants.fits(minimum, underlying) || !analysis.constants.fits(maximum, underlying))) {
      analysis.report(
          DiagnosticCode.TYPE_MISMATCH,
          specifier.span(),
          "expected",
          Phrase.VALUES_OF_ONE_INTEGER_TYPE,
          "actual",
          Phrase.TWO_VALUES,
          "minimum",
          minimum.toString(),
          "maximum",
          maximum.toString());
    }
    // A conflicting redefinition, reported above, does not complete the tag.
    if (!tag.hasEnumerators()
        && (!tag.isComplete() || tag.underlyingType().equals(underlying))) {
      tag.completeEnum(enumerators, underlying, specifier.span());
    }
  }

  private CType implicitUnderlyingType(BigInteger minimum, BigInteger maximum) {
    // A nonnegative minimum tries unsigned int then unsigned long; a negative one tries int then
    // long. For example minimum 0 and maximum 300 give unsigned int when it holds 300.
    List<IntegerType> candidates =
        minimum.signum() >= 0
            ? List.of(IntegerType.UNSIGNED_INT, IntegerType.UNSIGNED_LONG)
            : List.of(IntegerType.INT, IntegerType.LONG);
    for (IntegerType candidate : candidates) {
      if (analysis.constants.fits(minimum, candidate) && analysis.constants.fits(maximum, candidate)) {
        return candidate;
      }
    }
    // If no candidate holds both bounds, the wider one is returned; callers decide whether to
    // report it.
    return candidates.getLast();
  }

  /**
   * The type of an enumeration constant as a value: the enum type when it has a fixed underlying
   * type, otherwise {@code int} when the values fit in {@code int}.
   */
  CType enumConstantType(EnumConstantSymbol constant) {
    // A complete enum with a fixed underlying type makes its constants have the enum type.
    TagDeclaration declaration = constant.type().declaration();
    if (declaration.isComplete() && declaration.hasFixedUnderlyingType()) {
      return constant.type();
    }
    BigInteger value = BigInteger.valueOf(constant.value());
    // A completed implicit enum gives int only when every enumerator fits in int, so all its
    // constants share one type.
    if (declaration.isComplete() && declaration.hasEnumerators()) {
      boolean allFitInt =
          declaration.enumerators().stream()
              .allMatch(e -> analysis.constants.fits(BigInteger.valueOf(e.value()), IntegerType.INT));
      return allFitInt ? IntegerType.INT : constant.type();
    }
    // Before the enum is complete, as inside its own definition where B = A + 1 reads A, the type
    // depends only on this constant's value: int if it fits, otherwise the implicit candidate for
    // that single value.
    return analysis.constants.fits(value, IntegerType.INT)
        ? IntegerType.INT
        : implicitUnderlyingType(value, value);
  }
}
