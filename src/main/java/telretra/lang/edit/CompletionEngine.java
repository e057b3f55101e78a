/*
 * Builds the candidate list for one completion request, choosing a path from the cursor context:
 * include operands, nothing inside comments or literals, struct or union members, or the general
 * path that gathers locals, project symbols, library entities, keywords and snippets in that
 * order. Every group passes through addGroup, which ranks it against the shared prefix and appends
 * it to items. The offered set is shared by the groups, so a name taken by an earlier group is
 * skipped by later ones. The items, offered and locked fields are never reset, so each instance
 * serves a single complete call.
 */
package telretra.lang.edit;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.Expression;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Token;
import telretra.lang.parse.Parser;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.IncludeDirective;
import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.preprocess.MacroDefinition;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.sema.EnumConstantSymbol;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.LabelSymbol;
import telretra.lang.sema.Linkage;
import telretra.lang.sema.Scope;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.TypedefSymbol;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.TypePrinter;

/** Builds ordered, ranked completions for one document from the current and last-clean analyses. */
final class CompletionEngine {

  private final EditingService service;
  private final FileAnalysis analysis;
  private final @Nullable FileAnalysis lastClean;
  private final LanguageProfile profile;

  /**
   * Final output order: each group's ranked items are appended after the previous group's.
   */
  private final List<CompletionItem> items = new ArrayList<>();
  /**
   * Names already emitted; the first group to add a name wins. Keywords and snippets neither check
   * nor fill it.
   */
  private final Set<String> offered = new LinkedHashSet<>();
  /**
   * Typed text before the cursor, read by rank; when it is empty, every label ranks as a prefix
   * match.
   */
  private String prefix = "";
  /**
   * Withheld candidates whose label matches the prefix or contains it, reported by finish as a
   * single summary item.
   */
  private int locked;

  CompletionEngine(EditingService service, FileAnalysis analysis, @Nullable FileAnalysis lastClean) {
    this.service = service;
    this.analysis = analysis;
    this.lastClean = lastClean;
    this.profile = service.profile();
  }

  CompletionList complete(int offset) {
    CursorContext cursor = CursorContext.at(analysis, offset);
    prefix = cursor.prefix;
    // Spans the typed prefix, so accepting an item replaces the prefix instead of appending to it.
    Range replace = Positions.toRange(analysis.main.lineMap(), cursor.prefixStart, offset);

    if (cursor.include != null) {
      includeOperands(cursor.include.angled());
      return finish(replace);
    }
    if (cursor.inCommentOrLiteral) {
      // No candidates here, and the empty range sits at the cursor rather than over the prefix.
      return CompletionList.empty(Positions.toPosition(analysis.main, offset));
    }
    if (cursor.memberAccess != null) {
      members(cursor.memberAccess);
      // Member completion never calls countLocked, so it skips finish and has no summary item.
      return new CompletionList(replace, items);
    }

    // Call order sets precedence through offered: a local hides a project symbol of the same name,
    // and both hide library entries.
    Scope scope = scopeAt(offset);
    localSymbols(scope, offset);
    projectSymbols(offset);
    libraryFunctions();
    keywords();
    if (cursor.atStatementStart()) {
      snippets();
    }
    return finish(replace);
  }

  private CompletionList finish(Range replace) {
    // Appended last because CompletionList.lockedCount reads only the final item.
    if (locked > 0) items.add(CompletionItem.lockedSummary(locked));
    return new CompletionList(replace, items);
  }

  /** Scope at the cursor, falling back to the last-clean tree when the current one only yields the file scope. */
  private Scope scopeAt(int offset) {
    Scope live = Trees.scopeAt(analysis, offset);
    // Checking lastClean != analysis avoids repeating the same lookup when the current analysis is
    // the clean one.
    if (live.kind() == Scope.Kind.FILE && lastClean != null && lastClean != analysis) {
      // Clamped because the current text can be longer than the last clean text; for offset 120
      // and a clean length of 100, the lookup runs at 100.
      int at = Math.min(offset, lastClean.main.length());
      Scope cached = Trees.scopeAt(lastClean, at);
      if (cached.kind() != Scope.Kind.FILE) return cached;
    }
    return live;
  }

  private void localSymbols(Scope innermost, int offset) {
    List<CompletionItem> batch = new ArrayList<>();
    Scope scope = innermost;
    // Walks outward from the innermost scope and stops before the file scope, which projectSymbols
    // covers; inner declarations hide outer ones of the same name.
    while (scope != null && scope.kind() != Scope.Kind.FILE) {
      for (Symbol symbol : scope.symbols()) {
        if (symbol instanceof LabelSymbol) continue;
        if (!declaredBefore(symbol.span(), offset)) continue;
        if (offered.add(symbol.name())) batch.add(item(symbol));
      }
      scope = scope.parent().orElse(null);
    }
    addGroup(batch);
  }

