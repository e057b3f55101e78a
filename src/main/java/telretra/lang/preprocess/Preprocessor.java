package telretra.lang.preprocess;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.EncodingPrefix;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

/**
 * The C23 preprocessor: translation phase 4 over the tokens of the {@link
 * telretra.lang.lex.PreprocessingLexer}. It carries out the directives ({@code #include}, {@code
 * #embed}, {@code #define}, {@code #undef}, the conditional directives, {@code #line}, {@code
 * #error}, {@code #warning}, {@code #pragma} and the null directive), the {@code _Pragma} operator,
 * and macro replacement with {@code #}, {@code ##}, {@code __VA_ARGS__} and {@code __VA_OPT__}.
 *
 * <p>{@link #preprocess} returns the resulting preprocessing tokens without new-lines, ending in
 * the main file's end-of-file token. A token a macro expansion produced has the expansion site as
 * its span, the replacement-list element as its origin, and {@link Token#FROM_MACRO_EXPANSION}. The
 * run records what the editor and the feature gate look at: the macros, the includes, every macro
 * expansion and every directive acted on.
 *
 * <p>One preprocessor serves one translation unit; its include and macro state belong to it.
 */
public final class Preprocessor {
  private static final String VA_ARGS = "__VA_ARGS__";
  private static final String VA_OPT = "__VA_OPT__";

  /** The feature queries of {@code #if}, which count as defined macros. */
  private static final Set<String> QUERIES =
      Set.of("__has_include", "__has_embed", "__has_c_attribute");

  /** The standard attributes the compiler interprets, with their {@code __has_c_attribute} values. */
  private static final Map<String, Long> ATTRIBUTES =
      Map.of(
          "deprecated", 201904L,
          "fallthrough", 201904L,
          "maybe_unused", 201904L,
          "nodiscard", 202003L,
          "noreturn", 202202L,
          "_Noreturn", 202202L);

  /** The standard pragmas that follow {@code #pragma STDC}. */
  private static final Set<String> STANDARD_PRAGMAS =
      Set.of("FP_CONTRACT", "FENV_ACCESS", "CX_LIMITED_RANGE", "FENV_ROUND", "FENV_DEC_ROUND");

  /** The object-like macros every unit starts with, besides {@code __FILE__} and {@code __LINE__}. */
  private static final List<Map.Entry<String, String>> STANDARD_MACROS =
      List.of(
          Map.entry("__STDC__", "1"),
          Map.entry("__STDC_VERSION__", "202311L"),
          Map.entry("__STDC_HOSTED__", "0"),
          Map.entry("__STDC_UTF_16__", "1"),
          Map.entry("__STDC_UTF_32__", "1"),
          Map.entry("__STDC_EMBED_NOT_FOUND__", "0"),
          Map.entry("__STDC_EMBED_FOUND__", "1"),
          Map.entry("__STDC_EMBED_EMPTY__", "2"),
          Map.entry("__STDC_NO_ATOMICS__", "1"),
          Map.entry("__STDC_NO_COMPLEX__", "1"),
          Map.entry("__STDC_NO_THREADS__", "1"),
          Map.entry("__STDC_NO_VLA__", "1"));

  private final SourceManager sources;
  private final IncludeResolver resolver;
  private final PreprocessorOptions options;
  private final DiagnosticSink sink;

  private final MacroTable macros = new MacroTable();
  private final List<IncludeDirective> includes = new ArrayList<>();
  private final List<MacroInvocation> invocations = new ArrayList<>();
  private final List<DirectiveUse> directives = new ArrayList<>();

  /** The files being read, the innermost include on top. */
  private final ArrayDeque<FileContext> files = new ArrayDeque<>();
  /** Text tokens a directive produced ({@code #embed}), read before the file goes on. */
  private final ArrayDeque<Token> produced = new ArrayDeque<>();
  /** Ids of the files that said {@code #pragma once}. */
  private final Set<Integer> once = new HashSet<>();
  /** Macros whose expansion is being read, which are not replaced again. */
  private final Set<String> disabled = new HashSet<>();

  /** Lexical diagnostics, silenced while a group is skipped. */
  private final DiagnosticSink lexicalSink = this::reportLexical;

  private Token end = Token.endOfFile(Span.NONE);
  /** Offset just past the line a directive ended on. */
  private int nextLine;
  private boolean skipping;
  private int depth;
  private long expandedTokens;
  private boolean halted;
  private int includeCount;
  private long includedText;
  private boolean budgetReported;

  public Preprocessor(
      SourceManager sources, IncludeResolver resolver, PreprocessorOptions options, DiagnosticSink sink) {
    this.sources = sources;
    this.resolver = resolver;
    this.options = options;
    this.sink = sink;
    macros.define(MacroDefinition.predefined("__FILE__", List.of()));
    macros.define(MacroDefinition.predefined("__LINE__", List.of()));
    predefine("__DATE__", Spelling.quote(options.date()));
    predefine("__TIME__", Spelling.quote(options.time()));
    for (var macro : STANDARD_MACROS) {
      predefine(macro.getKey(), macro.getValue());
    }
    options.predefinedMacros().forEach(this::predefine);
  }

  private void predefine(String name, String replacement) {
    macros.define(MacroDefinition.predefined(name, Relexer.lex(replacement, sink)));
  }

  /**
   * Preprocesses a file and everything it includes.
   *
   * @param file the main file of the unit
   * @return the tokens for conversion, ending in the main file's end-of-file token
   */
  public List<Token> preprocess(SourceFile file) {
    files.push(new FileContext(file, lexicalSink));
    var expander = new Expander(this::readText);
    List<Token> output = new ArrayList<>();
    while (true) {
      var token = expander.next();
      if (token.isEndOfFile()) {
        if (files.isEmpty()) {
          output.add(token);
          return List.copyOf(output);
        }
        continue;
      }
      if (token.kind() == TokenKind.IDENTIFIER) {
        if (token.text().equals("_Pragma")) {
          pragmaOperator(token, expander);
          continue;
        }
        if (!token.has(Token.FROM_MACRO_EXPANSION)) {
          if (token.text().equals(VA_ARGS)) {
            sink.report(DiagnosticCode.VA_ARGS_MISUSE, token.span());
          } else if (token.text().equals(VA_OPT)) {
            sink.report(DiagnosticCode.VA_OPT_MISUSE, token.span(), "reason", "outside_macro");
          }
        }
      }
      output.add(token);
    }
  }

