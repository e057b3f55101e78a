package telretra.lang.profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.api.ApiFunctions;
import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.PreprocessingLexer;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.libc.Libc;
import telretra.lang.preprocess.DirectiveUse;
import telretra.lang.preprocess.IncludeDirective;
import telretra.lang.preprocess.MacroDefinition;
import telretra.lang.preprocess.MacroInvocation;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.SemanticModel;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;
import telretra.lang.vm.SyscallDescriptor;

/**
 * Locks constructs behind the player's act and chapter.
 *
 * <p><em>Language features</em> are found by {@link FeatureDetector} and gated
 * against {@link LanguageFeature}. Calls to and references of library
 * functions, includes of headers and preprocessor directives are gated too.
 * Every lock is reported as a {@link DiagnosticCode#FEATURE_LOCKED} diagnostic
 * that carries the act and chapter unlocking it.</p>
 */
public final class FeatureGate {
  /** The `unlock` value for a construct nothing in the curriculum ever gives. */
  public static final String NO_UNLOCK = "none";

  /** An unlock reference: {@code chapter:actN.chM} or {@code act:N}. */
  private static final Pattern UNLOCK_REFERENCE =
      Pattern.compile("chapter:act(\\d+)\\.ch(\\d+)|act:(\\d+)");

  /**
   * The name prefix reserved for the bundled runtime. A {@code __telretra_}-prefixed
   * name is never gated.
   */
  public static final String RUNTIME_PREFIX = "__telretra_";

  /** Every function the C library and the API expose, whether it is in any profile yet. */
  private static final java.util.Set<String> LIBRARY_FUNCTIONS = libraryFunctions();

  private FeatureGate() {}

  /**
   * Every source file, as a predicate. For a caller with no splitting of its own
   * — whose entire unit is the player's.
   */
  private static boolean everySource(int sourceId) {
    return true;
  }

  /**
   * Reports a {@link DiagnosticCode#FEATURE_LOCKED} for each use of a feature
   * the profile does not allow, as written anywhere in the unit. Equivalent to
   * {@code check(unit, FeatureGate::everySource, profile, sink)}.
   */
  public static void check(TranslationUnit unit, LanguageProfile profile, DiagnosticSink sink) {
    check(unit, FeatureGate::everySource, profile, sink);
  }

  /**
   * Reports a {@link DiagnosticCode#FEATURE_LOCKED} for each use of a feature
   * the profile does not allow <em>that is written by the player</em> — a span
   * whose {@linkplain telretra.lang.source.Span#sourceId() source} is one of
   * {@code playerSources}. A use inside shipped C is never reported.
   */
  public static void check(
      TranslationUnit unit, IntPredicate playerSources, LanguageProfile profile, DiagnosticSink sink) {
    // With no invocations, no span counts as a shipped macro expansion.
    check(unit, java.util.List.of(), playerSources, profile, sink);
  }

  /**
   * As {@link #check(TranslationUnit, IntPredicate, LanguageProfile, DiagnosticSink)},
   * but a use at the invocation of a macro whose definition is not in a player
   * source is not reported.
   */
  public static void check(
      TranslationUnit unit,
      List<MacroInvocation> invocations,
      IntPredicate playerSources,
      LanguageProfile profile,
      DiagnosticSink sink) {
    for (FeatureUsage usage : playerUsages(unit, invocations, playerSources)) {
      if (!profile.allows(usage.feature())) {
        sink.report(lockedFeature(usage.span(), usage.feature(), profile));
      }
    }
  }

  /**
   * Every feature use a player writes: each {@link FeatureDetector} record whose
   * span lies in a player source and is not the invocation of a shipped macro,
   * whether or not the profile allows it.
   */
  public static java.util.List<FeatureUsage> playerUsages(
      TranslationUnit unit, java.util.List<MacroInvocation> invocations, IntPredicate playerSources) {
    java.util.Set<Span> shipped = shippedExpansions(invocations, playerSources);
    java.util.List<FeatureUsage> usages = new java.util.ArrayList<>();
    for (FeatureUsage usage : FeatureDetector.detect(unit)) {
      // A usage is dropped only when its span equals an invocation span exactly. A use whose span
      // differs from the invocation's is kept.
      if (!playerSources.test(usage.span().sourceId()) || shipped.contains(usage.span())) {
        continue;
      }
      usages.add(usage);
    }
    return usages;
  }