  /**
   * Covers file-scope symbols and macros from player sources, then externally linked symbols that
   * other files declare in their own main source.
   */
  private void projectSymbols(int offset) {
    List<CompletionItem> batch = new ArrayList<>();
    for (Symbol symbol : analysis.model.fileScope().symbols()) {
      if (symbol instanceof LabelSymbol) continue;
      if (!service.isPlayerSource(analysis, symbol.span().sourceId())) continue;
      if (!declaredBefore(symbol.span(), offset)) continue;
      if (offered.add(symbol.name())) batch.add(item(symbol));
    }
    for (MacroDefinition macro : analysis.macros.definitions()) {
      if (macro.builtin()) continue;
      if (!service.isPlayerSource(analysis, macro.span().sourceId())) continue;
      if (!declaredBefore(macro.span(), offset)) continue;
      if (offered.add(macro.name())) {
        batch.add(CompletionItem.plain(macro.name(), CompletionKind.MACRO, spell(macro)));
      }
    }
    for (FileAnalysis other : service.otherAnalyses(analysis.path)) {
      for (Symbol symbol : other.model.fileScope().symbols()) {
        // The cursor offset means nothing in another document, so these are not checked with
        // declaredBefore; only the declaring main file and linkage filter them.
        if (!other.isMain(symbol.span().sourceId())) continue;
        if (!hasExternalLinkage(symbol)) continue;
        if (offered.add(symbol.name())) batch.add(item(symbol));
      }
    }
    addGroup(batch);
  }

  /**
   * Only functions and variables can qualify; every other symbol kind gives false.
   */
  private static boolean hasExternalLinkage(Symbol symbol) {
    return switch (symbol) {
      case FunctionSymbol f -> f.linkage() == Linkage.EXTERNAL;
      case VariableSymbol v -> v.linkage() == Linkage.EXTERNAL;
      default -> false;
    };
  }

  private void members(CursorContext.MemberAccess access) {
    CType object = objectType(access);
    TagDeclaration record = object == null ? null : FragmentTypes.recordOf(object, access.operator());
    // An unknown object type, or one that maps to no record for this operator, yields no members.
    if (record == null) return;
    List<CompletionItem> batch = new ArrayList<>();
    for (TagDeclaration.Member member : FragmentTypes.visibleMembers(record)) {
      String name = member.name();
      // Members with a null name are skipped, as are names already offered.
      if (name == null || !offered.add(name)) continue;
      batch.add(CompletionItem.plain(name, CompletionKind.MEMBER, TypePrinter.spell(member.type())));
    }
    addGroup(batch);
  }

  /** The static type of a member access's object, from the tree or by parsing its source text. */
  private @Nullable CType objectType(CursorContext.MemberAccess access) {
    Span objectSpan = new Span(analysis.main.id(), access.objectStart(), access.objectEnd());
    // An exact span match in the current tree gives the model's type directly; parsing the text is
    // the fallback.
    Expression inTree = expressionAt(analysis.unit, objectSpan);
    if (inTree != null) return analysis.model.typeOf(inTree);
    Expression fragment = parseFragment(analysis.main.textOf(objectSpan));
    if (fragment == null) return null;
    Scope scope = Trees.scopeAt(analysis, access.objectStart());
    CType type = FragmentTypes.typeOf(fragment, scope);
    // Retries against the last clean tree's scope when the live scope cannot type the fragment,
    // with the same offset clamp as scopeAt.
    if (type == null && lastClean != null && lastClean != analysis) {
      int at = Math.min(access.objectStart(), lastClean.main.length());
      type = FragmentTypes.typeOf(fragment, Trees.scopeAt(lastClean, at));
    }
    return type;
  }

  private static @Nullable Expression expressionAt(AstNode root, Span span) {
    // A one-element array so the lambda can record a result; the null check keeps the first match
    // in walk order.
    final Expression[] found = {null};
    Trees.walk(root, node -> {
      if (found[0] == null && node instanceof Expression expression && node.span().equals(span)) {
        found[0] = expression;
      }
    });
    return found[0];
  }

  /** Parses a fragment of source text standalone, using this file's non-builtin macros. */
  private @Nullable Expression parseFragment(String text) {
    // A private source manager, an empty include resolver and discarding sinks keep the fragment's
    // diagnostics out of the document.
    SourceManager fragments = new SourceManager();
    SourceFile file = fragments.add("fragment", text);
    Preprocessor pre = new Preprocessor(fragments, IncludeResolver.empty(),
        service.preprocessorOptions(), DiagnosticSink.discarding());
    for (MacroDefinition macro : analysis.macros.definitions()) {
      // Defines this file's macros so the fragment expands the same way as the document.
      if (!macro.builtin()) pre.macroTable().define(macro);
    }
    List<Token> tokens = Parsers.tokenize(file, pre, DiagnosticSink.discarding());
    return new Parser(tokens, DiagnosticSink.discarding()).parseExpression();
  }