  /** @return the macros defined at the end of preprocessing, the predefined ones included */
  public MacroTable macroTable() {
    return macros;
  }

  /** @return every {@code #include} acted on, in order */
  public List<IncludeDirective> includes() {
    return List.copyOf(includes);
  }

  /** @return every macro expansion, nested ones included, in order */
  public List<MacroInvocation> invocations() {
    return List.copyOf(invocations);
  }

  /**
   * @return every directive acted on but {@code #include} (see {@link #includes()}) and the null
   *     directive, spanning its {@code #} and name, and every {@code _Pragma} operator, in order
   */
  public List<DirectiveUse> directives() {
    return List.copyOf(directives);
  }

  private void reportLexical(Diagnostic diagnostic) {
    if (!skipping) {
      sink.report(diagnostic);
    }
  }

  // ---- reading files ----------------------------------------------------------------------------

  /**
   * The next text token of the input: directives are carried out and skipped groups left out on the
   * way. The end of each file gives its end-of-file token; past the main file's end, that token
   * again.
   */
  private Token readText() {
    while (true) {
      if (!produced.isEmpty()) {
        return produced.removeFirst();
      }
      var context = files.peek();
      if (context == null) {
        return end;
      }
      var token = context.lexer.next();
      if (token.kind() == TokenKind.NEWLINE) {
        continue;
      }
      if (token.isEndOfFile()) {
        for (var conditional : context.conditionals) {
          sink.report(DiagnosticCode.UNTERMINATED_CONDITIONAL, conditional.span);
        }
        context.conditionals.clear();
        files.pop();
        if (files.isEmpty()) {
          end = token;
        }
        return token;
      }
      if (token.has(Token.START_OF_LINE) && token.is(Punctuator.HASH)) {
        directive(context, token);
        continue;
      }
      return token;
    }
  }

  /** The tokens up to the end of the line; {@link #nextLine} is left at the next line's start. */
  private List<Token> readLine(FileContext context, boolean expression) {
    List<Token> line = new ArrayList<>();
    while (true) {
      var token = context.lexer.next();
      if (token.kind() == TokenKind.NEWLINE || token.isEndOfFile()) {
        nextLine = token.span().end();
        return line;
      }
      line.add(token);
      if (expression && token.is(Punctuator.LEFT_PAREN) && line.size() >= 2) {
        var query = line.get(line.size() - 2);
        if (query.isIdentifier("__has_include") || query.isIdentifier("__has_embed")) {
          context.lexer.expectHeaderName();
        }
      }
    }
  }

  private static void skipLine(FileContext context) {
    var token = context.lexer.next();
    while (token.kind() != TokenKind.NEWLINE && !token.isEndOfFile()) {
      token = context.lexer.next();
    }
  }

  // ---- directives -------------------------------------------------------------------------------

  private void directive(FileContext context, Token hash) {
    var nameToken = context.lexer.next();
    if (nameToken.kind() == TokenKind.NEWLINE || nameToken.isEndOfFile()) {
      return; // the null directive
    }
    if (nameToken.kind() != TokenKind.IDENTIFIER) {
      skipLine(context);
      sink.report(DiagnosticCode.UNKNOWN_DIRECTIVE, nameToken.span(), "name", nameToken.text());
      return;
    }
    var name = nameToken.text();
    var head = hash.span().union(nameToken.span());
    if (name.equals("include") || name.equals("embed")) {
      context.lexer.expectHeaderName();
    }
    var line = readLine(context, name.equals("if") || name.equals("elif"));
    var whole = line.isEmpty() ? head : joined(head, line.getLast().span());
    switch (name) {
      case "define" -> define(head, line);
      case "undef" -> undefine(head, line);
      case "include" -> include(context, whole, line);
      case "embed" -> embed(context, head, whole, line);
      case "if", "ifdef", "ifndef" -> {
        directives.add(new DirectiveUse(name, head, named(name, line)));
        var conditional = new FileContext.Conditional(head, condition(context, name, head, line));
        context.conditionals.add(conditional);
        if (!conditional.taken) {
          skipGroup(context, conditional);
        }
      }
      case "elif", "elifdef", "elifndef", "else" -> {
        directives.add(new DirectiveUse(name, head, named(name, line)));
        if (context.conditionals.isEmpty()) {
          sink.report(DiagnosticCode.CONDITIONAL_WITHOUT_IF, head, "directive", name);
          return;
        }
        // The group just read was the one taken: the rest of the conditional is skipped.
        var conditional = context.conditionals.getLast();
        branch(conditional, name, head, line);
        skipGroup(context, conditional);
      }
      case "endif" -> {
        directives.add(new DirectiveUse(name, head, null));
        if (context.conditionals.isEmpty()) {
          sink.report(DiagnosticCode.CONDITIONAL_WITHOUT_IF, head, "directive", name);
          return;
        }
        context.conditionals.removeLast();
        extraTokens(name, line);
      }
      case "line" -> {
        directives.add(new DirectiveUse(name, head, null));
        lineDirective(context, whole, line);
      }
      case "error", "warning" -> {
        directives.add(new DirectiveUse(name, head, null));
        sink.report(
            name.equals("error") ? DiagnosticCode.ERROR_DIRECTIVE : DiagnosticCode.WARNING_DIRECTIVE,
            whole,
            "message",
            Spelling.spell(line));
      }
      case "pragma" -> {
        directives.add(new DirectiveUse(name, head, null));
        pragma(line, whole, context.file.id());
      }
      default -> sink.report(DiagnosticCode.UNKNOWN_DIRECTIVE, nameToken.span(), "name", name);
    }
  }

  /** The macro a conditional directive names, for its {@link DirectiveUse}. */
  private @Nullable MacroDefinition named(String directive, List<Token> line) {
    if (!directive.endsWith("def") || line.isEmpty() || line.get(0).kind() != TokenKind.IDENTIFIER) {
      return null;
    }
    return macros.lookup(line.get(0).text()).orElse(null);
  }