  /**
   * The invocation spans of macros whose definition is unknown or lies outside
   * the player sources.
   */
  private static java.util.Set<Span> shippedExpansions(
      java.util.List<MacroInvocation> invocations, IntPredicate playerSources) {
    java.util.Set<Span> spans = new java.util.HashSet<>();
    for (MacroInvocation invocation : invocations) {
      Span definition = invocation.definition();
      // A macro with no recorded definition is treated as shipped, so uses at its invocation are
      // never reported.
      if (definition.isNone() || !playerSources.test(definition.sourceId())) {
        spans.add(invocation.invocation());
      }
    }
    return spans;
  }

  /**
   * Reports a {@link DiagnosticCode#FEATURE_LOCKED} for each call whose callee
   * names a function the {@linkplain LanguageProfile profile} has not yet given
   * the player.
   *
   * <p>A call is recognised syntactically, as an {@link IdentifierExpression}
   * in callee position, parentheses aside. A {@code __telretra_}-prefixed name and
   * a function the player declares or defines are never reported.</p>
   */
  public static void checkCalls(TranslationUnit unit, LanguageProfile profile, DiagnosticSink sink) {
    checkCalls(unit, FeatureGate::everySource, profile, sink);
  }

  /**
   * As {@link #checkCalls(TranslationUnit, LanguageProfile, DiagnosticSink)}, but
   * a call is reported only when it is written by the player — a call whose span
   * lies in one of {@code playerSources}. Nothing is checked when the library is
   * unrestricted and no function is excluded.
   */
  public static void checkCalls(
      TranslationUnit unit, IntPredicate playerSources, LanguageProfile profile, DiagnosticSink sink) {
    if (profile.hasUnrestrictedLibrary() && profile.excludedFunctions().isEmpty()) {
      return;
    }
    Set<String> declared = new LinkedHashSet<>();
    Set<String> defined = new LinkedHashSet<>();
    List<CallExpression> calls = new ArrayList<>();
    collect(unit, playerSources, declared, defined, calls);
    for (CallExpression call : calls) {
      Expression callee = unwrap(call.callee());
      // A callee that is not a plain name after unwrapping, such as (*fp)() or table[0](), is
      // never reported.
      if (!(callee instanceof IdentifierExpression identifier)
          || identifier.name().startsWith(RUNTIME_PREFIX)
          || playersOwn(identifier.name(), declared, defined)
          || profile.allowsFunction(identifier.name())) {
        continue;
      }
      sink.report(locked(callee.span(), "function", identifier.name(), profile.unlockOfFunction(identifier.name()).orElse(NO_UNLOCK)));
    }
  }

  /**
   * Reports a {@link DiagnosticCode#FEATURE_LOCKED} for each reference, written
   * by the player and not in direct callee position, to an undefined library
   * function: the function itself when the profile does not allow it, otherwise
   * the function pointer type when the profile does not allow that.
   *
   * <p>This is what {@link #checkCalls} cannot see: {@code callback(main);}
   * hands the address of {@code main}, and the call is on {@code callback}.</p>
   */
  public static void checkAddresses(
      TranslationUnit unit,
      SemanticModel model,
      IntPredicate playerSources,
      LanguageProfile profile,
      DiagnosticSink sink) {
    // Unlike checkCalls, this must still run when the library is open but function pointer types
    // are locked, since an allowed function's address can then be reported.
    if (profile.hasUnrestrictedLibrary()
        && profile.excludedFunctions().isEmpty()
        && profile.allows(LanguageFeature.FUNCTION_POINTER_TYPE)) {
      return;
    }
    // The set compares by identity, so only the exact callee node is skipped. An equal-looking
    // reference to the same function elsewhere, as in callback(write) beside write(1, s, 2), is
    // still checked.
    checkAddresses(unit, Collections.newSetFromMap(new IdentityHashMap<>()), model, playerSources, profile, sink);
  }

  private static void checkAddresses(
      AstNode node, Set<Expression> callees, SemanticModel model, IntPredicate playerSources, LanguageProfile profile, DiagnosticSink sink) {
    if (node instanceof CallExpression call) {
      // The callee is recorded before the children are visited, so when the recursion reaches the
      // callee's own identifier it is already in the set and a direct call is left to checkCalls.
      // Moving this after the loop below would make this method report direct calls too.
      callees.add(unwrap(call.callee()));
    } else if (node instanceof IdentifierExpression identifier
        && !callees.contains(identifier)
        && playerSources.test(identifier.span().sourceId())
        && model.symbolOf(identifier).orElse(null) instanceof FunctionSymbol function
        && !function.isDefined()
        && isLibraryFunction(function.name())
        && !function.name().startsWith(RUNTIME_PREFIX)) {
      String name = function.name();
      if (!profile.allowsFunction(name)) {
        sink.report(locked(identifier.span(), "function", name, profile.unlockOfFunction(name).orElse(NO_UNLOCK)));
      } else if (!profile.allows(LanguageFeature.FUNCTION_POINTER_TYPE)) {
        // The function is allowed, but taking its address needs a function
        // pointer type.
        sink.report(lockedFeature(identifier.span(), LanguageFeature.FUNCTION_POINTER_TYPE, profile));
      }
    }
    for (AstNode child : node.children()) {
      checkAddresses(child, callees, model, playerSources, profile, sink);
    }
  }