  private void libraryFunctions() {
    List<CompletionItem> batch = new ArrayList<>();
    for (LibraryFunction function : service.library().functions()) {
      // Names withheld below are counted but not added to offered, so a later allowed entry with
      // the same name can still appear.
      if (offered.contains(function.name())) continue;
      if (profile.allowsFunction(function.name())) {
        offered.add(function.name());
        batch.add(CompletionItem.documented(function.name(), CompletionKind.LIBRARY_FUNCTION,
            function.signature(), function.docKey()));
      } else {
        countLocked(function.name());
      }
    }
    for (Symbol symbol : analysis.model.fileScope().symbols()) {
      if (symbol instanceof LabelSymbol) continue;
      if (offered.contains(symbol.name())) continue;
      // Player-source symbols were handled by projectSymbols, so only header-declared symbols pass
      // here.
      if (service.isPlayerSource(analysis, symbol.span().sourceId())) continue;
      // Functions are gated by name; types, variables and constants are gated by the header they
      // come from.
      boolean allowed = symbol instanceof FunctionSymbol
          ? profile.allowsFunction(symbol.name())
          : headerAllowed(symbol.span().sourceId());
      if (allowed) {
        offered.add(symbol.name());
        batch.add(symbol instanceof FunctionSymbol
            ? CompletionItem.plain(symbol.name(), CompletionKind.LIBRARY_FUNCTION, declaration(symbol))
            : item(symbol));
      } else {
        countLocked(symbol.name());
      }
    }
    for (MacroDefinition macro : analysis.macros.definitions()) {
      if (macro.builtin() || offered.contains(macro.name())) continue;
      if (macro.span().isNone()) continue;
      if (service.isPlayerSource(analysis, macro.span().sourceId())) continue;
      if (headerAllowed(macro.span().sourceId())) {
        offered.add(macro.name());
        batch.add(CompletionItem.plain(macro.name(), CompletionKind.MACRO, spell(macro)));
      } else {
        countLocked(macro.name());
      }
    }
    addGroup(batch);
  }

  /** Whether the header a library entity comes from is allowed by the profile. */
  private boolean headerAllowed(int sourceId) {
    if (profile.hasUnrestrictedLibrary()) return true;
    for (IncludeDirective include : analysis.includes) {
      SourceFile resolved = include.resolved();
      if (resolved != null && resolved.id() == sourceId) return profile.allowsHeader(include.name());
    }
    // A source that no listed include resolved to is treated as allowed.
    return true;
  }

  private void keywords() {
    List<CompletionItem> batch = new ArrayList<>();
    for (Keyword keyword : KeywordFeatures.offerable()) {
      // Throws if an offerable keyword has no mapped feature, so the two tables must stay in step.
      LanguageFeature feature = KeywordFeatures.featureOf(keyword).orElseThrow();
      if (profile.allows(feature)) {
        batch.add(CompletionItem.plain(keyword.spelling(), CompletionKind.KEYWORD, ""));
      } else {
        countLocked(keyword.spelling());
      }
    }
    addGroup(batch);
  }

  private void snippets() {
    List<CompletionItem> batch = new ArrayList<>();
    for (Snippets.Snippet snippet : Snippets.ALL) {
      if (profile.allows(snippet.feature())) {
        batch.add(CompletionItem.snippet(snippet.label(), snippet.detail(), snippet.body()));
      } else {
        countLocked(snippet.label());
      }
    }
    addGroup(batch);
  }

  private void includeOperands(boolean angled) {
    List<CompletionItem> batch = new ArrayList<>();
    Set<String> candidates = new LinkedHashSet<>();
    if (!angled) {
      for (String path : service.workspace().paths()) {
        // Quoted includes also list other workspace files; angled includes offer only headers.
        if (!path.equals(analysis.path)) candidates.add(path);
      }
    }
    if (profile.hasUnrestrictedLibrary()) {
      // Several functions share a header; the LinkedHashSet keeps one entry per header in
      // first-seen order.
      for (LibraryFunction function : service.library().functions()) candidates.add(function.header());
    } else {
      candidates.addAll(profile.headers());
      candidates.addAll(profile.headerUnlocks().keySet());
    }
    for (String name : candidates) {
      // A workspace file is offered even when the profile does not list it as a header.
      if (profile.allowsHeader(name) || service.workspace().contains(name)) {
        batch.add(CompletionItem.plain(name, CompletionKind.HEADER, ""));
      } else {
        countLocked(name);
      }
    }
    addGroup(batch);
  }