  /** Checks an {@code #elif}, {@code #elifdef}, {@code #elifndef} or {@code #else} against the groups before it. */
  private void branch(FileContext.Conditional conditional, String name, Span head, List<Token> line) {
    var isElse = name.equals("else");
    if (conditional.sawElse) {
      sink.report(isElse ? DiagnosticCode.ELSE_AFTER_ELSE : DiagnosticCode.ELIF_AFTER_ELSE, head);
    }
    if (isElse) {
      conditional.sawElse = true;
      extraTokens(name, line);
    }
  }

  /**
   * Skips the lines of a group that is not taken, up to the {@code #elif} or {@code #else} whose
   * group is taken or the {@code #endif} of the conditional. Nested conditionals are passed over
   * unread.
   */
  private void skipGroup(FileContext context, FileContext.Conditional conditional) {
    var nesting = 0;
    skipping = true;
    try {
      while (true) {
        var token = context.lexer.next();
        if (token.isEndOfFile()) {
          return;
        }
        if (token.kind() == TokenKind.NEWLINE) {
          continue;
        }
        if (!token.has(Token.START_OF_LINE) || !token.is(Punctuator.HASH)) {
          skipLine(context);
          continue;
        }
        var nameToken = context.lexer.next();
        if (nameToken.isEndOfFile()) {
          return;
        }
        if (nameToken.kind() == TokenKind.NEWLINE) {
          continue;
        }
        var name = nameToken.kind() == TokenKind.IDENTIFIER ? nameToken.text() : "";
        switch (name) {
          case "if", "ifdef", "ifndef" -> {
            nesting++;
            skipLine(context);
          }
          case "elif", "elifdef", "elifndef", "else", "endif" -> {
            if (nesting > 0) {
              if (name.equals("endif")) {
                nesting--;
              }
              skipLine(context);
              continue;
            }
            skipping = false;
            var head = token.span().union(nameToken.span());
            var line = readLine(context, name.equals("elif"));
            directives.add(new DirectiveUse(name, head, named(name, line)));
            if (name.equals("endif")) {
              context.conditionals.removeLast();
              extraTokens(name, line);
              return;
            }
            var elseAfterElse = conditional.sawElse;
            branch(conditional, name, head, line);
            var taken =
                !conditional.taken
                    && !elseAfterElse
                    && (name.equals("else") || condition(context, name, head, line));
            if (taken) {
              conditional.taken = true;
              return;
            }
            skipping = true;
          }
          default -> skipLine(context);
        }
      }
    } finally {
      skipping = false;
    }
  }

  /** Evaluates the condition of {@code #if}, {@code #ifdef}, {@code #elif} and the like. */
  private boolean condition(FileContext context, String directive, Span head, List<Token> line) {
    return switch (directive) {
      case "if", "elif" -> evaluate(context, head, line);
      default -> {
        var name = macroName(directive, head, line, true);
        yield name != null && isDefined(name.text()) != directive.endsWith("ndef");
      }
    };
  }

  private boolean evaluate(FileContext context, Span head, List<Token> line) {
    var replaced = replaceQueries(line, context);
    if (replaced == null) {
      return false;
    }
    // `defined` and the queries a macro expansion spelled are answered too.
    var expanded = replaceQueries(expand(replaced), context);
    return expanded != null && ExpressionEvaluator.evaluate(expanded, head, sink);
  }

  private boolean isDefined(String name) {
    return macros.lookup(name).isPresent() || QUERIES.contains(name);
  }

  /**
   * Replaces {@code defined} and the feature queries of an {@code #if} expression by their values,
   * or returns {@code null} after reporting a malformed one.
   */
  private @Nullable List<Token> replaceQueries(List<Token> tokens, FileContext context) {
    List<Token> replaced = new ArrayList<>(tokens.size());
    for (var i = 0; i < tokens.size(); i++) {
      var token = tokens.get(i);
      if (token.kind() != TokenKind.IDENTIFIER) {
        replaced.add(token);
        continue;
      }
      if (token.text().equals("defined")) {
        var parenthesized = i + 1 < tokens.size() && tokens.get(i + 1).is(Punctuator.LEFT_PAREN);
        var at = parenthesized ? i + 2 : i + 1;
        var operand = at < tokens.size() ? tokens.get(at) : null;
        if (operand == null
            || operand.kind() != TokenKind.IDENTIFIER
            || parenthesized && (at + 1 >= tokens.size() || !tokens.get(at + 1).is(Punctuator.RIGHT_PAREN))) {
          sink.report(
              DiagnosticCode.INVALID_PREPROCESSOR_EXPRESSION,
              (operand == null ? token : operand).span(),
              "reason",
              "defined");
          return null;
        }
        replaced.add(number(isDefined(operand.text()) ? 1 : 0, token));
        i = parenthesized ? at + 1 : at;
        continue;
      }
      if (!QUERIES.contains(token.text())) {
        replaced.add(token);
        continue;
      }
      var close =
          i + 1 < tokens.size() && tokens.get(i + 1).is(Punctuator.LEFT_PAREN)
              ? closing(tokens, i + 1)
              : -1;
      if (close < 0) {
        sink.report(DiagnosticCode.INVALID_FEATURE_QUERY, token.span(), "reason", "missing_parenthesis");
        return null;
      }
      var operand = tokens.subList(i + 2, close);
      var span = joined(token.span(), tokens.get(close).span());
      var value =
          switch (token.text()) {
            case "__has_include" -> hasInclude(operand, span, context);
            case "__has_embed" -> hasEmbed(operand, span, context);
            default -> hasAttribute(operand, span);
          };
      if (value == null) {
        return null;
      }
      replaced.add(number(value, token));
      i = close;
    }
    return replaced;
  }

  private static Token number(long value, Token at) {
    return new Token(
        TokenKind.PP_NUMBER, Long.toString(value), at.span(), at.origin(), at.flags() & Token.LEADING_WHITESPACE);
  }