  /**
   * Reports a {@link DiagnosticCode#FEATURE_LOCKED} for each {@code #include}
   * whose header has not been given to the player.
   */
  public static void checkIncludes(List<IncludeDirective> includes, LanguageProfile profile, DiagnosticSink sink) {
    // The second predicate is always false, so no resolved header counts as the player's own, and
    // every include is held against the profile wherever it is written.
    checkIncludes(includes, FeatureGate::everySource, id -> false, profile, sink);
  }

  /**
   * As {@link #checkIncludes(List, LanguageProfile, DiagnosticSink)}, but an
   * include written by somebody other than the player, or one resolving to a
   * player source, is not held up against the profile.
   */
  public static void checkIncludes(
      List<IncludeDirective> includes, IntPredicate playerSources, LanguageProfile profile, DiagnosticSink sink) {
    // The same predicate serves both roles: an include in a player source is checked, and one
    // resolving to a player source is exempt.
    checkIncludes(includes, playerSources, playerSources, profile, sink);
  }

  /**
   * As {@link #checkIncludes(List, IntPredicate, LanguageProfile, DiagnosticSink)},
   * but which includes are checked is judged separately from which headers are
   * the player's own: an include resolving to one of {@code ownHeaders} is never
   * reported.
   */
  private static void checkIncludes(
      List<IncludeDirective> includes,
      IntPredicate playerSources, IntPredicate ownHeaders, LanguageProfile profile, DiagnosticSink sink) {
    for (IncludeDirective include : includes) {
      Span span = include.span();
      SourceFile resolved = include.resolved();
      // An include that did not resolve has no file to be the player's own, so it is checked.
      boolean playersOwn = resolved != null && ownHeaders.test(resolved.id());
      if (!profile.allowsHeader(include.name()) && !playersOwn && playerSources.test(span.sourceId())) {
        sink.report(locked(span, "header", include.name(), profile.unlockOfHeader(include.name()).orElse(NO_UNLOCK)));
      }
    }
  }

  /**
   * Reports a {@link DiagnosticCode#FEATURE_LOCKED} for each locked feature a
   * directive in a player source uses, as {@link #featuresOf} names them.
   */
  public static void checkDirectives(
      List<DirectiveUse> directives, IntPredicate playerSources, LanguageProfile profile, DiagnosticSink sink) {
    checkDirectives(directives, java.util.List.of(), playerSources, profile, sink);
  }

  /**
   * As {@link #checkDirectives(List, IntPredicate, LanguageProfile, DiagnosticSink)},
   * but a directive at the invocation of a shipped macro is not reported, and an
   * identical diagnostic is reported only once.
   */
  public static void checkDirectives(
      List<DirectiveUse> directives,
      List<MacroInvocation> invocations,
      IntPredicate playerSources,
      LanguageProfile profile,
      DiagnosticSink sink) {
    Set<Diagnostic> reported = new HashSet<>();
    for (FeatureUsage usage : playerUsages(directives, invocations, playerSources)) {
      if (!profile.allows(usage.feature())) {
        Diagnostic locked = lockedFeature(usage.span(), usage.feature(), profile);
        // The set relies on Diagnostic's equals and hashCode. Two uses at the same span for the
        // same feature give one report, while a variadic define still gives two because the
        // features differ.
        if (reported.add(locked)) {
          sink.report(locked);
        }
      }
    }
  }

  /**
   * Every feature use a directive in a player source makes, outside the
   * invocations of shipped macros, whether or not the profile allows it.
   */
  public static List<FeatureUsage> playerUsages(
      List<DirectiveUse> directives, List<MacroInvocation> invocations, IntPredicate playerSources) {
    Set<Span> shipped = shippedExpansions(invocations, playerSources);
    List<FeatureUsage> usages = new ArrayList<>();
    for (DirectiveUse use : directives) {
      Span span = use.span();
      // A directive with no source position is never reported.
      if (!span.isNone() && playerSources.test(span.sourceId()) && !shipped.contains(span)) {
        for (LanguageFeature feature : featuresOf(use)) {
          usages.add(new FeatureUsage(feature, span));
        }
      }
    }
    return usages;
  }

