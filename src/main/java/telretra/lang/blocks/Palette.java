/*
 * Builds the block palette and works out what each block field may be switched to. A Palette is
 * made by standard. It compiles a synthetic unit that includes every standard header plus the
 * header of each library function, then takes enumerations, object-like macros, loaded file names
 * and prototypes from the preprocessor and the semantic model, and turns each library function
 * into call entries placed beside a fixed list of built-in entries. After construction the
 * instance only answers queries: visible, locked and alternatives filter its data through a
 * LanguageProfile, and the static live turns editor completions into extra entries. Type-keyword
 * swaps are checked against a table of sorted words, and argument defaults come from a type switch
 * that is linked lazily and cached in Linkage.
 */
package telretra.lang.blocks;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.ast.AssignmentOperator;
import telretra.lang.ast.BinaryOperator;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.ast.UnaryOperator;
import telretra.lang.diag.DiagnosticCollector;
import telretra.lang.edit.CompletionItem;
import telretra.lang.edit.CompletionList;
import telretra.lang.edit.IncludeResolverFactory;
import telretra.lang.edit.LibraryFunction;
import telretra.lang.edit.LibraryIndex;
import telretra.lang.lex.Token;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.MacroDefinition;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.profile.FeatureDetector;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.SemanticAnalyzer;
import telretra.lang.sema.SemanticModel;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.TypedefSymbol;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.EnumType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerKind;
import telretra.lang.types.IntegerType;
import telretra.lang.types.PointerType;
import telretra.lang.types.StructType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.UnionType;
import telretra.lang.types.VoidType;

/**
 * A paleta de blocos: as entradas estáticas, as chamadas da biblioteca e as alternativas que cada
 * campo de um bloco pode tomar.
 */
public final class Palette {

  /**
   * Every message key starts with this prefix. Kind keys append the kind id, plus a part suffix
   * for if and do-while. Static entries whose id differs from their kind id append "entry." and
   * the id.
   */
  public static final String KEY_PREFIX = "ui.telretra.blocks.";

  /** A chave da mensagem de bloqueio. */
  public static final String LOCKED_KEY = KEY_PREFIX + "locked";