  private @Nullable Long hasInclude(List<Token> operand, Span span, FileContext context) {
    var header = HeaderOperand.parse(operand, this::expand, span, DiagnosticCode.INVALID_FEATURE_QUERY, sink);
    if (header == null) {
      return null;
    }
    if (!header.remaining().isEmpty()) {
      sink.report(DiagnosticCode.INVALID_FEATURE_QUERY, spanOf(header.remaining()), "reason", "trailing_tokens");
      return null;
    }
    return resolver.resolve(new IncludeRequest(header.name(), header.angled(), context.file)).isPresent() ? 1L : 0L;
  }

  /** {@code __STDC_EMBED_NOT_FOUND__}, {@code __STDC_EMBED_FOUND__} or {@code __STDC_EMBED_EMPTY__}. */
  private @Nullable Long hasEmbed(List<Token> operand, Span span, FileContext context) {
    var header = HeaderOperand.parse(operand, this::expand, span, DiagnosticCode.INVALID_FEATURE_QUERY, sink);
    if (header == null) {
      return null;
    }
    // Parameters that are not supported make the answer "not found".
    var parameters = EmbedParameters.parse(header.remaining(), this::expand, span, false, sink);
    if (parameters == null) {
      return 0L;
    }
    var data = resolver.resolveResource(new IncludeRequest(header.name(), header.angled(), context.file));
    if (data.isEmpty()) {
      return 0L;
    }
    return embeddedLength(data.get(), parameters) == 0 ? 2L : 1L;
  }

  private @Nullable Long hasAttribute(List<Token> operand, Span span) {
    if (operand.size() == 1 && operand.get(0).kind() == TokenKind.IDENTIFIER) {
      var name = operand.get(0).text();
      if (name.length() > 4 && name.startsWith("__") && name.endsWith("__")) {
        name = name.substring(2, name.length() - 2);
      }
      return ATTRIBUTES.getOrDefault(name, 0L);
    }
    if (operand.size() == 3
        && operand.get(0).kind() == TokenKind.IDENTIFIER
        && operand.get(1).is(Punctuator.COLON_COLON)
        && operand.get(2).kind() == TokenKind.IDENTIFIER) {
      return 0L; // no vendor attribute is supported
    }
    sink.report(DiagnosticCode.INVALID_FEATURE_QUERY, span, "reason", "malformed_attribute");
    return null;
  }

  /**
   * The identifier a directive names, or {@code null} after reporting a missing or invalid one.
   * Tokens after it are reported when {@code single}.
   */
  private @Nullable Token macroName(String directive, Span head, List<Token> line, boolean single) {
    if (line.isEmpty()) {
      sink.report(DiagnosticCode.MISSING_MACRO_NAME, head, "directive", directive);
      return null;
    }
    var name = line.get(0);
    if (name.kind() != TokenKind.IDENTIFIER) {
      sink.report(DiagnosticCode.INVALID_MACRO_NAME, name.span(), "name", name.text());
      return null;
    }
    if (single) {
      extraTokens(directive, line.subList(1, line.size()));
    }
    return name;
  }

  /** Whether a name may not be defined or undefined. */
  private boolean reserved(String name) {
    return name.equals("defined")
        || name.equals(VA_ARGS)
        || name.equals(VA_OPT)
        || QUERIES.contains(name)
        || macros.lookup(name).map(MacroDefinition::builtin).orElse(false);
  }

  private void extraTokens(String directive, List<Token> extra) {
    if (!extra.isEmpty()) {
      sink.report(DiagnosticCode.EXTRA_TOKENS_AFTER_DIRECTIVE, spanOf(extra), "directive", directive);
    }
  }

  private void define(Span head, List<Token> line) {
    var definition = definition(head, line);
    directives.add(new DirectiveUse("define", head, definition));
    if (definition == null) {
      return;
    }
    var previous = macros.lookup(definition.name()).orElse(null);
    if (previous != null && !previous.sameAs(definition)) {
      var redefined = Diagnostic.of(DiagnosticCode.MACRO_REDEFINED, definition.span(), "name", definition.name());
      if (!previous.span().isNone()) {
        redefined = redefined.withNote(DiagnosticNote.of("previous_definition", previous.span()));
      }
      sink.report(redefined);
    }
    macros.define(definition);
  }

  /** Parses a {@code #define} line, or returns {@code null} after reporting what is wrong. */
  private @Nullable MacroDefinition definition(Span head, List<Token> line) {
    var name = macroName("define", head, line, false);
    if (name == null) {
      return null;
    }
    if (reserved(name.text())) {
      sink.report(DiagnosticCode.INVALID_MACRO_NAME, name.span(), "name", name.text());
      return null;
    }
    var index = 1;
    var functionLike =
        line.size() > 1 && line.get(1).is(Punctuator.LEFT_PAREN) && !line.get(1).has(Token.LEADING_WHITESPACE);
    List<String> parameters = new ArrayList<>();
    var variadic = false;
    if (functionLike) {
      index = 2;
      if (index < line.size() && line.get(index).is(Punctuator.RIGHT_PAREN)) {
        index++;
      } else {
        while (true) {
          var parameter = index < line.size() ? line.get(index) : null;
          if (parameter != null && parameter.is(Punctuator.ELLIPSIS)) {
            variadic = true;
          } else if (parameter != null && parameter.kind() == TokenKind.IDENTIFIER) {
            if (parameter.text().equals(VA_ARGS) || parameter.text().equals(VA_OPT)) {
              sink.report(
                  parameter.text().equals(VA_ARGS) ? DiagnosticCode.VA_ARGS_MISUSE : DiagnosticCode.VA_OPT_MISUSE,
                  parameter.span(),
                  "reason",
                  "parameter");
              return null;
            }
            if (parameters.contains(parameter.text())) {
              sink.report(DiagnosticCode.DUPLICATE_MACRO_PARAMETER, parameter.span(), "name", parameter.text());
              return null;
            }
            parameters.add(parameter.text());
          } else {
            sink.report(
                DiagnosticCode.INVALID_MACRO_PARAMETER_LIST,
                parameter == null ? spanOf(line) : parameter.span(),
                "name",
                name.text());
            return null;
          }
          index++;
          var separator = index < line.size() ? line.get(index) : null;
          index++;
          if (separator != null && separator.is(Punctuator.RIGHT_PAREN)) {
            break;
          }
          if (variadic || separator == null || !separator.is(Punctuator.COMMA)) {
            sink.report(
                DiagnosticCode.INVALID_MACRO_PARAMETER_LIST,
                separator == null ? spanOf(line) : separator.span(),
                "name",
                name.text());
            return null;
          }
        }
      }
    }
    var replacement = line.subList(Math.min(index, line.size()), line.size());
    if (!validReplacement(functionLike, parameters, variadic, replacement)) {
      return null;
    }
    return new MacroDefinition(
        name.text(), functionLike, parameters, variadic, replacement, spanOf(line), false);
  }