  /**
   * The index of the unit whose {@code main} runs: the first unit defining a
   * non-static {@code main}, else the first defining a static one, else 0.
   */
  public static int mainUnit(List<TranslationUnit> units) {
    int staticMain = -1;
    for (int index = 0; index < units.size(); index++) {
      for (ExternalDeclaration declaration : units.get(index).declarations()) {
        if (declaration instanceof FunctionDefinition definition
            && nameOf(definition.declarator()).name().equals("main")) {
          if (!isStatic(definition)) {
            return index;
          } else if (staticMain < 0) {
            staticMain = index;
          }
        }
      }
    }
    // staticMain stays -1 when no unit defines main, and max turns that into 0. When only the
    // second unit defines a static main the result is 1, but a non-static main in the third unit
    // would win over it.
    return Math.max(staticMain, 0);
  }

  /** Whether {@code definition}'s specifiers carry the {@code static} storage class. */
  private static boolean isStatic(FunctionDefinition definition) {
    return definition.specifiers().specifiers().stream()
        .anyMatch(
            specifier ->
                specifier instanceof StorageClassSpecifier storage
                    && storage.storageClass() == StorageClass.STATIC);
  }

  /**
   * Reports a {@link DiagnosticCode#FEATURE_LOCKED} for separate compilation at
   * the start of {@code unit}, when the profile does not allow it and the unit is
   * a player source.
   */
  public static void checkUnit(
      SourceFile unit, IntPredicate playerSources, LanguageProfile profile, DiagnosticSink sink) {
    FeatureUsage usage = separateCompilation(unit);
    // Every file yields a usage; whether it is reported depends only on the profile and on the
    // file being a player source.
    if (!profile.allows(usage.feature()) && playerSources.test(usage.span().sourceId())) {
      sink.report(lockedFeature(usage.span(), usage.feature(), profile));
    }
  }

  /**
   * The separate-compilation use a source file makes, placed at its first token
   * that is not a newline.
   */
  public static FeatureUsage separateCompilation(SourceFile unit) {
    // Lexing diagnostics are discarded; the lexer is used only to locate the first token.
    PreprocessingLexer lexer = new PreprocessingLexer(unit, diagnostic -> {});
    Token first;
    // Blank lines before the first token are skipped, so the report points at code.
    do {
      first = lexer.next();
    } while (first.kind() == TokenKind.NEWLINE);
    return new FeatureUsage(LanguageFeature.SEPARATE_COMPILATION, first.span());
  }

  /**
   * The features a directive use is reported as; a directive that is not gated
   * has none.
   */
  public static List<LanguageFeature> featuresOf(DirectiveUse use) {
    return switch (use.name()) {
      case "if", "ifdef", "ifndef" -> List.of(LanguageFeature.CONDITIONAL_COMPILATION);
      case "define" -> {
        MacroDefinition definition = use.definition();
        // A define with no recorded definition counts as object-like.
        if (definition == null || !definition.isFunctionLike()) {
          yield List.of(LanguageFeature.OBJECT_LIKE_MACRO);
        } else if (definition.variadic()) {
          // A variadic macro uses both features, and each is reported when locked.
          yield List.of(LanguageFeature.FUNCTION_LIKE_MACRO, LanguageFeature.VARIADIC_MACRO);
        } else {
          yield List.of(LanguageFeature.FUNCTION_LIKE_MACRO);
        }
      }
      // Undefining is gated with object-like macros, whatever kind the macro was.
      case "undef" -> List.of(LanguageFeature.OBJECT_LIKE_MACRO);
      case "embed" -> List.of(LanguageFeature.EMBED_DIRECTIVE);
      case "pragma" -> List.of(LanguageFeature.PRAGMA_DIRECTIVE);
      // Names not listed, include among them, yield nothing here; includes are gated by
      // checkIncludes.
      default -> List.of();
    };
  }

  /**
   * A feature-locked diagnostic for one feature's span, with a note naming the
   * profile's alternative if it has one.
   */
  private static Diagnostic lockedFeature(Span span, LanguageFeature feature, LanguageProfile profile) {
    Diagnostic locked = locked(span, "feature", feature.id(), profile.unlockOf(feature).orElse(NO_UNLOCK));
    Optional<LanguageFeature> alternative = profile.alternativeOf(feature);
    if (alternative.isPresent()) {
      // The note has no span of its own; it is carried on the locked diagnostic.
      locked =
          locked.withNote(
              new DiagnosticNote("alternative", Span.NONE, Map.of("alternative", alternative.get().id())));
    }
    return locked;
  }