  /** O conteúdo entre chaves de um placeholder {@code {…}} de um rótulo, como em {@code "{target} becomes {value}"}. */
  public static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]*)}");

  /**
   * Library functions with these names fall into MEMORY, unless their header has already put them
   * in AUTOMATON or TEXT_AND_CONSOLE; see categoryOf.
   */
  private static final List<String> MEMORY_FUNCTIONS =
      List.of("malloc", "calloc", "realloc", "free");

  /**
   * The words a type-keyword field can be swapped among. keywords tries each one together with the
   * block's other type words and keeps only those that VALID_TYPES accepts.
   */
  private static final List<String> TYPE_KEYWORDS = List.of(
      "void", "char", "short", "int", "long", "float", "double", "bool", "signed", "unsigned");

  /**
   * The first two, static and extern, are the only ones offered on function and prototype blocks,
   * so the order of this list matters.
   */
  private static final List<String> STORAGE_CLASSES =
      List.of("static", "extern", "register", "thread_local", "constexpr");

  /**
   * restrict is last, so subList(0, 2) drops it when the field does not follow a pointer.
   */
  private static final List<String> QUALIFIERS = List.of("const", "volatile", "restrict");

  private static final List<String> FUNCTION_SPECIFIERS = List.of("inline", "_Noreturn");

  /** As combinações válidas de especificadores de tipo, com as palavras ordenadas. */
  private static final Set<String> VALID_TYPES = Stream.of(
      "void", "char", "signed char", "unsigned char",
      "short", "signed short", "short int", "signed short int",
      "unsigned short", "unsigned short int",
      "int", "signed", "signed int", "unsigned", "unsigned int",
      "long", "signed long", "long int", "signed long int",
      "unsigned long", "unsigned long int",
      "long long", "signed long long", "long long int", "signed long long int",
      "unsigned long long", "unsigned long long int",
      "float", "double", "long double", "bool")
      .map(type -> sortedWords(List.of(type.split(" "))))
      .collect(Collectors.toUnmodifiableSet());

  /**
   * Recognizes the detail text of a function-like macro. That text is a parenthesised list of
   * identifiers separated by ", ", which may end in ", ..." or be just "...", optionally followed
   * by a space and the body. "(x) ((x) * 2)" and "()" match, while an object-like detail such as
   * "10" does not, so live keeps only the second kind.
   */
  private static final Pattern FUNCTION_LIKE_DETAIL = Pattern.compile(
      "\\((?:[A-Za-z_]\\w*(?:, [A-Za-z_]\\w*)*(?:, \\.\\.\\.)?|\\.\\.\\.)?\\)(?: .*)?");

  /**
   * Matches a struct or union type spelled by value, with any leading const or volatile words,
   * such as "const struct tm". Because '*', '[' and '(' are excluded, "struct tm *" fails to
   * match, so pointers to aggregates stay assignable and take 0 as their default.
   */
  private static final Pattern AGGREGATE =
      Pattern.compile("(?:(?:const|volatile) )*(?:struct|union) [^*\\[(]*");

  /**
   * The feature each single keyword requires. Every word of TYPE_KEYWORDS, STORAGE_CLASSES,
   * QUALIFIERS and FUNCTION_SPECIFIERS has an entry here, and keywords depends on that: Set.of
   * would throw on the null that a missing key returns. typeFeatures overrides the long and double
   * rows for long long and long double.
   */
  private static final Map<String, LanguageFeature> KEYWORD_FEATURES = Map.ofEntries(
      Map.entry("void", LanguageFeature.VOID_TYPE),
      Map.entry("char", LanguageFeature.CHAR_TYPE),
      Map.entry("short", LanguageFeature.SHORT_TYPE),
      Map.entry("int", LanguageFeature.INT_TYPE),
      Map.entry("long", LanguageFeature.LONG_TYPE),
      Map.entry("float", LanguageFeature.FLOAT_TYPE),
      Map.entry("double", LanguageFeature.DOUBLE_TYPE),
      Map.entry("bool", LanguageFeature.BOOL_TYPE),
      Map.entry("signed", LanguageFeature.SIGNED_TYPE),
      Map.entry("unsigned", LanguageFeature.UNSIGNED_TYPE),
      Map.entry("static", LanguageFeature.STATIC_STORAGE),
      Map.entry("extern", LanguageFeature.EXTERN_STORAGE),
      Map.entry("register", LanguageFeature.REGISTER_STORAGE),
      Map.entry("thread_local", LanguageFeature.THREAD_LOCAL_STORAGE),
      Map.entry("constexpr", LanguageFeature.CONSTEXPR_STORAGE),
      Map.entry("const", LanguageFeature.CONST_QUALIFIER),
      Map.entry("volatile", LanguageFeature.VOLATILE_QUALIFIER),
      Map.entry("restrict", LanguageFeature.RESTRICT_QUALIFIER),
      Map.entry("inline", LanguageFeature.INLINE_SPECIFIER),
      Map.entry("_Noreturn", LanguageFeature.NORETURN_SPECIFIER));

  /** Uma macro da biblioteca: o cabeçalho de origem e a expansão em texto. */
  private record LibraryMacro(String header, String expansion) {}

  /**
   * Static entries followed by library call entries, stably sorted by category. Within one
   * category the static entries come first and the calls keep library order.
   */
  private final List<PaletteEntry> entries;

  /**
   * The resolved parameters of each library function that has a prototype in the compiled headers.
   * A function without a prototype has no key here, which is how parameters() tells the two cases
   * apart.
   */
  private final Map<String, List<Parameter>> parameters;

  /**
   * Enumerator names for each enumerated type. Tagged enums are keyed "enum tag" and typedefs of
   * an enum type by the typedef name, so one enum can appear under both keys.
   */
  private final Map<String, List<String>> enumerations;

  /**
   * Object-like library macros by name. alternatives uses the header to find sibling macros and
   * the expansion to let a macro inherit features.
   */
  private final Map<String, LibraryMacro> macros;

  /**
   * The name of every file the preprocessor loaded other than the synthetic main file, including
   * headers reached through nested includes. The header field of an include block offers each of
   * them.
   */
  private final List<String> headers;

  /**
   * Takes immutable copies, so the instance never changes after construction. The copies reject
   * null elements, keys and values, and the copied maps do not keep the insertion order of the
   * LinkedHashMaps built in standard.
   */
  private Palette(List<PaletteEntry> entries, Map<String, List<Parameter>> parameters,
      Map<String, List<String>> enumerations, Map<String, LibraryMacro> macros,
      List<String> headers) {
    this.entries = List.copyOf(entries);
    this.parameters = Map.copyOf(parameters);
    this.enumerations = Map.copyOf(enumerations);
    this.macros = Map.copyOf(macros);
    this.headers = List.copyOf(headers);
  }

  /**
   * A paleta padrão. Um programa que inclui os cabeçalhos da biblioteca é compilado, e do
   * resultado saem:
   *
   * <ul>
   *   <li><b>as declarações</b> - os parâmetros e as chamadas de cada função da biblioteca;
   *   <li><b>as enumerações</b> - as constantes de cada tipo enumerado;
   *   <li><b>as macros</b> de objeto dos cabeçalhos, com a sua expansão.
   * </ul>
   */
  public static Palette standard(LibraryIndex library) {
    // Uses the StandardHeaders constructor as the include resolver factory.
    return standard(library, StandardHeaders::new);
  }

  /**
   * Same as standard(LibraryIndex), but the caller supplies the include resolver. The steps depend
   * on their order: enumerations and prototypes come from the semantic model, macros are read from
   * the preprocessor's table only after Parsers.parse has consumed its output, and header names
   * come from the files the source manager collected during that run.
   */
  static Palette standard(LibraryIndex library, IncludeResolverFactory includes) {
    // Os cabeçalhos padrão e os de cada função da biblioteca entram juntos.
    Set<String> included = new LinkedHashSet<>(StandardHeaders.NAMES);
    library.functions().forEach(function -> included.add(function.header()));
    StringBuilder text = new StringBuilder();
    // For example, with stdio.h as a standard name and a library function in telretra/x.h, the
    // text is "#include <stdio.h>\n#include <telretra/x.h>\n". The LinkedHashSet keeps first-seen
    // order and drops repeated headers.
    included.forEach(header -> text.append("#include <").append(header).append(">\n"));

    SourceManager sources = new SourceManager();
    SourceFile main = sources.add("palette.c", text.toString());
    // Diagnostics are collected but not checked afterwards, so whatever the model and the macro
    // table hold after an error is used as it is.
    DiagnosticCollector diagnostics = new DiagnosticCollector();
    Preprocessor preprocessor = new Preprocessor(sources, includes.create(sources),
        PreprocessorOptions.defaults(), diagnostics);
    TranslationUnit unit = Parsers.parse(main, preprocessor, diagnostics);
    SemanticModel model = SemanticAnalyzer.analyze(unit, new DataLayout(), diagnostics);

    // Enumerações com tag entram como "enum nome"; typedefs de enum entram pelo nome do typedef.
    Map<String, List<String>> enumerations = new LinkedHashMap<>();
    for (TagDeclaration tag : model.tags()) {
      if (tag.kind() == TagDeclaration.Kind.ENUM && tag.name().isPresent()) {
        // An unnamed enum is skipped here because it has no tag to key it by. Its constants can
        // still reach the map through a typedef of it.
        enumerations.put("enum " + tag.name().get(), enumeratorNames(tag));
      }
    }
    for (Symbol symbol : model.fileScope().symbols()) {
      if (symbol instanceof TypedefSymbol typedef && typedef.type() instanceof EnumType type) {
        enumerations.put(typedef.name(), enumeratorNames(type.declaration()));
      }
    }

    // Só macros de objeto definidas em algum arquivo, com o cabeçalho de origem.
    Map<String, LibraryMacro> macros = new LinkedHashMap<>();
    for (MacroDefinition macro : preprocessor.macroTable().definitions()) {
      // Builtin macros, function-like macros and macros without a source span are skipped. Without
      // a span there would be no file to take the header name from below.
      if (macro.builtin() || macro.isFunctionLike() || macro.span().isNone()) {
        continue;
      }
      // The expansion is the replacement tokens' texts joined by single spaces, so a replacement
      // written "(1+2)" is stored as "( 1 + 2 )".
      macros.put(macro.name(), new LibraryMacro(
          headerName(sources.get(macro.span().sourceId())),
          macro.replacement().stream().map(Token::text).collect(Collectors.joining(" "))));
    }

    // Todo arquivo além do principal é um cabeçalho que o #include pode oferecer.
    List<String> headers = new ArrayList<>();
    for (SourceFile file : sources.files()) {
      // Comparing ids skips only the synthetic palette.c file.
      if (file.id() != main.id()) {
        headers.add(headerName(file));
      }
    }

    // putIfAbsent keeps the first declaration seen for each name, so a later redeclaration does
    // not replace its type.
    Map<String, FunctionType> prototypes = new LinkedHashMap<>();
    for (FunctionSymbol function : model.functionDeclarations()) {
      prototypes.putIfAbsent(function.name(), function.type());
    }

    List<PaletteEntry> entries = new ArrayList<>(staticEntries());
    Map<String, List<Parameter>> parameters = new LinkedHashMap<>();
    for (LibraryFunction function : library.functions()) {
      @Nullable FunctionType prototype = prototypes.get(function.name());
      // Sem protótipo, a função não tem parâmetros conhecidos nem entrada em parameters().
      List<Parameter> fixed = prototype == null ? List.of() : parametersOf(function, prototype);
      if (prototype != null) {
        parameters.put(function.name(), fixed);
      }
      // callEntries also runs when there is no prototype. In that case it makes only a statement
      // call with no arguments.
      entries.addAll(callEntries(function, prototype, fixed));
    }
    // List.sort is stable, so entries with the same category keep their relative order: static
    // entries stay ahead of library calls, and calls stay in library order.
    entries.sort(Comparator.comparing(PaletteEntry::category));
    return new Palette(entries, parameters, enumerations, macros, headers);
  }

  /** Todas as entradas, ordenadas por categoria. */
  public List<PaletteEntry> entries() {
    return entries;
  }

  /** As entradas que o perfil permite. */
  public List<PaletteEntry> visible(LanguageProfile profile) {
    // Keeps an entry only when allows accepts every feature, header and function it needs. The
    // result is a new unmodifiable list.
    return entries.stream().filter(entry -> allows(profile, entry)).toList();
  }

  /** Quantas entradas de uma categoria o perfil bloqueia. */
  public int locked(PaletteCategory category, LanguageProfile profile) {
    // Counts the entries of one category that visible would drop. The long count from the stream
    // is narrowed to int.
    return (int) entries.stream()
        .filter(entry -> entry.category() == category && !allows(profile, entry))
        .count();
  }

  /**
   * As entradas derivadas da lista de completions, filtradas pelo perfil: variáveis e parâmetros
   * ganham leitura, atribuição e alteração; funções viram chamadas; typedefs, constantes de
   * enumeração e macros de objeto entram pelo nome.
   */
  public static List<PaletteEntry> live(CompletionList completions, LanguageProfile profile) {
    // Entries are built unfiltered and filtered by the profile at the end, since the set and
    // change entries carry features the profile may refuse.
    List<PaletteEntry> live = new ArrayList<>();
    for (CompletionItem item : completions.items()) {
      String name = item.label();
      switch (item.kind()) {
        case VARIABLE, PARAMETER -> {
          String type = item.detail();
          // An empty detail means no type is known, so no read, set or change entry is made for
          // that name.
          if (type.isEmpty()) {
            continue;
          }
          // A read is just the name and needs no feature. liveEntry adds the "live." prefix, so a
          // variable named count gets the id "live.get.count".
          live.add(liveEntry("get." + name, PaletteCategory.VARIABLES, BlockKind.NAME, name,
              Set.<LanguageFeature>of()));
          // "const int" gets only the read entry. "int" and "int *" also get set and change
          // entries, because the leading-const rule applies only to a spelling without a star.
          if (isAssignable(type)) {
            live.add(liveEntry("set." + name, PaletteCategory.VARIABLES, BlockKind.SET,
                name + " = ${value:0};", LanguageFeature.ASSIGNMENT));
            // += não serve a ponteiros de função, void * nem nullptr_t.
            if (!type.contains("(*)(") && !type.equals("void *") && !type.equals("nullptr_t")) {
              live.add(liveEntry("change." + name, PaletteCategory.VARIABLES, BlockKind.CHANGE,
                  name + " += ${value:1};", LanguageFeature.COMPOUND_ASSIGNMENT));
            }
          }
        }
        // Each function becomes a statement call and, unless its detail shows a void return, a
        // value call as well; see projectCalls.
        case FUNCTION -> live.addAll(projectCalls(item));
        // A typedef name becomes a TYPE block in the TYPES category, with no feature needed.
        case TYPEDEF ->
            live.add(liveEntry("type." + name, PaletteCategory.TYPES, BlockKind.TYPE, name,
                Set.<LanguageFeature>of()));
        // An enumeration constant can only be read, so it gets just a NAME entry.
        case ENUM_CONSTANT ->
            live.add(liveEntry("enumerator." + name, PaletteCategory.VARIABLES, BlockKind.NAME,
                name, Set.<LanguageFeature>of()));
        case MACRO -> {
          // Macros de função ficam de fora.
          if (!FUNCTION_LIKE_DETAIL.matcher(item.detail()).matches()) {
            live.add(liveEntry("macro." + name, PaletteCategory.VARIABLES, BlockKind.MACRO_USE,
                name, Set.<LanguageFeature>of()));
          }
        }
        // Completion kinds not listed here produce no entry.
        default -> { }
      }
    }
    return live.stream().filter(entry -> allows(profile, entry)).toList();
  }

  /** Os parâmetros de uma função da biblioteca, se ela tem protótipo. */
  public Optional<List<Parameter>> parameters(String function) {
    // Empty when the name has no prototype in the compiled headers or is not a library function. A
    // present but empty list means a prototype with no parameters.
    return Optional.ofNullable(parameters.get(function));
  }

  /** As constantes de um tipo enumerado, na ordem da declaração - vazia se não é enumeração. */
  public List<String> choices(String type) {
    // Keys follow the form built in standard, "enum tag" or a typedef name. Any other text,
    // including a bare tag without "enum ", gives an empty list.
    return enumerations.getOrDefault(type, List.of());
  }

  /**
   * As alternativas para um campo do bloco, cada uma marcada como bloqueada quando o perfil não a
   * permite; das bloqueadas só fica o texto atual. Vazia quando há menos de duas.
   */
  public List<Choice> alternatives(Block block, int field, LanguageProfile profile) {
    Field current = block.fields().get(field);
    String text = current.text();
    // Maps each candidate text to the features that choosing it requires. Insertion order becomes
    // the order of the returned choices.
    Map<String, Set<LanguageFeature>> candidates = new LinkedHashMap<>();
    switch (current.role()) {
      case OPERATOR -> operators(block, candidates);
      case KEYWORD -> keywords(block, field, candidates);
      case HEADER -> {
        if (block.kind() == BlockKind.INCLUDE) {
          // Header candidates are written with angle brackets, such as "<stdio.h>". The locking
          // test below strips the first and last characters to get the bare name for allowsHeader.
          headers.forEach(header -> candidates.put("<" + header + ">", Set.of()));
        }
      }
      case NAME -> {
        // Macros irmãs: mesmo cabeçalho e mesmo prefixo até o primeiro '_'.
        @Nullable LibraryMacro used = macros.get(text);
        // Only a macro-use block whose text is a known library macro looks for siblings. A user
        // macro has no entry in macros and falls through to nothing.
        if (block.kind() == BlockKind.MACRO_USE && used != null) {
          // The prefix runs up to and including the first underscore, so "EXIT_SUCCESS" gives
          // "EXIT_". A name without '_' gives an empty prefix, which adds no siblings, so
          // alternatives returns an empty list.
          String prefix = text.substring(0, text.indexOf('_') + 1);
          macros.forEach((name, definition) -> {
            if (definition.header().equals(used.header()) && !prefix.isEmpty()
                && name.startsWith(prefix)) {
              candidates.put(name, Set.of());
            }
          });
        } else if (block.kind() == BlockKind.NAME) {
          // Uma constante troca pelas outras da mesma enumeração.
          for (List<String> enumerators : enumerations.values()) {
            if (enumerators.contains(text)) {
              enumerators.forEach(name -> candidates.put(name, Set.of()));
              break;
            }
          }
        }
      }
      case LITERAL -> {
        // Only boolean literal blocks get literal alternatives, and both words need the bool
        // feature.
        if (block.kind() == BlockKind.BOOLEAN) {
          candidates.put("true", Set.of(LanguageFeature.BOOL_TYPE));
          candidates.put("false", Set.of(LanguageFeature.BOOL_TYPE));
        }
      }
      default -> { }
    }
    // No candidate means this role and block kind have nothing to switch to.
    if (candidates.isEmpty()) {
      return List.of();
    }
    // O texto atual sempre entra; uma macro herda as exigências da sua expansão.
    if (!candidates.containsKey(text)) {
      // For example, a boolean block holding a macro whose expansion is "true" is added with
      // BOOL_TYPE, so a profile without bool marks it locked. A text that is neither a macro nor a
      // candidate needs no feature.
      @Nullable LibraryMacro macro = macros.get(text);
      candidates.put(text,
          macro == null ? Set.of() : candidates.getOrDefault(macro.expansion(), Set.of()));
    }
    // A single candidate can only be the current text itself, so there is nothing to switch to.
    if (candidates.size() < 2) {
      return List.of();
    }

    List<Choice> choices = new ArrayList<>();
    candidates.forEach((choice, features) -> {
      // && binds tighter than ||. A choice is therefore locked when any of its features is
      // refused, or when the field is a header and the profile refuses the name between the
      // brackets: for "<math.h>" the profile is asked about "math.h".
      boolean locked = !features.stream().allMatch(profile::allows)
          || current.role() == FieldRole.HEADER
          && !profile.allowsHeader(choice.substring(1, choice.length() - 1));
      // Locked choices other than the current text are dropped. The current text always stays,
      // marked locked if the profile refuses it.
      if (!locked || choice.equals(text)) {
        choices.add(new Choice(choice, features, locked));
      }
    });
    return choices;
  }

  /**
   * Fills into with the operators a block of this kind may switch to, each with the features it
   * needs; other kinds add nothing. A block with a condition-shaped slot counts as logical, so its
   * && can become || but never +, and a + elsewhere never becomes &&.
   */
  private static void operators(Block block, Map<String, Set<LanguageFeature>> into) {
    // Blocos com condição trocam só entre operadores lógicos, e os demais só entre os outros.
    boolean logical = block.slots().stream().anyMatch(slot -> slot.shape() == SlotShape.CONDITION);
    switch (block.kind()) {
      case BINARY -> {
        for (BinaryOperator operator : BinaryOperator.values()) {
          LanguageFeature feature = FeatureDetector.operatorFeature(operator);
          // Keeps an operator only when its feature being LOGICAL_OPERATOR agrees with whether the
          // block is logical.
          if ((feature == LanguageFeature.LOGICAL_OPERATOR) == logical) {
            into.put(operator.punctuator().spelling(), Set.of(feature));
          }
        }
      }
      case UNARY -> {
        // A logical unary block gets only "!". That single candidate makes alternatives return an
        // empty list unless the current text is something else.
        List<UnaryOperator> shape = logical
            ? List.of(UnaryOperator.LOGICAL_NOT)
            : List.of(UnaryOperator.MINUS, UnaryOperator.PLUS, UnaryOperator.BITWISE_NOT);
        shape.forEach(operator -> into.put(
            operator.punctuator().spelling(), Set.of(FeatureDetector.operatorFeature(operator))));
      }
      case ASSIGN, CHANGE -> {
        for (AssignmentOperator operator : AssignmentOperator.values()) {
          // An assign block offers every assignment operator, plain = included. A change block
          // offers only the compound ones, so it never turns into a plain assignment.
          if (block.kind() == BlockKind.ASSIGN || operator.isCompound()) {
            into.put(operator.punctuator().spelling(),
                EnumSet.copyOf(FeatureDetector.operatorFeatures(operator)));
          }
        }
      }
      case INCREMENT, INCREMENT_STATEMENT -> {
        into.put("++", Set.of(LanguageFeature.INCREMENT_DECREMENT));
        into.put("--", Set.of(LanguageFeature.INCREMENT_DECREMENT));
      }
      case MEMBER_ACCESS -> {
        into.put(".", Set.of(LanguageFeature.MEMBER_ACCESS));
        into.put("->", Set.of(LanguageFeature.MEMBER_ACCESS));
      }
      default -> { }
    }
  }

  /**
   * For a type keyword, tries each type word in the field's place together with the block's other
   * type keywords. With fields "unsigned" and "int" and the field on "int", others is
   * ["unsigned"]: char, short, int and long survive, while "unsigned float" or "unsigned unsigned"
   * are rejected. Other keyword classes offer their list, narrowed by block kind or position. Text
   * outside every list adds nothing.
   */
  private static void keywords(Block block, int field, Map<String, Set<LanguageFeature>> into) {
    String text = block.fields().get(field).text();
    if (TYPE_KEYWORDS.contains(text)) {
      // Só entram palavras que formam um tipo válido com as demais palavras de tipo do bloco.
      List<String> others = new ArrayList<>();
      for (int i = 0; i < block.fields().size(); i++) {
        Field other = block.fields().get(i);
        if (i != field && other.role() == FieldRole.KEYWORD && TYPE_KEYWORDS.contains(other.text())) {
          others.add(other.text());
        }
      }
      for (String word : TYPE_KEYWORDS) {
        List<String> type = new ArrayList<>(others);
        type.add(word);
        typeFeatures(type).ifPresent(features -> into.put(word, features));
      }
      return;
    }
    List<String> words;
    if (STORAGE_CLASSES.contains(text)) {
      // Funções e protótipos só aceitam static e extern.
      words = (block.kind() == BlockKind.FUNCTION || block.kind() == BlockKind.PROTOTYPE)
          ? STORAGE_CLASSES.subList(0, 2) : STORAGE_CLASSES;
    } else if (QUALIFIERS.contains(text)) {
      // restrict só vale depois de um ponteiro.
      words = afterPointer(block, field) ? QUALIFIERS : QUALIFIERS.subList(0, 2);
    } else if (FUNCTION_SPECIFIERS.contains(text)) {
      words = FUNCTION_SPECIFIERS;
    } else {
      return;
    }
    // Each word needs only its own keyword feature, and KEYWORD_FEATURES has every word these
    // lists can supply.
    words.forEach(word -> into.put(word, Set.of(KEYWORD_FEATURES.get(word))));
  }

  /** As features de uma combinação de palavras de tipo, ou vazio se ela não é válida. */
  private static Optional<Set<LanguageFeature>> typeFeatures(List<String> words) {
    // The check ignores word order: "int unsigned" and "unsigned int" both sort to "int unsigned".
    if (!VALID_TYPES.contains(sortedWords(words))) {
      return Optional.empty();
    }
    Set<LanguageFeature> features = EnumSet.noneOf(LanguageFeature.class);
    // Counting the longs maps each long to the right feature. "long long int" gives LONG_LONG_TYPE
    // and INT_TYPE, "long double" gives LONG_DOUBLE_TYPE from both words, and a single "long"
    // gives LONG_TYPE. The EnumSet drops repeats.
    long longs = words.stream().filter("long"::equals).count();
    for (String word : words) {
      switch (word) {
        case "long" -> features.add(words.contains("double") ? LanguageFeature.LONG_DOUBLE_TYPE
            : longs == 2 ? LanguageFeature.LONG_LONG_TYPE
            : LanguageFeature.LONG_TYPE);
        case "double" -> features.add(longs == 0 ? LanguageFeature.DOUBLE_TYPE
            : LanguageFeature.LONG_DOUBLE_TYPE);
        default -> features.add(KEYWORD_FEATURES.get(word));
      }
    }
    return Optional.of(features);
  }

  /**
   * Sorts the words alphabetically and joins them with single spaces, the canonical form
   * VALID_TYPES is built in.
   */
  private static String sortedWords(List<String> words) {
    return words.stream().sorted().collect(Collectors.joining(" "));
  }

  /** Se à esquerda do campo, passando só por palavras-chave, há um ponteiro. */
  private static boolean afterPointer(Block block, int field) {
    // Walks left from the field, and any field that is neither a keyword nor a pointer ends the
    // search. With fields int, *, const and restrict, the walk passes const and reaches the
    // pointer. Field 0 has nothing to its left and gives false.
    for (int i = field - 1; i >= 0; i--) {
      FieldRole role = block.fields().get(i).role();
      if (role == FieldRole.POINTER) {
        return true;
      }
      if (role != FieldRole.KEYWORD) {
        return false;
      }
    }
    return false;
  }

  /** O perfil tem de aceitar todas as features, cabeçalhos e funções que a entrada exige. */
  private static boolean allows(LanguageProfile profile, PaletteEntry entry) {
    // A profile that refuses any one requirement hides the whole entry. An entry with no features,
    // headers or functions is always allowed.
    return entry.features().stream().allMatch(profile::allows)
        && entry.headers().stream().allMatch(profile::allowsHeader)
        && entry.functions().stream().allMatch(profile::allowsFunction);
  }

  /**
   * Builds the call template from the resolved parameters. For a function f whose parameter s
   * defaults to "" and n to 0, the template is f(${s:""}, ${n:0}) and needs FUNCTION_CALL and
   * STRING_LITERAL. The statement entry appends ';'. Without a prototype, fixed is empty and only
   * "f();" is produced.
   */
  private static List<PaletteEntry> callEntries(
      LibraryFunction function, @Nullable FunctionType prototype, List<Parameter> fixed) {
    StringBuilder call = new StringBuilder(function.name()).append('(');
    Set<LanguageFeature> features = EnumSet.of(LanguageFeature.FUNCTION_CALL);
    for (int i = 0; i < fixed.size(); i++) {
      Parameter parameter = fixed.get(i);
      call.append(i == 0 ? "" : ", ").append("${").append(parameter.name())
          .append(':').append(parameter.defaultText()).append('}');
      // O texto default pode exigir uma feature própria.
      @Nullable LanguageFeature feature = defaultFeature(parameter.defaultText());
      if (feature != null) {
        features.add(feature);
      }
    }
    call.append(')');
    // Drops the four characters of "doc." to get the entry id, so "doc.x" gives "x"; the value
    // variant appends ".value". A key shorter than four characters makes substring throw
    // StringIndexOutOfBoundsException.
    String id = function.docKey().substring("doc.".length());
    PaletteCategory category = categoryOf(function);
    // Both entries need the function's header and name to pass the profile, so allows hides calls
    // whose function or header the profile refuses.
    Set<String> headers = Set.of(function.header());
    Set<String> functions = Set.of(function.name());
    // A chamada como comando sempre; como valor, só quando a função não retorna void.
    List<PaletteEntry> calls = new ArrayList<>();
    calls.add(new PaletteEntry(id, category, kindKey(BlockKind.CALL_STATEMENT),
        call + ";", features, headers, functions, BlockKind.CALL_STATEMENT));
    if (prototype != null && !(prototype.returnType() instanceof VoidType)) {
      calls.add(new PaletteEntry(id + ".value", category, kindKey(BlockKind.CALL),
          call.toString(), features, headers, functions, BlockKind.CALL));
    }
    return calls;
  }

  /** A categoria vem do cabeçalho e do nome da função. */
  private static PaletteCategory categoryOf(LibraryFunction function) {
    // The checks run in this order, so a function from a telretra/ header is AUTOMATON even when
    // it is named malloc, and every stdio.h function is TEXT_AND_CONSOLE.
    if (function.header().startsWith("telretra/")) {
      return PaletteCategory.AUTOMATON;
    }
    if (function.header().equals("stdio.h")) {
      return PaletteCategory.TEXT_AND_CONSOLE;
    }
    return MEMORY_FUNCTIONS.contains(function.name())
        ? PaletteCategory.MEMORY : PaletteCategory.C_LIBRARY;
  }

  /**
   * Os parâmetros do protótipo, casados por posição com o texto dos parâmetros da documentação:
   * o nome vem do protótipo (ou "argN"), o tipo é o texto sem o nome.
   */
  private static List<Parameter> parametersOf(LibraryFunction function, FunctionType prototype) {
    // The prototype's parameters drive the loop. Documentation spellings are matched by index, and
    // an index with no spelling gets "" as its type text.
    List<String> spellings = function.parameters();
    List<Parameter> parameters = new ArrayList<>();
    for (int i = 0; i < prototype.parameters().size(); i++) {
      FunctionType.Parameter parameter = prototype.parameters().get(i);
      String spelling = i < spellings.size() ? spellings.get(i) : "";
      @Nullable String name = parameter.name();
      // A named parameter has its name cut out of the spelling, so "size_t n" with name n gives
      // "size_t". An unnamed one keeps the whole spelling as its type.
      String type = name == null ? spelling : withoutName(spelling, name);
      // Parâmetros de tipo enumerado oferecem as constantes da enumeração.
      List<String> choices = parameter.type() instanceof EnumType enumType
          ? enumeratorNames(enumType.declaration()) : List.of();
      // Unnamed parameters are numbered from 1, so the third parameter, if unnamed, becomes
      // "arg3".
      parameters.add(new Parameter(name == null ? "arg" + (i + 1) : name, type,
          defaultOf(parameter.type(), type, choices), choices));
    }
    return parameters;
  }

  /**
   * O texto default de um argumento: "" para ponteiros a caractere constante, stdout para FILE,
   * a primeira constante de uma enumeração, um literal composto para struct e union, e 0 no resto.
   */
  private static String defaultOf(CType type, String spelling, List<String> choices) {
    // A null type fails here, before it reaches the type switch.
    Objects.requireNonNull(type);
    // Um caso que não se aplica retoma o switch de tipos a partir do caso seguinte.
    int index = 0;
    while (true) {
      // switchOn(type, index) gives the first case from index on whose type matches: cases 0 and 1
      // test PointerType, 2 EnumType, 3 StructType and 4 UnionType, and any other result reaches
      // default. For a "FILE *" parameter, case 0 matches but the pointee is not a character type,
      // so index 1 matches the second pointer case and returns stdout.
      switch (switchOn(type, index)) {
        case 0 -> {
          PointerType pointer = (PointerType) type;
          // Only a pointer to const char, signed char or unsigned char gets an empty string. A
          // plain char * is not const and moves on to the FILE test.
          if (isCharacter(pointer.pointee()) && pointer.pointee().qualifiers().isConst()) {
            return "\"\"";
          }
          index = 1;
        }
        case 1 -> {
          // Reached only for pointer types. The test looks at the spelling, so "FILE *" gets
          // stdout but "const FILE *" does not, because it does not start with FILE.
          if (spelling.startsWith("FILE")) {
            return "stdout";
          }
          index = 2;
        }
        case 2 -> {
          // choices is non-empty only for enum-typed parameters. An enum with no enumerators moves
          // on to the struct test, fails it, and ends at 0.
          if (!choices.isEmpty()) {
            return RuntimeCompat.getFirst(choices);
          }
          index = 3;
        }
        case 3, 4 -> {
          // The compound literal uses the parameter's spelling as its type, giving something like
          // "(struct tm){0}", which defaultFeature then marks as COMPOUND_LITERAL.
          if (type instanceof StructType || type instanceof UnionType) {
            return "(" + spelling + "){0}";
          }
          index = 5;
        }
        default -> {
          return "0";
        }
      }
    }
  }

  /** A feature que o texto default de um argumento exige, se alguma. */
  private static @Nullable LanguageFeature defaultFeature(String text) {
    // Only the two special defaults need a feature. "0", "stdout" and enum constants need none.
    if (text.equals("\"\"")) {
      return LanguageFeature.STRING_LITERAL;
    }
    return text.startsWith("(") ? LanguageFeature.COMPOUND_LITERAL : null;
  }

  private static boolean isCharacter(CType type) {
    // Accepts all three character kinds, whatever their signedness.
    return type instanceof IntegerType integer && (integer.kind() == IntegerKind.CHAR
        || integer.kind() == IntegerKind.SIGNED_CHAR
        || integer.kind() == IntegerKind.UNSIGNED_CHAR);
  }

  /** Recorta o nome do parâmetro respeitando os limites de identificador. */
  private static String withoutName(String spelling, String name) {
    // Searches from the right and accepts a match only at identifier boundaries, so "size_t size"
    // with name size loses only its last word. In "int len" with name n, both n's follow a letter,
    // so nothing is cut and the spelling comes back unchanged.
    for (int at = spelling.lastIndexOf(name); at >= 0; at = spelling.lastIndexOf(name, at - 1)) {
      int after = at + name.length();
      if ((at == 0 || !isIdentifierPart(spelling.charAt(at - 1)))
          && (after == spelling.length() || !isIdentifierPart(spelling.charAt(after)))) {
        // strip removes the space left where the name was, so "char *restrict s" gives "char
        // *restrict".
        return (spelling.substring(0, at) + spelling.substring(after)).strip();
      }
    }
    return spelling;
  }

  private static boolean isIdentifierPart(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }

  private static List<String> enumeratorNames(TagDeclaration enumeration) {
    // Enumerator names in declaration order.
    return enumeration.enumerators().stream().map(TagDeclaration.Enumerator::name).toList();
  }

  private static String headerName(SourceFile file) {
    String path = file.path();
    // Removes a leading "<telretra>/", so "<telretra>/stdio.h" becomes "stdio.h". Any other path
    // is returned unchanged.
    return path.startsWith("<telretra>/")
        ? path.substring("<telretra>/".length()) : path;
  }

  /** Não entra o que não tem lado esquerdo que o compilador aceite - vetor, constante, agregado. */
  private static boolean isAssignable(String type) {
    // Works on the type's spelling. "int [3]" ends with ']' and counts as an array, but a pointer
    // to an array such as "int (*)[3]" does not, because it contains "(*)".
    boolean array = type.endsWith("]") && !type.contains("(*)");
    // A trailing const marks a const pointer such as "int *const". A leading const counts only
    // when there is no '*', so "const char *", a pointer to const, stays assignable.
    boolean constant = type.endsWith("const") || type.startsWith("const ") && !type.contains("*");
    // Values of struct or union type are also excluded through AGGREGATE; pointers to them are
    // kept.
    return !array && !constant && !AGGREGATE.matcher(type).matches();
  }

  private static PaletteEntry liveEntry(String id, PaletteCategory category, BlockKind kind,
      String template, LanguageFeature feature) {
    // Wraps the single feature for the set overload.
    return liveEntry(id, category, kind, template, Set.of(feature));
  }

  private static PaletteEntry liveEntry(String id, PaletteCategory category, BlockKind kind,
      String template, Set<LanguageFeature> features) {
    // Live entries have no header or function requirements, so only features can lock them, and
    // every id gets the "live." prefix.
    return new PaletteEntry("live." + id, category, kindKey(kind), template, features,
        Set.of(), Set.of(), kind);
  }

  /** As chamadas de uma função das completions, com os parâmetros tirados do detalhe. */
  private static List<PaletteEntry> projectCalls(CompletionItem item) {
    // Builds the template from the completion's detail. Each non-variadic parameter spelling
    // becomes ${argN:0}, or ${argN:(type){0}} for a struct or union passed by value. N counts from
    // 1 over the fixed parameters only, so a parameter spelled "struct point" in first place
    // becomes ${arg1:(struct point){0}}.
    String name = item.label();
    StringBuilder call = new StringBuilder(name).append('(');
    Set<LanguageFeature> features = EnumSet.of(LanguageFeature.FUNCTION_CALL);
    int fixed = 0;
    // A LibraryFunction is built from the detail only to reuse its parameter splitting. "..." is
    // skipped, so a variadic function gets only its fixed arguments.
    for (String spelling : new LibraryFunction(name, "", item.detail(), "").parameters()) {
      if (spelling.equals("...")) {
        continue;
      }
      // Um struct ou union recebe um literal composto em vez de 0.
      boolean aggregate = AGGREGATE.matcher(spelling).matches();
      if (aggregate) {
        features.add(LanguageFeature.COMPOUND_LITERAL);
      }
      call.append(fixed == 0 ? "" : ", ").append("${arg").append(++fixed).append(':')
          .append(aggregate ? "(" + spelling + "){0}" : "0").append('}');
    }
    call.append(')');
    List<PaletteEntry> calls = new ArrayList<>();
    calls.add(liveEntry("call." + name, PaletteCategory.FUNCTIONS, BlockKind.CALL_STATEMENT,
        call + ";", features));
    // The return type is read from the detail text. "void f(" means no value entry, while "void
    // *f(" does not match the prefix and still gets one.
    if (!item.detail().startsWith("void " + name + "(")) {
      calls.add(liveEntry("call." + name + ".value", PaletteCategory.FUNCTIONS, BlockKind.CALL,
          call.toString(), features));
    }
    return calls;
  }

  /** A primeira chave de rótulo do bloco. */
  static String kindKey(BlockKind kind) {
    // The first key belongs to the block's opening part, such as the .then key for if.
    return sentenceKeys(kind).get(0);
  }

  /** As chaves de rótulo de cada parte do bloco; if e do-while têm mais de uma parte. */
  public static List<String> sentenceKeys(BlockKind kind) {
    // Each key is the prefix plus the kind id. if yields three keys, for its then, else-if and
    // else parts; do-while yields two, for head and foot; every other kind yields one.
    String key = KEY_PREFIX + kind.id();
    return switch (kind) {
      case IF -> List.of(key + ".then", key + ".else_if", key + ".else");
      case DO_WHILE -> List.of(key + ".head", key + ".foot");
      default -> List.of(key);
    };
  }

  private static PaletteEntry entry(String id, PaletteCategory category, BlockKind kind,
      String template, LanguageFeature... features) {
    // Um id igual ao do kind usa a chave do kind; os demais têm chave própria.
    String key = id.equals(kind.id()) ? kindKey(kind) : KEY_PREFIX + "entry." + id;
    // EnumSet.noneOf followed by addAll accepts an empty feature list, which EnumSet.copyOf would
    // reject with IllegalArgumentException. Entries such as compound and raw pass no features.
    Set<LanguageFeature> needed = EnumSet.noneOf(LanguageFeature.class);
    needed.addAll(List.of(features));
    return new PaletteEntry(id, category, key, template, needed, Set.of(), Set.of(), kind);
  }

  /**
   * Template slots are written ${name:default}, so "if (${condition:1})" starts with 1 in the
   * condition, and ${body} marks a nested body. The list order is the order within each category
   * after the stable sort in standard. An entry with no features, such as compound or empty,
   * passes every profile.
   */
  private static List<PaletteEntry> staticEntries() {
    return List.of(
        entry("if", PaletteCategory.CONTROL, BlockKind.IF,
            "if (${condition:1}) {\n${body}}", LanguageFeature.IF_STATEMENT),
        entry("control.if_else", PaletteCategory.CONTROL, BlockKind.IF,
            "if (${condition:1}) {\n${body}} else {\n}",
            LanguageFeature.IF_STATEMENT, LanguageFeature.ELSE_CLAUSE),
        entry("while", PaletteCategory.CONTROL, BlockKind.WHILE,
            "while (${condition:0}) {\n${body}}", LanguageFeature.WHILE_STATEMENT),
        entry("do_while", PaletteCategory.CONTROL, BlockKind.DO_WHILE,
            "do {\n${body}} while (${condition:0});", LanguageFeature.DO_STATEMENT),
        entry("for", PaletteCategory.CONTROL, BlockKind.FOR,
            "for (${init:int i = 0}; ${condition:i < 10}; ${step:i++}) {\n${body}}",
            LanguageFeature.FOR_STATEMENT, LanguageFeature.VARIABLE_DECLARATION,
            LanguageFeature.INT_TYPE, LanguageFeature.COMPARISON_OPERATOR,
            LanguageFeature.INCREMENT_DECREMENT),
        entry("switch", PaletteCategory.CONTROL, BlockKind.SWITCH,
            "switch (${value:0}) {\n${body}}", LanguageFeature.SWITCH_STATEMENT),
        entry("case", PaletteCategory.CONTROL, BlockKind.CASE,
            "case ${value:0}:", LanguageFeature.CASE_LABEL),
        entry("default", PaletteCategory.CONTROL, BlockKind.DEFAULT,
            "default:", LanguageFeature.CASE_LABEL),
        entry("break", PaletteCategory.CONTROL, BlockKind.BREAK,
            "break;", LanguageFeature.BREAK_STATEMENT),
        entry("continue", PaletteCategory.CONTROL, BlockKind.CONTINUE,
            "continue;", LanguageFeature.CONTINUE_STATEMENT),
        entry("return", PaletteCategory.CONTROL, BlockKind.RETURN,
            "return ${value:0};", LanguageFeature.RETURN_STATEMENT),
        entry("goto", PaletteCategory.CONTROL, BlockKind.GOTO,
            "goto ${name:end};", LanguageFeature.GOTO_STATEMENT),
        entry("label", PaletteCategory.CONTROL, BlockKind.LABEL,
            "${name:end}:", LanguageFeature.GOTO_STATEMENT),
        entry("compound", PaletteCategory.CONTROL, BlockKind.COMPOUND, "{\n${body}}"),
        entry("empty", PaletteCategory.CONTROL, BlockKind.EMPTY, ";"),
        entry("expression_statement", PaletteCategory.CONTROL, BlockKind.EXPRESSION_STATEMENT,
            "${value:0};"),
        entry("binary", PaletteCategory.OPERATORS, BlockKind.BINARY,
            "${left:1} + ${right:1}", LanguageFeature.ARITHMETIC_OPERATOR),
        entry("unary", PaletteCategory.OPERATORS, BlockKind.UNARY,
            "-${operand:1}", LanguageFeature.ARITHMETIC_OPERATOR),
        entry("operators.remainder", PaletteCategory.OPERATORS, BlockKind.BINARY,
            "${left:7} % ${right:2}", LanguageFeature.REMAINDER_OPERATOR),
        entry("operators.compare", PaletteCategory.OPERATORS, BlockKind.BINARY,
            "${left:1} < ${right:2}", LanguageFeature.COMPARISON_OPERATOR),
        entry("operators.and", PaletteCategory.OPERATORS, BlockKind.BINARY,
            "${left:1} && ${right:1}", LanguageFeature.LOGICAL_OPERATOR),
        entry("operators.not", PaletteCategory.OPERATORS, BlockKind.UNARY,
            "!${operand:0}", LanguageFeature.LOGICAL_OPERATOR),
        entry("operators.bits", PaletteCategory.OPERATORS, BlockKind.BINARY,
            "${left:6} & ${right:3}", LanguageFeature.BITWISE_OPERATOR),
        entry("operators.shift", PaletteCategory.OPERATORS, BlockKind.BINARY,
            "${left:1} << ${right:2}", LanguageFeature.SHIFT_OPERATOR),
        entry("conditional", PaletteCategory.OPERATORS, BlockKind.CONDITIONAL,
            "${condition:1} ? ${then:1} : ${else:0}", LanguageFeature.CONDITIONAL_OPERATOR),
        entry("comma", PaletteCategory.ADVANCED, BlockKind.COMMA,
            "${left:0}, ${right:1}", LanguageFeature.COMMA_OPERATOR),
        entry("variable", PaletteCategory.VARIABLES, BlockKind.VARIABLE,
            "int x = ${initializer:0};", LanguageFeature.VARIABLE_DECLARATION,
            LanguageFeature.INT_TYPE),
        entry("declarator", PaletteCategory.VARIABLES, BlockKind.DECLARATOR,
            "y = ${initializer:0}", LanguageFeature.VARIABLE_DECLARATION),
        entry("set", PaletteCategory.VARIABLES, BlockKind.SET,
            "${target:x} = ${value:0};", LanguageFeature.ASSIGNMENT),
        entry("change", PaletteCategory.VARIABLES, BlockKind.CHANGE,
            "${target:x} += ${value:1};", LanguageFeature.COMPOUND_ASSIGNMENT),
        entry("increment_statement", PaletteCategory.VARIABLES, BlockKind.INCREMENT_STATEMENT,
            "${target:x}++;", LanguageFeature.INCREMENT_DECREMENT),
        entry("assign", PaletteCategory.VARIABLES, BlockKind.ASSIGN,
            "${target:x} = ${value:0}", LanguageFeature.ASSIGNMENT),
        entry("increment", PaletteCategory.VARIABLES, BlockKind.INCREMENT,
            "${operand:x}++", LanguageFeature.INCREMENT_DECREMENT),
        entry("name", PaletteCategory.VARIABLES, BlockKind.NAME, "${name:x}"),
        entry("integer", PaletteCategory.VARIABLES, BlockKind.INTEGER, "0"),
        entry("floating", PaletteCategory.VARIABLES, BlockKind.FLOATING, "1.5",
            LanguageFeature.FLOATING_CONSTANT),
        entry("boolean", PaletteCategory.VARIABLES, BlockKind.BOOLEAN, "true",
            LanguageFeature.BOOL_TYPE),
        entry("values.binary", PaletteCategory.VARIABLES, BlockKind.INTEGER, "0b1010",
            LanguageFeature.BINARY_LITERAL),
        entry("values.separated", PaletteCategory.VARIABLES, BlockKind.INTEGER, "1'000'000",
            LanguageFeature.DIGIT_SEPARATOR),
        entry("variables.const", PaletteCategory.VARIABLES, BlockKind.VARIABLE,
            "const int c = ${initializer:0};", LanguageFeature.VARIABLE_DECLARATION,
            LanguageFeature.CONST_QUALIFIER, LanguageFeature.INT_TYPE),
        entry("variables.static", PaletteCategory.VARIABLES, BlockKind.VARIABLE,
            "static int counter = ${initializer:0};", LanguageFeature.VARIABLE_DECLARATION,
            LanguageFeature.STATIC_STORAGE, LanguageFeature.INT_TYPE),
        entry("variables.extern", PaletteCategory.ADVANCED, BlockKind.VARIABLE,
            "extern int shared;", LanguageFeature.VARIABLE_DECLARATION,
            LanguageFeature.EXTERN_STORAGE, LanguageFeature.INT_TYPE),
        entry("variables.constexpr", PaletteCategory.VARIABLES, BlockKind.VARIABLE,
            "constexpr int limit = ${initializer:10};", LanguageFeature.VARIABLE_DECLARATION,
            LanguageFeature.CONSTEXPR_STORAGE, LanguageFeature.INT_TYPE),
        entry("variables.auto", PaletteCategory.VARIABLES, BlockKind.VARIABLE,
            "auto y = ${initializer:0};", LanguageFeature.VARIABLE_DECLARATION,
            LanguageFeature.AUTO_TYPE),
        entry("variables.thread_local", PaletteCategory.ADVANCED, BlockKind.VARIABLE,
            "thread_local int per_thread;", LanguageFeature.VARIABLE_DECLARATION,
            LanguageFeature.THREAD_LOCAL_STORAGE, LanguageFeature.INT_TYPE),
        entry("variables.register", PaletteCategory.ADVANCED, BlockKind.VARIABLE,
            "register int r = ${initializer:0};", LanguageFeature.VARIABLE_DECLARATION,
            LanguageFeature.REGISTER_STORAGE, LanguageFeature.INT_TYPE),
        entry("variables.volatile", PaletteCategory.ADVANCED, BlockKind.VARIABLE,
            "volatile int v = ${initializer:0};", LanguageFeature.VARIABLE_DECLARATION,
            LanguageFeature.VOLATILE_QUALIFIER, LanguageFeature.INT_TYPE),
        entry("function", PaletteCategory.FUNCTIONS, BlockKind.FUNCTION,
            "void my_function(void) {\n${body}}", LanguageFeature.FUNCTION_DEFINITION,
            LanguageFeature.VOID_TYPE),
        entry("prototype", PaletteCategory.FUNCTIONS, BlockKind.PROTOTYPE,
            "void my_prototype(void);", LanguageFeature.FUNCTION_PROTOTYPE,
            LanguageFeature.VOID_TYPE),
        entry("parameter", PaletteCategory.FUNCTIONS, BlockKind.PARAMETER,
            "int value", LanguageFeature.PARAMETER, LanguageFeature.INT_TYPE),
        entry("functions.variadic", PaletteCategory.ADVANCED, BlockKind.PROTOTYPE,
            "int my_sum(int count, ...);", LanguageFeature.FUNCTION_PROTOTYPE,
            LanguageFeature.PARAMETER, LanguageFeature.VARIADIC_PARAMETERS,
            LanguageFeature.INT_TYPE),
        entry("functions.inline", PaletteCategory.ADVANCED, BlockKind.FUNCTION,
            "static inline void my_inline(void) {\n${body}}", LanguageFeature.FUNCTION_DEFINITION,
            LanguageFeature.STATIC_STORAGE, LanguageFeature.INLINE_SPECIFIER,
            LanguageFeature.VOID_TYPE),
        entry("functions.noreturn", PaletteCategory.ADVANCED, BlockKind.PROTOTYPE,
            "_Noreturn void my_stop(void);", LanguageFeature.FUNCTION_PROTOTYPE,
            LanguageFeature.NORETURN_SPECIFIER, LanguageFeature.VOID_TYPE),
        entry("string", PaletteCategory.TEXT_AND_CONSOLE, BlockKind.STRING,
            "\"Hello\"", LanguageFeature.STRING_LITERAL),
        entry("character", PaletteCategory.TEXT_AND_CONSOLE, BlockKind.CHARACTER,
            "'A'", LanguageFeature.CHARACTER_CONSTANT),
        entry("arrays.array", PaletteCategory.ARRAYS_AND_POINTERS, BlockKind.VARIABLE,
            "int values[${size:3}];", LanguageFeature.VARIABLE_DECLARATION,
            LanguageFeature.INT_TYPE, LanguageFeature.ARRAY_1D),
        entry("arrays.grid", PaletteCategory.ARRAYS_AND_POINTERS, BlockKind.VARIABLE,
            "int grid[${size:3}][3];", LanguageFeature.VARIABLE_DECLARATION,
            LanguageFeature.INT_TYPE, LanguageFeature.ARRAY_MULTIDIMENSIONAL),
        entry("subscript", PaletteCategory.ARRAYS_AND_POINTERS, BlockKind.SUBSCRIPT,
            "${array:a}[${index:0}]", LanguageFeature.SUBSCRIPT_EXPRESSION),
        entry("initializer_list", PaletteCategory.ARRAYS_AND_POINTERS, BlockKind.INITIALIZER_LIST,
            "{1, 2, 3}", LanguageFeature.INITIALIZER_LIST),
        entry("pointers.pointer", PaletteCategory.ARRAYS_AND_POINTERS, BlockKind.VARIABLE,
            "int *ptr = ${initializer:nullptr};", LanguageFeature.VARIABLE_DECLARATION,
            LanguageFeature.INT_TYPE, LanguageFeature.POINTER_TYPE, LanguageFeature.NULLPTR_CONSTANT),
        entry("nullptr", PaletteCategory.ARRAYS_AND_POINTERS, BlockKind.NULLPTR, "nullptr",
            LanguageFeature.NULLPTR_CONSTANT),
        entry("address_of", PaletteCategory.ARRAYS_AND_POINTERS, BlockKind.ADDRESS_OF,
            "&${operand:x}", LanguageFeature.ADDRESS_OF_OPERATOR),
        entry("dereference", PaletteCategory.ARRAYS_AND_POINTERS, BlockKind.DEREFERENCE,
            "*${operand:p}", LanguageFeature.DEREFERENCE_OPERATOR),
        entry("pointers.restrict", PaletteCategory.ADVANCED, BlockKind.VARIABLE,
            "int *restrict q = ${initializer:nullptr};", LanguageFeature.VARIABLE_DECLARATION,
            LanguageFeature.INT_TYPE, LanguageFeature.POINTER_TYPE,
            LanguageFeature.RESTRICT_QUALIFIER, LanguageFeature.NULLPTR_CONSTANT),
        entry("pointers.function", PaletteCategory.ADVANCED, BlockKind.VARIABLE,
            "int (*operation)(int) = ${initializer:nullptr};", LanguageFeature.VARIABLE_DECLARATION,
            LanguageFeature.INT_TYPE, LanguageFeature.FUNCTION_POINTER_TYPE,
            LanguageFeature.PARAMETER, LanguageFeature.NULLPTR_CONSTANT),
        entry("sizeof", PaletteCategory.MEMORY, BlockKind.SIZEOF,
            "sizeof(${operand:x})", LanguageFeature.SIZEOF_OPERATOR),
        entry("type", PaletteCategory.TYPES, BlockKind.TYPE,
            "int", LanguageFeature.INT_TYPE),
        entry("types.char", PaletteCategory.TYPES, BlockKind.TYPE,
            "char", LanguageFeature.CHAR_TYPE),
        entry("types.short", PaletteCategory.TYPES, BlockKind.TYPE,
            "short", LanguageFeature.SHORT_TYPE),
        entry("types.long", PaletteCategory.TYPES, BlockKind.TYPE,
            "long", LanguageFeature.LONG_TYPE),
        entry("types.long_long", PaletteCategory.TYPES, BlockKind.TYPE,
            "long long", LanguageFeature.LONG_LONG_TYPE),
        entry("types.unsigned", PaletteCategory.TYPES, BlockKind.TYPE,
            "unsigned", LanguageFeature.UNSIGNED_TYPE),
        entry("types.signed", PaletteCategory.TYPES, BlockKind.TYPE,
            "signed", LanguageFeature.SIGNED_TYPE),
        entry("types.float", PaletteCategory.TYPES, BlockKind.TYPE,
            "float", LanguageFeature.FLOAT_TYPE),
        entry("types.double", PaletteCategory.TYPES, BlockKind.TYPE,
            "double", LanguageFeature.DOUBLE_TYPE),
        entry("types.long_double", PaletteCategory.TYPES, BlockKind.TYPE,
            "long double", LanguageFeature.LONG_DOUBLE_TYPE),
        entry("types.bool", PaletteCategory.TYPES, BlockKind.TYPE,
            "bool", LanguageFeature.BOOL_TYPE),
        entry("types.void", PaletteCategory.TYPES, BlockKind.TYPE,
            "void", LanguageFeature.VOID_TYPE),
        entry("cast", PaletteCategory.TYPES, BlockKind.CAST,
            "(double)${operand:1}", LanguageFeature.CAST_EXPRESSION, LanguageFeature.DOUBLE_TYPE),
        entry("typedef", PaletteCategory.TYPES, BlockKind.TYPEDEF,
            "typedef int number;", LanguageFeature.TYPEDEF_DECLARATION, LanguageFeature.INT_TYPE),
        entry("struct", PaletteCategory.TYPES, BlockKind.STRUCT,
            "struct my_point {\n    int x;\n${body}};", LanguageFeature.STRUCT_TYPE,
            LanguageFeature.INT_TYPE),
        entry("union", PaletteCategory.TYPES, BlockKind.UNION,
            "union my_number {\n    int i;\n${body}};", LanguageFeature.UNION_TYPE,
            LanguageFeature.INT_TYPE),
        entry("member", PaletteCategory.TYPES, BlockKind.MEMBER, "int y;",
            LanguageFeature.STRUCT_TYPE, LanguageFeature.INT_TYPE),
        entry("member_access", PaletteCategory.TYPES, BlockKind.MEMBER_ACCESS,
            "${object:s}.x", LanguageFeature.MEMBER_ACCESS),
        entry("enum", PaletteCategory.TYPES, BlockKind.ENUM,
            "enum my_color {\n    MY_RED,\n${body}};", LanguageFeature.ENUM_TYPE),
        entry("enumerator", PaletteCategory.TYPES, BlockKind.ENUMERATOR, "MY_BLUE",
            LanguageFeature.ENUM_TYPE),
        entry("types.enum_fixed", PaletteCategory.ADVANCED, BlockKind.ENUM,
            "enum my_small : char {\n    MY_SMALL,\n${body}};", LanguageFeature.ENUM_TYPE,
            LanguageFeature.ENUM_FIXED_UNDERLYING_TYPE, LanguageFeature.CHAR_TYPE),
        entry("compound_literal", PaletteCategory.ADVANCED, BlockKind.COMPOUND_LITERAL,
            "(int){0}", LanguageFeature.COMPOUND_LITERAL, LanguageFeature.INT_TYPE),
        entry("designation", PaletteCategory.ADVANCED, BlockKind.DESIGNATION, ".x = ${initializer:0}",
            LanguageFeature.DESIGNATED_INITIALIZER),
        entry("bit_int", PaletteCategory.ADVANCED, BlockKind.BIT_INT, "_BitInt(${size:8})",
            LanguageFeature.BIT_INT_TYPE),
        entry("typeof", PaletteCategory.ADVANCED, BlockKind.TYPEOF, "typeof(${operand:x})",
            LanguageFeature.TYPEOF_SPECIFIER),
        // O #include não exige feature, só que o perfil aceite o cabeçalho.
        new PaletteEntry("include", PaletteCategory.PREPROCESSOR, kindKey(BlockKind.INCLUDE),
            "#include <stdio.h>", Set.of(), Set.of("stdio.h"), Set.of(), BlockKind.INCLUDE),
        entry("define", PaletteCategory.PREPROCESSOR, BlockKind.DEFINE,
            "#define MY_LIMIT 10", LanguageFeature.OBJECT_LIKE_MACRO),
        entry("undef", PaletteCategory.PREPROCESSOR, BlockKind.UNDEF,
            "#undef MY_LIMIT", LanguageFeature.OBJECT_LIKE_MACRO),
        entry("preprocessor.function_macro", PaletteCategory.PREPROCESSOR, BlockKind.DEFINE,
            "#define MY_TWICE(v) ((v) * 2)", LanguageFeature.FUNCTION_LIKE_MACRO),
        entry("preprocessor.variadic_macro", PaletteCategory.ADVANCED, BlockKind.DEFINE,
            "#define MY_SHOW(...) printf(__VA_ARGS__)",
            LanguageFeature.FUNCTION_LIKE_MACRO, LanguageFeature.VARIADIC_MACRO),
        entry("conditional_line", PaletteCategory.PREPROCESSOR, BlockKind.CONDITIONAL_LINE,
            "#ifdef MY_LIMIT\n${body}#endif", LanguageFeature.CONDITIONAL_COMPILATION),
        entry("preprocessor.else", PaletteCategory.PREPROCESSOR, BlockKind.CONDITIONAL_LINE,
            "#else"),
        entry("preprocessor.endif", PaletteCategory.PREPROCESSOR, BlockKind.CONDITIONAL_LINE,
            "#endif"),
        entry("pragma", PaletteCategory.PREPROCESSOR, BlockKind.PRAGMA,
            "#pragma once", LanguageFeature.PRAGMA_DIRECTIVE),
        entry("preprocessor.pragma_operator", PaletteCategory.PREPROCESSOR, BlockKind.PRAGMA,
            "_Pragma(\"once\")", LanguageFeature.PRAGMA_DIRECTIVE),
        entry("embed", PaletteCategory.PREPROCESSOR, BlockKind.EMBED,
            "#embed \"r.bin\"", LanguageFeature.EMBED_DIRECTIVE),
        entry("error", PaletteCategory.PREPROCESSOR, BlockKind.ERROR,
            "#error stop here"),
        entry("warning", PaletteCategory.PREPROCESSOR, BlockKind.WARNING,
            "#warning check this"),
        entry("line", PaletteCategory.PREPROCESSOR, BlockKind.LINE,
            "#line 1"),
        entry("alignof", PaletteCategory.ADVANCED, BlockKind.ALIGNOF, "alignof(int)",
            LanguageFeature.ALIGNOF_OPERATOR, LanguageFeature.INT_TYPE),
        entry("generic", PaletteCategory.ADVANCED, BlockKind.GENERIC,
            "_Generic(${value:0}, int: 1, default: 0)",
            LanguageFeature.GENERIC_SELECTION, LanguageFeature.INT_TYPE),
        entry("association", PaletteCategory.ADVANCED, BlockKind.ASSOCIATION,
            "double: ${value:2}", LanguageFeature.GENERIC_SELECTION, LanguageFeature.DOUBLE_TYPE),
        entry("static_assert", PaletteCategory.ADVANCED, BlockKind.STATIC_ASSERT,
            "static_assert(${condition:1});", LanguageFeature.STATIC_ASSERT_DECLARATION),
        entry("attribute_declaration", PaletteCategory.ADVANCED, BlockKind.ATTRIBUTE_DECLARATION,
            "[[]];", LanguageFeature.ATTRIBUTE),
        entry("raw", PaletteCategory.RAW, BlockKind.RAW, ""),
        entry("comment", PaletteCategory.COMMENT, BlockKind.COMMENT, "// note"));
  }

  /**
   * O switch de tipos de {@link #defaultOf}: o índice do primeiro caso, a partir de
   * {@code index}, cujo tipo casa. O call site é ligado uma vez pelo bootstrap de
   * {@link RuntimeCompat} e guardado em {@link Linkage}.
   */
  private static int switchOn(CType type, int index) {
    // Cell 0 caches the linked call site. The first call links it and stores either the site or
    // the LinkageError raised while linking; later calls reuse that result without linking again.
    // The labels passed to the bootstrap are PointerType twice, EnumType, StructType and
    // UnionType, in the order of the case numbers in defaultOf.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap receives the lookup, the name, the call-site type and then the labels.
        // site checks that the returned target has the type (CType, int) int.
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", siteType(),
                PointerType.class, PointerType.class, EnumType.class, StructType.class,
                UnionType.class), null);
      } catch (LinkageError error) {
        // A failure is cached too, including one rethrown from bootstrapHandle, so every later
        // call rethrows the same error from get().
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (CType, int) int shape: type is declared CType, index is an
      // int, and the int cast fixes the return type. get() rethrows a cached linking error before
      // any invocation.
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(type, index);
    } catch (Throwable thrown) {
      // pass rethrows whatever the target throws, checked exceptions included, without wrapping
      // it.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the handle of RuntimeCompat.typeSwitch, looked up once with the bootstrap
    // shape (Lookup, String, MethodType, Object[]) returning CallSite.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(RuntimeCompat.class, "typeSwitch", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        // A reflective lookup failure is turned into the matching LinkageError, so both cells only
        // ever hold LinkageErrors as failures.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    // Throws the cached error when the lookup failed. switchOn catches it as a LinkageError and
    // caches it in cell 0.
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
        MethodType.class, Object[].class);
  }

  /**
   * The target takes the type to test and the case index to start from, and returns the matched
   * case number.
   */
  private static MethodType siteType() {
    return MethodType.methodType(int.class, CType.class, int.class);
  }

  /** O resultado de cada ligação, guardado uma vez: o valor ligado ou o erro da ligação. */
  private static final class Linkage {

    /**
     * Cell 0 holds the type-switch call site and cell 1 the bootstrap handle. Each cell is set at
     * most once.
     */
    static final AtomicReferenceArray<@Nullable Linkage> cells = new AtomicReferenceArray<>(2);

    /**
     * The linked object, a CallSite in cell 0 or a MethodHandle in cell 1; null when linking
     * failed.
     */
    final @Nullable Object value;

    final @Nullable LinkageError error;

    Linkage(@Nullable Object value, @Nullable LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, @Nullable Object value, @Nullable LinkageError error) {
      // compareAndSet stores only into an empty cell. When two threads link at the same time, the
      // first store wins, both return the stored result, and the other thread's own result is
      // discarded.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    @Nullable Object get() {
      // A cached failure is rethrown on every call, so a broken link fails the same way each time
      // instead of being retried.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes the bootstrap with the arguments spread, then requires a CallSite whose target type
     * equals arguments[2], the requested call-site type. Errors pass through unchanged. Any other
     * throwable, including the ClassCastException and WrongMethodTypeException raised here, is
     * wrapped in BootstrapMethodError, a LinkageError that switchOn can cache.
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
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned as
     * it is. Otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException
     * gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
     * gives IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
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
      // The new error carries the original cause, or the exception itself when there is none.
      // initCause may run only once, and the message-only constructors above leave the cause
      // unset, so this call is allowed.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Rethrows any throwable unchecked. T is inferred as RuntimeException at the call site and the
     * cast is erased, so a checked exception escapes without a throws clause. The method never
     * returns; its RuntimeException return type lets callers write throw pass(e), so the calling
     * method needs no return after it.
     */
    @SuppressWarnings("unchecked") // Relança a exceção original sem embrulhá-la.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