  /** Checks the operators of a replacement list, reporting every misuse. */
  private boolean validReplacement(
      boolean functionLike, List<String> parameters, boolean variadic, List<Token> replacement) {
    var valid = true;
    if (!replacement.isEmpty() && replacement.get(0).is(Punctuator.HASH_HASH)) {
      sink.report(DiagnosticCode.PASTE_AT_MACRO_EDGE, replacement.get(0).span());
      valid = false;
    } else if (!replacement.isEmpty() && replacement.getLast().is(Punctuator.HASH_HASH)) {
      sink.report(DiagnosticCode.PASTE_AT_MACRO_EDGE, replacement.getLast().span());
      valid = false;
    }
    for (var i = 0; i < replacement.size(); i++) {
      var token = replacement.get(i);
      if (token.isIdentifier(VA_ARGS) && !variadic) {
        sink.report(DiagnosticCode.VA_ARGS_MISUSE, token.span(), "reason", "not_variadic");
        valid = false;
      } else if (token.isIdentifier(VA_OPT)) {
        var reason = vaOptMisuse(variadic, replacement, i);
        if (reason != null) {
          sink.report(DiagnosticCode.VA_OPT_MISUSE, token.span(), "reason", reason);
          valid = false;
        }
      } else if (functionLike && token.is(Punctuator.HASH)) {
        var operand = i + 1 < replacement.size() ? replacement.get(i + 1) : null;
        var stringizable =
            operand != null
                && operand.kind() == TokenKind.IDENTIFIER
                && (parameters.contains(operand.text())
                    || variadic && (operand.text().equals(VA_ARGS) || operand.text().equals(VA_OPT)));
        if (!stringizable) {
          sink.report(DiagnosticCode.STRINGIZE_WITHOUT_PARAMETER, token.span());
          valid = false;
        }
      }
    }
    return valid;
  }

  /** What is wrong with the {@code __VA_OPT__} at {@code at}, or {@code null}. */
  private static @Nullable String vaOptMisuse(boolean variadic, List<Token> replacement, int at) {
    if (!variadic) {
      return "not_variadic";
    }
    var close =
        at + 1 < replacement.size() && replacement.get(at + 1).is(Punctuator.LEFT_PAREN)
            ? closing(replacement, at + 1)
            : -1;
    if (close < 0) {
      return "missing_parenthesis";
    }
    var content = replacement.subList(at + 2, close);
    for (var token : content) {
      if (token.isIdentifier(VA_OPT)) {
        return "nested";
      }
    }
    if (!content.isEmpty()
        && (content.get(0).is(Punctuator.HASH_HASH) || content.getLast().is(Punctuator.HASH_HASH))) {
      return "paste_at_edge";
    }
    return null;
  }

  private void undefine(Span head, List<Token> line) {
    var name = macroName("undef", head, line, true);
    MacroDefinition removed = null;
    if (name != null) {
      if (reserved(name.text())) {
        sink.report(DiagnosticCode.INVALID_MACRO_NAME, name.span(), "name", name.text());
      } else {
        removed = macros.undefine(name.text());
      }
    }
    directives.add(new DirectiveUse("undef", head, removed));
  }

  private void include(FileContext context, Span whole, List<Token> line) {
    var header = HeaderOperand.parse(line, this::expand, whole, DiagnosticCode.INVALID_INCLUDE_DIRECTIVE, sink);
    if (header == null) {
      return;
    }
    extraTokens("include", header.remaining());
    var found = resolver.resolve(new IncludeRequest(header.name(), header.angled(), context.file));
    includes.add(new IncludeDirective(header.name(), header.angled(), header.span(), found.orElse(null)));
    if (found.isEmpty()) {
      sink.report(DiagnosticCode.INCLUDE_FILE_NOT_FOUND, header.span(), "name", header.name());
      return;
    }
    var file = found.get();
    if (once.contains(file.id())) {
      return;
    }
    if (files.size() >= options.includeDepthLimit()) {
      sink.report(DiagnosticCode.INCLUDE_DEPTH_EXCEEDED, header.span(), "limit", options.includeDepthLimit());
      return;
    }
    if (includeCount >= options.includeBudget()
        || includedText + file.length() > PreprocessorOptions.INCLUDED_TEXT_BUDGET) {
      if (!budgetReported) {
        budgetReported = true;
        sink.report(
            DiagnosticCode.INCLUDE_BUDGET_EXCEEDED,
            header.span(),
            "includes",
            options.includeBudget(),
            "characters",
            PreprocessorOptions.INCLUDED_TEXT_BUDGET);
      }
      return;
    }
    includeCount++;
    includedText += file.length();
    files.push(new FileContext(file, lexicalSink));
  }

  private void embed(FileContext context, Span head, Span whole, List<Token> line) {
    directives.add(new DirectiveUse("embed", head, null));
    var header = HeaderOperand.parse(line, this::expand, whole, DiagnosticCode.INVALID_EMBED_DIRECTIVE, sink);
    if (header == null) {
      return;
    }
    var parameters = EmbedParameters.parse(header.remaining(), this::expand, whole, true, sink);
    if (parameters == null) {
      return;
    }
    var data = resolver.resolveResource(new IncludeRequest(header.name(), header.angled(), context.file));
    if (data.isEmpty()) {
      sink.report(DiagnosticCode.INCLUDE_FILE_NOT_FOUND, header.span(), "name", header.name());
      return;
    }
    var bytes = data.get();
    var length = embeddedLength(bytes, parameters);
    // The tokens stand where the directive was, so each spans the directive.
    List<Token> tokens = new ArrayList<>();
    if (length == 0) {
      addText(parameters.ifEmpty(), tokens);
    } else {
      addText(parameters.prefix(), tokens);
      for (var i = 0; i < length; i++) {
        if (i > 0) {
          tokens.add(new Token(TokenKind.PUNCTUATOR, ",", whole, 0));
        }
        tokens.add(
            new Token(
                TokenKind.PP_NUMBER,
                Integer.toString(bytes[i] & 0xFF),
                whole,
                i > 0 ? Token.LEADING_WHITESPACE : 0));
      }
      addText(parameters.suffix(), tokens);
    }
    if (!tokens.isEmpty()) {
      tokens.set(0, tokens.get(0).with(Token.START_OF_LINE));
    }
    produced.addAll(tokens);
  }