  /**
   * Builds a {@link DiagnosticCode#FEATURE_LOCKED} diagnostic. The act and
   * chapter are split out of {@code unlock} when it is an unlock reference, and
   * are {@code none} otherwise.
   */
  private static Diagnostic locked(Span span, String kind, String feature, String unlock) {
    String act = "none";
    String chapter = "none";
    Matcher reference = UNLOCK_REFERENCE.matcher(unlock);
    // matches() needs the whole string to fit. "chapter:act2.ch3" gives act 2 and chapter 3,
    // "act:4" gives act 4 and chapter none, and NO_UNLOCK or any other text leaves both none.
    if (reference.matches()) {
      // Only one alternative of the pattern can match, so exactly one of groups 1 and 3 is
      // non-null here.
      act = reference.group(1) != null ? reference.group(1) : reference.group(3);
      chapter = reference.group(2) != null ? reference.group(2) : "none";
    }
    return Diagnostic.of(
        DiagnosticCode.FEATURE_LOCKED,
        span,
        "kind", kind,
        "feature", feature,
        "unlock", unlock,
        "act", act,
        "chapter", chapter);
  }

  /**
   * Whether {@code name} is the player's own: a library function only when the
   * player defines it, any other name when the player declares it.
   */
  private static boolean playersOwn(String name, Set<String> declared, Set<String> defined) {
    // A library function's prototype does not make it the player's: calls after such a prototype
    // stay gated, and only a definition lifts the gate. For any other name a declaration is
    // enough, which also covers a function pointer variable or parameter of that name.
    return isLibraryFunction(name) ? defined.contains(name) : declared.contains(name);
  }

  /** Whether {@code name} is one the C library or the API exposes. */
  private static boolean isLibraryFunction(String name) {
    return LIBRARY_FUNCTIONS.contains(name);
  }

  /** Every function named by a {@link Libc} descriptor or in {@link ApiFunctions#ALL}. */
  private static java.util.Set<String> libraryFunctions() {
    Set<String> names = new LinkedHashSet<>();
    for (SyscallDescriptor descriptor : Libc.descriptors()) {
      names.add(descriptor.name());
    }
    for (ApiFunctionInfo info : ApiFunctions.ALL) {
      names.add(info.name());
    }
    // Names found in both Libc and the API collapse to one entry, and the copy cannot be modified.
    return Set.copyOf(names);
  }

  /**
   * Everything written by the player: the names the file itself declares or
   * defines, and every call in it.
   */
  private static void collect(
      AstNode node,
      IntPredicate playerSources,
      Set<String> declared,
      Set<String> defined,
      List<CallExpression> calls) {
    // The player test is made per node and the recursion goes on either way, so player code nested
    // under a node from another source is still collected.
    boolean playerNode = playerSources.test(node.span().sourceId());
    // Any declarator name counts, including locals and parameters, so a call through a parameter
    // fn is never reported unless fn is also a library name.
    if (node instanceof IdentifierDeclarator declarator && playerNode) {
      declared.add(declarator.name().name());
    } else if (node instanceof FunctionDefinition definition && playerNode) {
      defined.add(nameOf(definition.declarator()).name());
    } else if (node instanceof CallExpression call && playerNode) {
      calls.add(call);
    }
    for (AstNode child : node.children()) {
      collect(child, playerSources, declared, defined, calls);
    }
  }

  /** The identifier at the heart of a declarator, whatever wraps it. */
  private static Identifier nameOf(Declarator declarator) {
    // With no default, this switch compiles only while these cases cover every Declarator, so a
    // new declarator kind has to be added here.
    return switch (declarator) {
      case IdentifierDeclarator identifier -> identifier.name();
      case PointerDeclarator pointer -> nameOf(pointer.inner());
      case ParenthesizedDeclarator parenthesized -> nameOf(parenthesized.inner());
      case ArrayDeclarator array -> nameOf(array.element());
      case FunctionDeclarator function -> nameOf(function.inner());
    };
  }

  /** A {@code (write)(...)} call names the same function as {@code write(...)}. */
  private static Expression unwrap(Expression expression) {
    Expression current = expression;
    // Any depth of parentheses is removed, so ((write))(x) is checked as write.
    while (current instanceof ParenthesizedExpression parenthesized) {
      current = parenthesized.expression();
    }
    return current;
  }
}