  /**
   * Spans with no location, or from another source, count as already declared; main-file
   * declarations must start strictly before the cursor, so one starting at offset 40 is hidden
   * from a cursor at 40.
   */
  private boolean declaredBefore(Span declaration, int offset) {
    if (declaration.isNone()) return true;
    if (!analysis.isMain(declaration.sourceId())) return true;
    return declaration.start() < offset;
  }

  private CompletionItem item(Symbol symbol) {
    return switch (symbol) {
      case VariableSymbol v -> CompletionItem.plain(v.name(),
          v.isParameter() ? CompletionKind.PARAMETER : CompletionKind.VARIABLE,
          TypePrinter.spell(v.type()));
      case FunctionSymbol f -> CompletionItem.plain(f.name(), CompletionKind.FUNCTION,
          declaration(f));
      case TypedefSymbol t -> CompletionItem.plain(t.name(), CompletionKind.TYPEDEF,
          TypePrinter.spell(t.type()));
      case EnumConstantSymbol e -> CompletionItem.plain(e.name(), CompletionKind.ENUM_CONSTANT,
          TypePrinter.spell(e.type()));
      // Callers skip labels before calling this, so this branch only completes the switch.
      case LabelSymbol l -> CompletionItem.plain(l.name(), CompletionKind.VARIABLE, "");
    };
  }

  /** A full C prototype for a function symbol, used in its completion detail. */
  static String declaration(Symbol symbol) {
    return TypePrinter.spellDeclaration(symbol.type(), symbol.name());
  }

  /** Macro spellings shown as completion detail: parameter list plus expansion. */
  static String spell(MacroDefinition macro) {
    // For MAX(a, b) with replacement ((a)>(b)) the result is "(a, b) ((a)>(b))"; a variadic macro
    // with no parameters prints "(...)"; an object-like macro with an empty expansion gives "".
    StringBuilder out = new StringBuilder();
    if (macro.isFunctionLike()) {
      out.append('(').append(String.join(", ", macro.parameters()));
      if (macro.variadic()) {
        out.append(macro.parameters().isEmpty() ? "..." : ", ...");
      }
      out.append(')');
    }
    String expansion = expansion(macro);
    if (!expansion.isEmpty()) out.append(' ').append(expansion);
    return out.toString().trim();
  }

  static String expansion(MacroDefinition macro) {
    StringBuilder out = new StringBuilder();
    boolean first = true;
    for (Token token : macro.replacement()) {
      // Adds one space only where the source had leading whitespace and never before the first
      // token, so tokens a, +, b with spaces before the last two print as "a + b".
      if (!first && token.has(Token.LEADING_WHITESPACE)) out.append(' ');
      out.append(token.text());
      first = false;
    }
    return out.toString();
  }

  /** Counts a locked candidate only when it matches the prefix as a prefix or a substring. */
  private void countLocked(String label) {
    int rank = rank(label);
    // Subsequence matches are not counted. With an empty prefix, rank is 0 for every label, so
    // every withheld candidate counts.
    if (rank >= 0 && rank < 2) locked++;
  }

  /**
   * Adds a group's items in the ranking order: prefix matches first, then substring matches,
   * then subsequence matches.
   */
  private void addGroup(List<CompletionItem> candidates) {
    List<CompletionItem> substring = new ArrayList<>();
    List<CompletionItem> fuzzy = new ArrayList<>();
    // Ranking applies only within a group, and order within each tier is the order the group
    // built; unmatched labels (rank -1) are dropped.
    for (CompletionItem candidate : candidates) {
      switch (rank(candidate.label())) {
        case 0 -> items.add(candidate);
        case 1 -> substring.add(candidate);
        case 2 -> fuzzy.add(candidate);
        default -> { }
      }
    }
    items.addAll(substring);
    items.addAll(fuzzy);
  }

  /** 0 = prefix, 1 = substring, 2 = subsequence, -1 = no match. Case-insensitive. */
  private int rank(String label) {
    if (prefix.isEmpty()) return 0;
    // Locale.ROOT keeps case folding independent of the default locale.
    String haystack = label.toLowerCase(Locale.ROOT);
    String needle = prefix.toLowerCase(Locale.ROOT);
    if (haystack.startsWith(needle)) return 0;
    if (haystack.contains(needle)) return 1;
    // Greedy subsequence scan: for prefix "stp" and label "strcpy", s is found at 0, t at 1 and p
    // at 4, giving rank 2.
    int position = 0;
    for (int i = 0; i < needle.length(); i++) {
      position = haystack.indexOf(needle.charAt(i), position);
      if (position < 0) return -1;
      position++;
    }
    return 2;
  }
}