  private static int embeddedLength(byte[] data, EmbedParameters parameters) {
    return parameters.limit() < 0 ? data.length : (int) Math.min(parameters.limit(), data.length);
  }

  private static void addText(List<Token> tokens, List<Token> into) {
    for (var token : tokens) {
      into.add(token.without(Token.START_OF_LINE));
    }
  }

  private void lineDirective(FileContext context, Span whole, List<Token> line) {
    var next = nextLine;
    var operands = expand(line);
    if (operands.isEmpty()) {
      sink.report(DiagnosticCode.INVALID_LINE_DIRECTIVE, whole, "reason", "missing_number");
      return;
    }
    var number = operands.get(0);
    var digits = number.text();
    if (number.kind() != TokenKind.PP_NUMBER || !digits.chars().allMatch(c -> c >= '0' && c <= '9')) {
      sink.report(DiagnosticCode.INVALID_LINE_DIRECTIVE, number.span(), "reason", "not_a_number");
      return;
    }
    var value = digits.length() > 10 ? Long.MAX_VALUE : Long.parseLong(digits);
    if (value == 0 || value > Integer.MAX_VALUE) {
      sink.report(DiagnosticCode.INVALID_LINE_DIRECTIVE, number.span(), "reason", "out_of_range");
      return;
    }
    String presumedName = null;
    if (operands.size() > 1) {
      var name = operands.get(1);
      if (name.kind() != TokenKind.STRING_LITERAL || EncodingPrefix.ofLiteral(name.text()) != EncodingPrefix.NONE) {
        sink.report(DiagnosticCode.INVALID_LINE_DIRECTIVE, name.span(), "reason", "not_a_file_name");
        return;
      }
      presumedName = destringize(name.text());
      extraTokens("line", operands.subList(2, operands.size()));
    }
    context.lineDelta = (int) value - context.file.lineMap().lineOf(next);
    if (presumedName != null) {
      context.presumedName = presumedName;
    }
  }

  /** Carries out a pragma, of a {@code #pragma} or a {@code _Pragma}, written in file {@code fileId}. */
  private void pragma(List<Token> tokens, Span span, int fileId) {
    if (tokens.isEmpty()) {
      return;
    }
    var first = tokens.get(0);
    if (first.isIdentifier("once") && tokens.size() == 1) {
      once.add(fileId);
      return;
    }
    if (first.isIdentifier("STDC")
        && tokens.size() > 1
        && tokens.get(1).kind() == TokenKind.IDENTIFIER
        && STANDARD_PRAGMAS.contains(tokens.get(1).text())) {
      return;
    }
    sink.report(DiagnosticCode.UNKNOWN_PRAGMA, span, "pragma", Spelling.spell(tokens));
  }

  /** The {@code _Pragma ( string-literal )} operator met in text. */
  private void pragmaOperator(Token keyword, Expander expander) {
    var open = expander.nextRaw();
    if (!open.is(Punctuator.LEFT_PAREN)) {
      expander.pushBack(open);
      sink.report(DiagnosticCode.INVALID_PRAGMA_OPERATOR, keyword.span(), "reason", "missing_parenthesis");
      return;
    }
    var literal = expander.nextRaw();
    if (literal.kind() != TokenKind.STRING_LITERAL) {
      expander.pushBack(literal);
      sink.report(
          DiagnosticCode.INVALID_PRAGMA_OPERATOR, joined(keyword.span(), literal.span()), "reason", "not_a_string");
      return;
    }
    var close = expander.nextRaw();
    if (!close.is(Punctuator.RIGHT_PAREN)) {
      expander.pushBack(close);
      sink.report(
          DiagnosticCode.INVALID_PRAGMA_OPERATOR,
          joined(keyword.span(), literal.span()),
          "reason",
          "missing_parenthesis");
      return;
    }
    directives.add(new DirectiveUse("pragma", keyword.span(), null));
    var fileId = keyword.span().isNone() ? SourceFile.NO_ID : keyword.span().sourceId();
    pragma(Relexer.lex(destringize(literal.text()), DiagnosticSink.discarding()), keyword.span(), fileId);
  }

  /** The contents of a string literal with its prefix and quotes removed and {@code \"} and {@code \\} undone. */
  private static String destringize(String literal) {
    var start = EncodingPrefix.ofLiteral(literal).spelling().length() + 1;
    var end = literal.length() > start && literal.endsWith("\"") ? literal.length() - 1 : literal.length();
    var text = new StringBuilder();
    for (var i = start; i < end; i++) {
      var c = literal.charAt(i);
      if (c == '\\' && i + 1 < end && (literal.charAt(i + 1) == '"' || literal.charAt(i + 1) == '\\')) {
        c = literal.charAt(++i);
      }
      text.append(c);
    }
    return text.toString();
  }

  // ---- macro replacement ------------------------------------------------------------------------

  /** Macro-replaces a list of tokens on its own, as a directive's operands or an argument. */
  private List<Token> expand(List<Token> tokens) {
    Iterator<Token> source = tokens.iterator();
    var expander =
        new Expander(() -> source.hasNext() ? source.next() : Token.endOfFile(Span.NONE));
    List<Token> expanded = new ArrayList<>();
    for (var token = expander.next(); !token.isEndOfFile(); token = expander.next()) {
      expanded.add(token);
    }
    return expanded;
  }

  private void limitExceeded(Span at, String kind, long limit) {
    if (!halted) {
      halted = true;
      sink.report(DiagnosticCode.MACRO_EXPANSION_LIMIT_EXCEEDED, at, "kind", kind, "limit", limit);
    }
  }

  /** Tokens read before the rest of the input: a macro's expansion, or a token put back. */
  private static final class Pending {
    final List<Token> tokens;
    final @Nullable String macro;
    int index;

    Pending(List<Token> tokens, @Nullable String macro) {
      this.tokens = tokens;
      this.macro = macro;
    }
  }

  /** The arguments of a function-like macro invocation, and the parenthesis closing them. */
  private record Arguments(List<List<Token>> values, Token close) {}

  /** Macro replacement and rescanning over one input. */
  private final class Expander {
    private final Supplier<Token> input;
    private final ArrayDeque<Pending> pending = new ArrayDeque<>();

    Expander(Supplier<Token> input) {
      this.input = input;
    }

    /** The next token, not replaced. Leaving a macro's expansion makes the macro available again. */
    Token nextRaw() {
      while (!pending.isEmpty()) {
        var top = pending.peek();
        if (top.index < top.tokens.size()) {
          return top.tokens.get(top.index++);
        }
        pending.pop();
        if (top.macro != null) {
          disabled.remove(top.macro);
          depth--;
        }
      }
      return input.get();
    }

    void pushBack(Token token) {
      pending.push(new Pending(List.of(token), null));
    }

    /** The next fully replaced token. */
    Token next() {
      while (true) {
        var token = nextRaw();
        if (token.kind() != TokenKind.IDENTIFIER || token.has(Token.NO_EXPAND)) {
          return token;
        }
        var macro = macros.lookup(token.text()).orElse(null);
        if (macro == null) {
          return token;
        }
        if (disabled.contains(macro.name())) {
          // A macro's name inside its own expansion is never replaced, even when rescanned later.
          return token.with(Token.NO_EXPAND);
        }
        if (!expand(token, macro)) {
          return token;
        }
      }
    }

    /** Replaces one macro invocation, returning whether it did. */
    private boolean expand(Token name, MacroDefinition macro) {
      if (halted) {
        return false;
      }
      if (depth >= options.expansionDepthLimit()) {
        limitExceeded(name.span(), "depth", options.expansionDepthLimit());
        return false;
      }
      var site = name.span();
      List<List<Token>> arguments = List.of();
      if (macro.isFunctionLike()) {
        var open = nextRaw();
        if (!open.is(Punctuator.LEFT_PAREN)) {
          // A function-like macro's name without arguments is an ordinary identifier.
          pushBack(open);
          return false;
        }
        var collected = arguments(name, macro);
        if (collected == null) {
          return false;
        }
        site = joined(site, collected.close().span());
        arguments = collected.values();
      }
      List<Token> body;
      if (macro.builtin() && macro.name().equals("__LINE__")) {
        body = List.of(new Token(TokenKind.PP_NUMBER, Integer.toString(presumedLine(name.span())), Span.NONE, 0));
      } else if (macro.builtin() && macro.name().equals("__FILE__")) {
        body = List.of(new Token(TokenKind.STRING_LITERAL, Spelling.quote(presumedName(name.span())), Span.NONE, 0));
      } else {
        body = new Substitution(macro, arguments, site).run(macro.replacement());
      }
      expandedTokens += body.size();
      if (expandedTokens > options.expansionTokenLimit()) {
        limitExceeded(site, "tokens", options.expansionTokenLimit());
        return false;
      }
      invocations.add(new MacroInvocation(macro.name(), site, macro.span()));
      List<Token> retagged = new ArrayList<>(body.size());
      for (var i = 0; i < body.size(); i++) {
        var token = body.get(i);
        var spacing = i == 0 ? name.flags() & (Token.START_OF_LINE | Token.LEADING_WHITESPACE)
            : token.flags() & Token.LEADING_WHITESPACE;
        var flags = token.flags() & ~(Token.START_OF_LINE | Token.LEADING_WHITESPACE) | spacing;
        retagged.add(new Token(token.kind(), token.text(), site, token.origin(), flags | Token.FROM_MACRO_EXPANSION));
      }
      disabled.add(macro.name());
      depth++;
      pending.push(new Pending(retagged, macro.name()));
      return true;
    }

    /** Reads the arguments after the opening parenthesis, or returns {@code null} after reporting. */
    private @Nullable Arguments arguments(Token name, MacroDefinition macro) {
      List<List<Token>> values = new ArrayList<>();
      List<Token> current = new ArrayList<>();
      var fixed = macro.parameters().size();
      var nesting = 0;
      Token close;
      while (true) {
        var token = nextRaw();
        if (token.isEndOfFile()) {
          pushBack(token);
          sink.report(DiagnosticCode.UNTERMINATED_MACRO_INVOCATION, name.span(), "name", macro.name());
          return null;
        }
        if (token.is(Punctuator.LEFT_PAREN)) {
          nesting++;
        } else if (token.is(Punctuator.RIGHT_PAREN)) {
          if (nesting == 0) {
            values.add(current);
            close = token;
            break;
          }
          nesting--;
        } else if (nesting == 0 && token.is(Punctuator.COMMA) && !(macro.variadic() && values.size() == fixed)) {
          values.add(current);
          current = new ArrayList<>();
          continue;
        }
        // A line break inside the arguments is white space.
        current.add(
            token.has(Token.START_OF_LINE)
                ? token.without(Token.START_OF_LINE).with(Token.LEADING_WHITESPACE)
                : token);
      }
      if (fixed == 0 && !macro.variadic() && values.size() == 1 && values.get(0).isEmpty()) {
        values.clear();
      }
      var given = values.size();
      if (macro.variadic() ? given < fixed : given != fixed) {
        sink.report(
            DiagnosticCode.MACRO_ARGUMENT_COUNT_MISMATCH,
            joined(name.span(), close.span()),
            "name", macro.name(),
            "expected", fixed,
            "actual", given);
        return null;
      }
      if (macro.variadic() && given == fixed) {
        values.add(List.of());
      }
      return new Arguments(values, close);
    }
  }

  /** The replacement list of one invocation with its parameters substituted, {@code #} and {@code ##} applied. */
  private final class Substitution {
    private final MacroDefinition macro;
    private final List<List<Token>> arguments;
    private final List<@Nullable List<Token>> expanded;
    private final Span site;

    Substitution(MacroDefinition macro, List<List<Token>> arguments, Span site) {
      this.macro = macro;
      this.arguments = arguments;
      this.expanded = new ArrayList<>();
      for (var i = 0; i < arguments.size(); i++) {
        expanded.add(null);
      }
      this.site = site;
    }

    List<Token> run(List<Token> replacement) {
      var out = new Operands();
      for (var i = 0; i < replacement.size(); i++) {
        var token = replacement.get(i);
        if (macro.isFunctionLike() && token.is(Punctuator.HASH) && i + 1 < replacement.size()) {
          var operand = replacement.get(i + 1);
          List<Token> spelled;
          if (operand.isIdentifier(VA_OPT)) {
            var close = closing(replacement, i + 2);
            spelled = vaOpt(replacement.subList(i + 3, close));
            i = close;
          } else {
            spelled = arguments.get(parameter(operand));
            i++;
          }
          out.append(List.of(new Token(TokenKind.STRING_LITERAL, Spelling.stringize(spelled), token.span(),
              token.origin(), token.flags() & Token.LEADING_WHITESPACE)));
        } else if (token.is(Punctuator.HASH_HASH)) {
          out.pasting = true;
        } else if (macro.variadic() && token.isIdentifier(VA_OPT)) {
          var close = closing(replacement, i + 1);
          out.append(vaOpt(replacement.subList(i + 2, close)));
          i = close;
        } else if (parameter(token) >= 0) {
          var index = parameter(token);
          // An operand of ## is substituted as written, any other argument fully replaced first.
          var pasted = out.pasting || i + 1 < replacement.size() && replacement.get(i + 1).is(Punctuator.HASH_HASH);
          out.append(spaced(pasted ? arguments.get(index) : expanded(index), token));
        } else {
          out.append(List.of(token));
        }
      }
      return out.tokens;
    }

    /** The index of the parameter a token names, {@code __VA_ARGS__} last, or -1. */
    private int parameter(Token token) {
      if (token.kind() != TokenKind.IDENTIFIER || !macro.isFunctionLike()) {
        return -1;
      }
      if (macro.variadic() && token.text().equals(VA_ARGS)) {
        return macro.parameters().size();
      }
      return macro.parameters().indexOf(token.text());
    }

    private List<Token> vaOpt(List<Token> content) {
      return expanded(macro.parameters().size()).isEmpty() ? List.of() : run(content);
    }

    private List<Token> expanded(int index) {
      var known = expanded.get(index);
      if (known == null) {
        depth++;
        try {
          known = expand(arguments.get(index));
        } finally {
          depth--;
        }
        expanded.set(index, known);
      }
      return known;
    }

    /** The argument with the white space its parameter had in front. */
    private static List<Token> spaced(List<Token> argument, Token parameter) {
      if (argument.isEmpty()) {
        return argument;
      }
      List<Token> spaced = new ArrayList<>(argument);
      var first = argument.get(0);
      spaced.set(0, parameter.has(Token.LEADING_WHITESPACE)
          ? first.with(Token.LEADING_WHITESPACE)
          : first.without(Token.LEADING_WHITESPACE));
      return spaced;
    }

    /** The output of a substitution, built operand by operand, with placemarkers for empty operands. */
    private final class Operands {
      final List<Token> tokens = new ArrayList<>();
      /** Whether the next operand is pasted to the last. */
      boolean pasting;
      /** Whether the last operand was empty. */
      boolean placemarker;

      void append(List<Token> operand) {
        if (!pasting) {
          tokens.addAll(operand);
          placemarker = operand.isEmpty();
          return;
        }
        pasting = false;
        if (operand.isEmpty()) {
          return; // pasting a placemarker leaves the left operand
        }
        if (placemarker || tokens.isEmpty()) {
          tokens.addAll(operand);
          placemarker = false;
          return;
        }
        tokens.addAll(paste(tokens.removeLast(), operand.get(0)));
        tokens.addAll(operand.subList(1, operand.size()));
      }

      private List<Token> paste(Token left, Token right) {
        var token = Relexer.lexOne(left.text() + right.text());
        if (token.isEmpty()) {
          sink.report(DiagnosticCode.INVALID_TOKEN_PASTING, site, "left", left.text(), "right", right.text());
          return List.of(left, right);
        }
        var pasted = token.get();
        return List.of(new Token(pasted.kind(), pasted.text(), left.span(), left.origin(),
            left.flags() & Token.LEADING_WHITESPACE));
      }
    }
  }

  // ---- positions --------------------------------------------------------------------------------

  private @Nullable FileContext contextOf(Span span) {
    for (var context : files) {
      if (context.file.id() == span.sourceId()) {
        return context;
      }
    }
    return null;
  }

  /** The line {@code __LINE__} gives at a span, as {@code #line} set it. */
  private int presumedLine(Span span) {
    var context = contextOf(span);
    if (context != null) {
      return context.presumedLine(span.start());
    }
    return span.isNone() ? 1 : sources.get(span.sourceId()).lineMap().lineOf(span.start());
  }

  /** The file name {@code __FILE__} gives at a span, as {@code #line} set it. */
  private String presumedName(Span span) {
    var context = contextOf(span);
    if (context != null) {
      return context.presumedName;
    }
    if (span.isNone()) {
      var top = files.peek();
      return top == null ? "" : top.presumedName;
    }
    return sources.get(span.sourceId()).path();
  }

  /** The span from {@code first} to {@code last}, or {@code first} when they cannot be joined. */
  private static Span joined(Span first, Span last) {
    if (first.isNone()) {
      return last;
    }
    return last.isNone() || last.sourceId() != first.sourceId() ? first : first.union(last);
  }

  private static Span spanOf(List<Token> tokens) {
    return joined(tokens.get(0).span(), tokens.getLast().span());
  }

  /** The index of the parenthesis closing the one at {@code open}, or -1. */
  private static int closing(List<Token> tokens, int open) {
    var nesting = 0;
    for (var i = open; i < tokens.size(); i++) {
      if (tokens.get(i).is(Punctuator.LEFT_PAREN)) {
        nesting++;
      } else if (tokens.get(i).is(Punctuator.RIGHT_PAREN) && --nesting == 0) {
        return i;
      }
    }
    return -1;
  }
}
