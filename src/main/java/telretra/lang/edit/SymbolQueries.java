/*
 * Answers editor queries for one analysed file: hover, go-to-definition, find-references, folding
 * ranges and the document outline. Most queries follow the same path. identifierAt finds the
 * identifier token under the cursor, resolve turns it into one of four Target variants, and the
 * query then switches over that variant to build its result. The only state is the service and the
 * FileAnalysis fixed at construction, which every method reads and none changes. Member
 * designators inside initialisers carry no type in the tree, so walkDesignators rebuilds each
 * subobject's type from the enclosing declaration or compound literal whenever a designator is
 * resolved or collected.
 */
package telretra.lang.edit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.ArrayDesignator;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.BracedInitializer;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.DeclarationSpecifier;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.Designation;
import telretra.lang.ast.Designator;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.InitializerListEntry;
import telretra.lang.ast.MemberAccessOperator;
import telretra.lang.ast.MemberDeclaration;
import telretra.lang.ast.MemberDesignator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.TypeSpecifier;
import telretra.lang.ast.TypedefName;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.preprocess.MacroDefinition;
import telretra.lang.sema.ConstantValue;
import telretra.lang.sema.EnumConstantSymbol;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.LabelSymbol;
import telretra.lang.sema.Linkage;
import telretra.lang.sema.Scope;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.TypedefSymbol;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.TypePrinter;

/**
 * The name-resolving and tree-walking queries of one analysed file — hover,
 * definition, references, folding, and the document-symbol model — which all
 * stand on the same two primitives: the identifier token at a cursor, and that
 * token's meaning, which may be a macro, a named entity (symbol, member, or
 * tag), or nothing at all.
 *
 * <p><b>Resolution order is macro, then tree, then scope.</b> A name that is
 * currently a live macro refers to the macro. Otherwise the syntax tree and the
 * semantic model decide, and a scope lookup at the token's position is the
 * fallback.
 */
final class SymbolQueries {

    /**
     * Gives access to library function lookup, data layout, other analysed files and
     * span-to-location conversion.
     */
    private final EditingService service;
    /**
     * The analysed file every query reads: raw tokens, comment ranges, macro table, syntax tree
     * and semantic model.
     */
    private final FileAnalysis analysis;

    SymbolQueries(final EditingService service, final FileAnalysis analysis) {
        this.service = service;
        this.analysis = analysis;
    }

    // ===========================================================================================
    // HOVER
    // ===========================================================================================

    /** Hover information of the name at the cursor, if it names anything. */
    Optional<Hover> hover(final int offset) {
        // A null token means the cursor is in a comment or not on an identifier, so there is no
        // hover.
        final Token token = identifierAt(offset);
        if (token == null) {
            return Optional.empty();
        }
        // The range is taken from the cursor's token, so the editor highlights the name under the
        // cursor even when the target is declared in another source.
        final Range range = Positions.toRange(analysis.main, token.span());
        final Target target = resolve(token);
        // A null target means the name resolved to nothing; that case maps to no hover, and every
        // other variant builds its own hover record.
        final Hover hover = switch (target) {
            case null -> null;
            case MacroTarget m -> macroHover(range, m.macro());
            case SymbolTarget s -> symbolHover(range, s.symbol());
            case MemberTarget m -> memberHover(range, m.record(), m.member());
            case TagTarget t -> tagHover(range, t.tag());
        };
        return Optional.ofNullable(hover);
    }

    private Hover macroHover(final Range range, final MacroDefinition macro) {
        // Copied into a fresh list so "..." can be appended without touching the macro; a variadic
        // macro with parameters (a, b) shows a, b, ....
        final List<String> parameters = new ArrayList<>(macro.parameters());
        if (macro.variadic()) {
            parameters.add("...");
        }
        // The location uses nameSpan, so go-to from the hover lands on the macro's name rather
        // than the start of the whole definition.
        return new Hover.MacroHover(range, macro.name(), macro.isFunctionLike(), parameters,
                CompletionEngine.expansion(macro), service.locationOf(analysis, nameSpan(macro)));
    }

    private Hover symbolHover(final Range range, final Symbol symbol) {
        // Whether the symbol's declaring source counts as player source decides, in kindOf,
        // between FUNCTION and LIBRARY_FUNCTION.
        final boolean player = service.isPlayerSource(analysis, symbol.span().sourceId());
        final SymbolKind kind = kindOf(symbol, player);
        String header = null;
        String docKey = null;
        // Only library functions get a header and a documentation key. The library's own entry is
        // preferred; failing that, the header is the path of the source that declared the symbol,
        // unless its span is none.
        if (kind == SymbolKind.LIBRARY_FUNCTION) {
            final LibraryFunction function = service.library().find(symbol.name()).orElse(null);
            if (function != null) {
                header = function.header();
                docKey = function.docKey();
            } else if (!symbol.span().isNone()) {
                header = analysis.sources.get(symbol.span().sourceId()).path();
            }
        }
        // A label is spelled as "name:", anything else as a C declaration of its type. Storage
        // duration is filled in only for variables, and linkage only for variables and functions.
        return new Hover.SymbolHover(range, symbol.name(), kind,
                symbol instanceof LabelSymbol ? symbol.name() + ":"
                        : TypePrinter.spellDeclaration(symbol.type(), symbol.name()),
                symbol instanceof VariableSymbol v ? v.storageDuration() : null,
                switch (symbol) {
                    case VariableSymbol v -> v.linkage(); case FunctionSymbol f -> f.linkage(); default -> null; },
                definitionOf(symbol), header, docKey, constantOf(symbol));
    }

    /** The name's own span: the macro's span is the whole definition. */
    private static Span nameSpan(final MacroDefinition macro) {
        // A span that is none has no text to trim, so it is returned as it is.
        final Span span = macro.span();
        if (span.isNone()) {
            return span;
        }
        // Keeps only the leading name. For a definition span 10..40 and the name MAX, the result
        // is 10..13; the min keeps the end inside a span shorter than the name.
        final int end = Math.min(span.end(), span.start() + macro.name().length());
        return new Span(span.sourceId(), span.start(), end);
    }

    private static @Nullable String constantOf(final Symbol symbol) {
        return switch (symbol) {
            // Enum constants show their value in decimal; variables show the spelling of their
            // constant value when the model has one, and anything else shows none.
            case EnumConstantSymbol e -> Long.toString(e.value());
            case VariableSymbol v -> v.constantValue().map(ConstantValue::spelling).orElse(null);
            default -> null; };
    }

    private Hover memberHover(final Range range, final TagDeclaration record,
            final TagDeclaration.Member member) {
        // A value of -1 means no offset is shown. Bit-fields and members of incomplete records
        // keep it, because only a complete record is laid out.
        long byteOffset = -1;
        if (!member.isBitField() && record.isComplete()) {
            for (final DataLayout.MemberLayout layout : service.layout().layoutOf(record).members()) {
                // The member is found in the layout by equality, and the loop stops at the first
                // match.
                if (layout.member().equals(member)) {
                    byteOffset = layout.byteOffset();
                    break;
                }
            }
        }
        // An anonymous member has a null name and is shown with an empty one.
        final String name = member.name() == null ? "" : member.name();
        return new Hover.MemberHover(range, name, TypePrinter.spellDeclaration(member.type(), name),
                record.kind().keyword() + " " + record.name().orElse("<anonymous>"),
                byteOffset, service.locationOf(analysis, member.span()));
    }

    private Hover tagHover(final Range range, final TagDeclaration tag) {
        // Maps each of the three tag kinds to the matching protocol kind.
        final SymbolKind kind = switch (tag.kind()) {
            case STRUCT -> SymbolKind.STRUCT;
            case UNION -> SymbolKind.UNION;
            case ENUM -> SymbolKind.ENUM;
        };
        final List<String> names = new ArrayList<>();
        // Size and alignment stay -1 for an incomplete tag, and its name list stays empty.
        long size = -1;
        int alignment = -1;
        if (tag.isComplete()) {
            if (tag.kind() == TagDeclaration.Kind.ENUM) {
                for (final TagDeclaration.Enumerator enumerator : tag.enumerators()) {
                    names.add(enumerator.name());
                }
                // An enum's size and alignment are those of its underlying integer type, not of a
                // record layout.
                size = service.layout().sizeOf(tag.underlyingType());
                alignment = service.layout().alignmentOf(tag.underlyingType());
            } else {
                // Only visible members are listed, as FragmentTypes reports them, and anonymous
                // ones appear as empty names.
                for (final TagDeclaration.Member member : FragmentTypes.visibleMembers(tag)) {
                    names.add(member.name() == null ? "" : member.name());
                }
                final DataLayout.RecordLayout layout = service.layout().layoutOf(tag);
                size = layout.size();
                alignment = layout.alignment();
            }
        }
        // Falls back to the declaration span when the tag was only declared, as in a forward
        // declaration like struct s;.
        final Span where = tag.definitionSpan().orElse(tag.declarationSpan());
        return new Hover.TagHover(range, tag.name().orElse(""), kind, tag.isComplete(),
                size, alignment, names, service.locationOf(analysis, where));
    }

    /** The protocol kind of a symbol, decided by where its definition lives. */
    private static SymbolKind kindOf(final Symbol symbol, final boolean player) {
        // A FunctionSymbol becomes LIBRARY_FUNCTION unless player is set. The outline always
        // passes true, so functions there are always FUNCTION.
        return switch (symbol) {
            case VariableSymbol v -> v.isParameter() ? SymbolKind.PARAMETER : SymbolKind.VARIABLE;
            case FunctionSymbol f -> player ? SymbolKind.FUNCTION : SymbolKind.LIBRARY_FUNCTION;
            case TypedefSymbol t -> SymbolKind.TYPEDEF;
            case EnumConstantSymbol e -> SymbolKind.ENUM_CONSTANT;
            case LabelSymbol l -> SymbolKind.LABEL;
        };
    }

    // ===========================================================================================
    // DEFINITION
    // ===========================================================================================

    /** The definition site of the name at the cursor. */
    Optional<Location> definition(final int offset) {
        // Same cursor-to-target path as hover; only the per-variant result differs.
        final Token token = identifierAt(offset);
        if (token == null) {
            return Optional.empty();
        }
        final Target target = resolve(token);
        final Location location = switch (target) {
            case null -> null;
            // A macro's definition is its name, not the whole directive text.
            case MacroTarget m -> service.locationOf(analysis, nameSpan(m.macro()));
            case SymbolTarget s -> definitionOf(s.symbol());
            case MemberTarget m -> service.locationOf(analysis, m.member().span());
            case TagTarget t -> service.locationOf(analysis,
                    t.tag().definitionSpan().orElse(t.tag().declarationSpan()));
        };
        return Optional.ofNullable(location);
    }

    /**
     * The definition site of a symbol: the definition in this file if there is
     * one, otherwise, for external linkage, the definition in another analysed
     * file, otherwise the symbol's own declaration.
     */
    private @Nullable Location definitionOf(final Symbol symbol) {
        // A function is first looked for as a definition in this file, with any linkage, so a
        // static function still finds its body.
        if (symbol instanceof FunctionSymbol function) {
            final Span here = functionDefinitionSpan(analysis, function.name(), false);
            if (here != null) {
                return service.locationOf(analysis, here);
            }
            // Other files are searched only for external linkage, and there the definition must
            // itself have external linkage. The first matching file wins, in the order
            // otherAnalyses returns them.
            if (function.linkage() == Linkage.EXTERNAL) {
                for (final FileAnalysis other : service.otherAnalyses(analysis.path)) {
                    final Span there = functionDefinitionSpan(other, function.name(), true);
                    if (there != null) {
                        return service.locationOf(other, there);
                    }
                }
            }
        } else if (symbol instanceof VariableSymbol variable
                && variable.linkage() != Linkage.NONE) {
            final Span here = variableDefinitionSpan(analysis, variable.name(), false);
            if (here != null) {
                return service.locationOf(analysis, here);
            }
            if (variable.linkage() == Linkage.EXTERNAL) {
                for (final FileAnalysis other : service.otherAnalyses(analysis.path)) {
                    final Span there = variableDefinitionSpan(other, variable.name(), true);
                    if (there != null) {
                        return service.locationOf(other, there);
                    }
                }
            }
        }
        // Used when no definition is found, or for typedefs, enum constants and labels: the
        // symbol's own declaration.
        return service.locationOf(analysis, symbol.span());
    }

    /**
     * The span of a function definition's name identifier in the given file,
     * optionally requiring external linkage. (The whole definition span would
     * land the cursor on {@code int main(void)}; the name is where the reader
     * wants to be.)
     */
    private static @Nullable Span functionDefinitionSpan(final FileAnalysis file,
            final String name, final boolean requireExternal) {
        for (final ExternalDeclaration declaration : file.unit.declarations()) {
            // Qualifies only a definition written in the file's main source, not in an included
            // header, whose model symbol is a function of the wanted name and, when required, has
            // external linkage.
            if (declaration instanceof FunctionDefinition definition
                    && file.isMain(definition.span().sourceId())
                    && file.model.symbolOf(definition).orElse(null) instanceof FunctionSymbol symbol
                    && symbol.name().equals(name)
                    && (!requireExternal || symbol.linkage() == Linkage.EXTERNAL)) {
                // Returns the name's span; a definition whose declarator yields no identifier is
                // skipped and the search goes on.
                final Identifier identifier = nameOf(definition.declarator());
                if (identifier != null) {
                    return identifier.span();
                }
            }
        }
        return null;
    }

    /** The span of a file-scope variable's declaring-identifier, in that file. */
    private static @Nullable Span variableDefinitionSpan(final FileAnalysis file,
            final String name, final boolean requireExternal) {
        for (final ExternalDeclaration declaration : file.unit.declarations()) {
            // Only plain declarations in the main source can define a file-scope variable here.
            if (!(declaration instanceof SimpleDeclaration simple)
                    || !file.isMain(simple.span().sourceId())) {
                continue;
            }
            // Checked once per declaration, because the storage class applies to every declarator
            // in it.
            final boolean isExtern = simple.specifiers().specifiers().stream()
                    .anyMatch(specifier -> specifier instanceof StorageClassSpecifier storage
                            && storage.storageClass() == StorageClass.EXTERN);
            for (final InitDeclarator declarator : simple.declarators()) {
                // So extern int x = 1; counts as a definition while extern int x; does not; int x;
                // with no extern is taken as a definition.
                if (isExtern && declarator.initializer() == null) {
                    continue; // a declaration, not a definition
                }
                // Skips declarators that are not variables, carry another name or have no linkage,
                // and internal-linkage ones when external linkage is required.
                if (!(file.model.symbolOf(declarator).orElse(null) instanceof VariableSymbol symbol)
                        || !symbol.name().equals(name) || symbol.linkage() == Linkage.NONE
                        || (requireExternal && symbol.linkage() != Linkage.EXTERNAL)) {
                    continue;
                }
                final Identifier identifier = nameOf(declarator.declarator());
                if (identifier != null) {
                    return identifier.span();
                }
            }
        }
        return null;
    }

    // ===========================================================================================
    // REFERENCES
    // ===========================================================================================

    /** Every occurrence of the name at the cursor, definitions included. */
    List<Location> references(final int offset) {
        // References use the same resolution as hover and definition, so all three agree on what a
        // name means.
        final Token token = identifierAt(offset);
        if (token == null) {
            return List.of();
        }
        final Target target = resolve(token);
        if (target == null) {
            return List.of();
        }
        // A set, so a span reached more than once is reported once, in first-seen order until
        // sorting.
        final Set<Span> spans = new LinkedHashSet<>();
        switch (target) {
            case MacroTarget m -> { // macros are file-local text
                // Matching is purely textual over the raw tokens, so the macro's name in its
                // #define line and every same-spelled identifier is included.
                for (final Token raw : analysis.rawTokens) {
                    if (raw.kind() == TokenKind.IDENTIFIER && raw.text().equals(m.macro().name())) {
                        spans.add(raw.span());
                    }
                }
            }
            case SymbolTarget s -> collectSymbolReferences(s.symbol(), spans);
            case MemberTarget m -> collectMemberReferences(m.record(), m.member(), spans);
            case TagTarget t -> collectTagReferences(t.tag(), spans);
        }
        // Spans from other sources, such as included headers, are dropped; the rest are ordered by
        // start offset in the main file.
        final List<Span> sorted = new ArrayList<>();
        for (final Span span : spans) {
            if (analysis.isMain(span.sourceId())) {
                sorted.add(span);
            }
        }
        sorted.sort(Comparator.comparingInt(Span::start));
        final List<Location> locations = new ArrayList<>(sorted.size());
        for (final Span span : sorted) {
            locations.add(new Location(analysis.path, Positions.toRange(analysis.main, span)));
        }
        return List.copyOf(locations);
    }

    private void collectSymbolReferences(final Symbol symbol, final Set<Span> into) {
        // Both uses (IdentifierExpression) and bare identifiers, including declaring ones, are
        // matched when the model binds them to the same symbol.
        Trees.walk(analysis.unit, node -> {
            if ((node instanceof IdentifierExpression || node instanceof Identifier)
                    && analysis.model.symbolOf(node).filter(symbol::equals).isPresent()) {
                into.add(node.span());
            }
        });
    }

    private void collectMemberReferences(final TagDeclaration record,
            final TagDeclaration.Member member, final Set<Span> into) {
        // The member's own declaration is added first; if it lives in a header, references later
        // filters it out.
        into.add(member.span());
        Trees.walk(analysis.unit, node -> {
            // The cheap name check comes first. The object's type then decides, so p.x on an
            // unrelated record with a member x is not counted.
            if (node instanceof MemberExpression access
                    && access.member().name().equals(member.name())) {
                final CType object = typeOfSafely(access.object());
                final TagDeclaration reached = object == null ? null
                        : FragmentTypes.recordOf(object, access.operator());
                // Records are compared by identity, not by name, so two distinct struct types
                // never share references.
                if (reached == record) {
                    into.add(access.member().span());
                }
            }
        });
        // Also collects .member names in designated initialisers. The member must be visible in
        // the record reached during the walk.
        walkDesignators(analysis.unit, (designator, tag, found) -> {
            if (found.equals(member)
                    && FragmentTypes.visibleMembers(tag).contains(member)) {
                into.add(designator.member().span());
            }
        });
    }

    /** One visited member designator, with the record and member it names. */
    @FunctionalInterface
    private interface DesignatorVisitor {
        /**
         * Receives the designator, the record it was resolved against and the member found there.
         */
        void visit(MemberDesignator designator, TagDeclaration tag, TagDeclaration.Member member);
    }

    /**
     * Walks every braced initialiser below the root, following the order of
     * initialisation so member designators are visited against the right record.
     */
    private void walkDesignators(final AstNode root, final DesignatorVisitor visitor) {
        // Only declarators with a braced initialiser and compound literals start a walk. Their
        // object type comes from the declared symbol or from the literal's type, and an unknown
        // type skips the walk.
        Trees.walk(root, node -> {
            final BracedInitializer braced;
            final CType type;
            switch (node) {
                case InitDeclarator declarator when declarator.initializer()
                        instanceof BracedInitializer initializer -> {
                    braced = initializer;
                    final Symbol symbol = analysis.model.symbolOf(declarator).orElse(null);
                    type = symbol == null ? null : symbol.type();
                }
                case CompoundLiteral literal -> {
                    braced = literal.initializer();
                    type = typeOfSafely(literal);
                }
                default -> { return; }
            }
            if (type != null) {
                walkDesignators(braced, type, visitor);
            }
        });
    }

    private static void walkDesignators(final BracedInitializer braced, final CType object,
            final DesignatorVisitor visitor) {
        // For a non-record object, such as an array, record is null and the member list empty, so
        // positional entries take the element type.
        final TagDeclaration record = FragmentTypes.recordOf(object, MemberAccessOperator.DOT);
        final List<TagDeclaration.Member> members = record == null ? List.of()
                : FragmentTypes.visibleMembers(record);
        // -1 means the next positional member is unknown, and positional entries after that get no
        // type.
        int position = 0; // the member initialisation is stepping through
        for (final InitializerListEntry entry : braced.entries()) {
            CType current;
            final Designation designation = entry.designation();
            // A designation always starts from the whole object's type and applies each designator
            // in turn; once a step yields null, the rest are skipped.
            if (designation != null) { // a descent, named from the start of the object
                current = object;
                for (final Designator designator : designation.designators()) {
                    if (current == null) {
                        break;
                    }
                    current = designate(current, designator, visitor);
                }
                // Positional entries resume after the first designated member. With members a, b,
                // c, {.b = 1, 2} finds b at index 1, so position becomes 2 and the 2 initialises
                // c. An array designator or unknown name gives -1.
                position = -1;
                if (designation.designators().getFirst() instanceof final MemberDesignator first) {
                    final int index = indexOfMember(members, first.member().name());
                    position = index < 0 ? -1 : index + 1;
                }
            } else if (record != null) {
                // A positional entry takes the type of the member at position, or null past the
                // last member or after an unknown position.
                current = position >= 0 && position < members.size()
                        ? members.get(position).type() : null;
                // A union is initialised by one positional entry, so the position becomes unknown
                // after it; a struct steps to the next member.
                position = record.kind() == TagDeclaration.Kind.UNION ? -1 : position + 1;
            } else {
                // In an array every positional entry has the element type, whatever its index.
                current = elementTypeOf(object);
                // the next element's index is not needed to walk its members
            }
            if (position < 0 && record == null) {
                position = 0;
            }
            // only a braced entry is walked further
            if (entry.initializer() instanceof final BracedInitializer nested && current != null) {
                walkDesignators(nested, current, visitor);
            }
        }
    }

    /** Applies one designator, visiting a member's and returning its subobject. */
    private static @Nullable CType designate(final CType object, final Designator designator,
            final DesignatorVisitor visitor) {
        // A member designator reports to the visitor only when the record and member both resolve,
        // and then yields the member's type so a chain like .a.b continues inside a. An array
        // designator yields the element type without visiting.
        return switch (designator) {
            case final MemberDesignator m -> {
                final TagDeclaration tag = FragmentTypes.recordOf(object, MemberAccessOperator.DOT);
                if (tag == null) {
                    yield null;
                }
                final TagDeclaration.@Nullable Member found = tag.findMember(m.member().name())
                        .orElse(null);
                if (found == null) {
                    yield null;
                }
                visitor.visit(m, tag, found);
                yield found.type();
            }
            case ArrayDesignator a -> elementTypeOf(object);
        };
    }

    /**
     * Linear search by name; anonymous members have null names and never match, and -1 means not
     * found.
     */
    private static int indexOfMember(final List<TagDeclaration.Member> members, final String name) {
        for (int i = 0; i < members.size(); i++) {
            if (name.equals(members.get(i).name())) {
                return i;
            }
        }
        return -1;
    }

    private static @Nullable CType elementTypeOf(final CType type) {
        // Qualifiers are stripped first so a const array still yields its element type; any
        // non-array gives null.
        return type.unqualified() instanceof final ArrayType array ? array.element() : null;
    }

    private void collectTagReferences(final TagDeclaration tag, final Set<Span> into) {
        Trees.walk(analysis.unit, node -> {
            // Only struct, union and enum specifiers carry a tag name; every other node yields
            // null here.
            final Identifier name = switch (node) {
                case final StructOrUnionSpecifier s -> s.tag();
                case final EnumSpecifier e -> e.tag();
                default -> null; };
            // The cast holds because only the two specifier kinds above reach this point with a
            // name, and the tag is matched by identity.
            if (name != null && tagOfSafely((TypeSpecifier) node) == tag) {
                into.add(name.span());
            }
        });
    }

    // ===========================================================================================
    // FOLDING AND THE DOCUMENT-SYMBOL MODEL
    // ===========================================================================================

    /** One folding range per function body. */
    List<Range> foldingRanges() {
        // Only function definitions in the main source fold, each over the span of its body.
        final List<Range> ranges = new ArrayList<>();
        for (final ExternalDeclaration declaration : analysis.unit.declarations()) {
            if (declaration instanceof FunctionDefinition definition
                    && analysis.isMain(declaration.span().sourceId())) {
                ranges.add(range(definition.body().span()));
            }
        }
        return List.copyOf(ranges);
    }

    /** The main file's top-level functions, declarations and tags, a tag nested with its members. */
    List<DocumentSymbol> documentSymbols() {
        final List<DocumentSymbol> symbols = new ArrayList<>();
        for (final ExternalDeclaration declaration : analysis.unit.declarations()) {
            if (!analysis.isMain(declaration.span().sourceId())) {
                continue;
            }
            switch (declaration) {
                case FunctionDefinition definition -> {
                    // A definition is listed only when both its symbol and its declared name are
                    // known.
                    final Symbol symbol = analysis.model.symbolOf(definition).orElse(null);
                    final Identifier name = nameOf(definition.declarator());
                    if (symbol != null && name != null) {
                        symbols.add(new DocumentSymbol(symbol.name(), SymbolKind.FUNCTION,
                                CompletionEngine.declaration(symbol), range(definition.span()),
                                range(name.span()), List.of()));
                    }
                }
                case SimpleDeclaration simple -> {
                    // Tags defined in the specifiers come before the declared names, so struct p
                    // {int x;} a, b; lists p, then a, then b.
                    for (final DeclarationSpecifier specifier : simple.specifiers().specifiers()) {
                        final DocumentSymbol tag = tagSymbol(specifier);
                        if (tag != null) {
                            symbols.add(tag);
                        }
                    }
                    // One declarator takes the whole declaration's range; several each take their
                    // own range so their ranges stay distinct.
                    final boolean single = simple.declarators().size() == 1;
                    for (final InitDeclarator declarator : simple.declarators()) {
                        final Symbol symbol = analysis.model.symbolOf(declarator).orElse(null);
                        final Identifier name = nameOf(declarator.declarator());
                        if (symbol == null || name == null || symbol instanceof LabelSymbol) {
                            continue;
                        }
                        // Functions show their declaration and other symbols the spelling of their
                        // type. Passing true makes every declared function FUNCTION, never
                        // LIBRARY_FUNCTION.
                        symbols.add(new DocumentSymbol(symbol.name(), kindOf(symbol, true),
                                symbol instanceof FunctionSymbol
                                        ? CompletionEngine.declaration(symbol)
                                        : TypePrinter.spell(symbol.type()),
                                range(single ? simple.span() : declarator.span()), range(name.span()),
                                List.of()));
                    }
                }
                default -> { }
            }
        }
        return List.copyOf(symbols);
    }

    private @Nullable DocumentSymbol tagSymbol(final DeclarationSpecifier specifier) {
        final Identifier name;
        final boolean definition;
        switch (specifier) {
            case final StructOrUnionSpecifier s -> { name = s.tag(); definition = s.definition(); }
            case final EnumSpecifier e -> { name = e.tag(); definition = e.definition(); }
            default -> { return null; }
        }
        // Only named definitions are listed: struct s; and anonymous structs both yield nothing.
        if (name == null || !definition) {
            return null;
        }
        final TagDeclaration tag = tagOfSafely((TypeSpecifier) specifier);
        if (tag == null) {
            return null;
        }
        final List<DocumentSymbol> children = new ArrayList<>();
        final SymbolKind kind;
        if (tag.kind() == TagDeclaration.Kind.ENUM) {
            kind = SymbolKind.ENUM;
            // Children are listed only for complete tags, each enumerator with its value in
            // decimal.
            if (tag.isComplete()) {
                for (final TagDeclaration.Enumerator enumerator : tag.enumerators()) {
                    final Range range = range(enumerator.span());
                    children.add(new DocumentSymbol(enumerator.name(), SymbolKind.ENUM_CONSTANT,
                            Long.toString(enumerator.value()), range, range, List.of()));
                }
            }
        } else {
            kind = tag.kind() == TagDeclaration.Kind.STRUCT ? SymbolKind.STRUCT : SymbolKind.UNION;
            if (tag.isComplete()) {
                // Members use their own span as both full range and selection range, and anonymous
                // ones get an empty name.
                for (final TagDeclaration.Member member : FragmentTypes.visibleMembers(tag)) {
                    final Range range = range(member.span());
                    children.add(new DocumentSymbol(member.name() == null ? "" : member.name(),
                            SymbolKind.MEMBER, TypePrinter.spell(member.type()), range, range, List.of()));
                }
            }
        }
        // The tag's full range covers the whole specifier, while the selection range is just its
        // name.
        return new DocumentSymbol(name.name(), kind, "", range(specifier.span()), range(name.span()),
                children);
    }

    // ===========================================================================================
    // RESOLUTION
    // ===========================================================================================

    /** What a name resolves to: a symbol, a struct or union member, a macro, or a tag. */
    private sealed interface Target permits SymbolTarget, MemberTarget, MacroTarget, TagTarget {
    }

    private record SymbolTarget(Symbol symbol) implements Target { }

    /**
     * Carries the record along with the member, for the layout offset in hover and the record
     * match in references.
     */
    private record MemberTarget(TagDeclaration record, TagDeclaration.Member member)
            implements Target { }

    private record MacroTarget(MacroDefinition macro) implements Target { }

    private record TagTarget(TagDeclaration tag) implements Target { }

    /** The identifier token covering the offset, or {@code null}. */
    private @Nullable Token identifierAt(final int offset) {
        // A cursor inside a comment names nothing, even over text that looks like an identifier.
        if (analysis.comments.contains(offset)) {
            return null;
        }
        Token best = null;
        // The scan stops at the first token starting past the offset, so tokens are expected in
        // source order.
        for (final Token token : analysis.rawTokens) {
            final Span span = token.span();
            if (span.start() > offset) {
                break;
            }
            // The end is inclusive, so a cursor just after the last character of a name still
            // finds it; at a boundary the later token wins.
            if (token.kind() == TokenKind.IDENTIFIER && span.start() <= offset
                    && offset <= span.end()) {
                best = token; // the last covering identifier wins
            }
        }
        return best;
    }

    private @Nullable Target resolve(final Token token) {
        // Any name the macro table knows takes precedence over the tree and scope, whatever the
        // position.
        final MacroDefinition macro = analysis.macros.lookup(token.text()).orElse(null);
        if (macro != null) {
            return new MacroTarget(macro);
        }
        // Names on #include, #if and similar lines resolve to nothing unless they are macros.
        if (onDirectiveLine(token)) {
            return null; // a name on a directive line is not resolved
        }
        // The path runs from the root to the innermost node covering the token, and the parent is
        // needed because a bare identifier's meaning depends on it.
        final List<AstNode> path = Trees.pathCovering(analysis.unit, token.span());
        final AstNode innermost = path.getLast();
        final AstNode parent = path.size() >= 2 ? path.get(path.size() - 2) : null;
        // Tree resolution applies only when the innermost node is exactly the token. Otherwise the
        // name lies inside a larger node, and the scope lookup below decides.
        if (innermost.span().equals(token.span())) {
            Target fromTree = resolveNode(innermost, parent);
            // An identifier the tree could not resolve may be the name of a member being declared
            // inside a struct body.
            if (fromTree == null && innermost instanceof Identifier identifier) {
                fromTree = declaredMember(path, identifier.name());
            }
            // a member name that maps to no declared member must not fall through to
            // a scope lookup that could grab an unrelated same-named global
            if (fromTree != null || namesMember(innermost, parent)) {
                return fromTree;
            }
        }
        // anything else is looked up in the scope at the token
        final Scope scope = Trees.scopeAt(analysis, token.span().start());
        return scope.lookup(token.text()).<Target>map(SymbolTarget::new).orElse(null);
    }

    /**
     * Whether the token sits on a preprocessor directive line: steps back to the
     * first token of its line and checks whether that token is a {@code #}.
     */
    private boolean onDirectiveLine(final Token token) {
        final List<Token> tokens = analysis.rawTokens;
        int index;
        // Steps back to the nearest token flagged START_OF_LINE, stopping at index 0. If the token
        // is not found, indexOf gives -1, the loop does not run and the result is false.
        for (index = tokens.indexOf(token); index > 0 && !tokens.get(index).has(Token.START_OF_LINE); index--) { }
        return index >= 0 && tokens.get(index).is(Punctuator.HASH);
    }

    /**
     * The member a name declares, when the innermost struct or union specifier
     * on the path directly encloses a member declaration and its record is
     * complete. Yields {@code null} otherwise, and when the record has no member
     * of that name.
     */
    private @Nullable Target declaredMember(final List<AstNode> path, final String name) {
        // Searches from the innermost node outward; only the nearest struct or union specifier is
        // considered.
        for (int i = path.size() - 1; i >= 0; i--) {
            if (path.get(i) instanceof StructOrUnionSpecifier specifier) {
                // Needs a MemberDeclaration right below the specifier, so the tag name itself,
                // which sits directly under the specifier, is not taken for a member.
                final boolean inMember = i + 1 < path.size()
                        && path.get(i + 1) instanceof MemberDeclaration;
                final TagDeclaration tag = inMember ? tagOfSafely(specifier) : null;
                if (tag == null || !tag.isComplete()) {
                    return null;
                }
                final TagDeclaration.Member member = tag.findMember(name).orElse(null);
                return member == null ? null : new MemberTarget(tag, member);
            }
        }
        return null;
    }

    private @Nullable Target resolveNode(final AstNode node, final @Nullable AstNode parent) {
        if (node instanceof IdentifierExpression use) {
            // A use is resolved entirely by the model's binding.
            return analysis.model.symbolOf(use).<Target>map(SymbolTarget::new).orElse(null);
        }
        // A typedef name is resolved through the scope in force at its position.
        if (node instanceof TypedefName typedef) { // a type name: the scope is its meaning
            final Scope scope = Trees.scopeAt(analysis, node.span().start());
            return scope.lookup(typedef.name()).<Target>map(SymbolTarget::new).orElse(null);
        }
        if (node instanceof Identifier identifier) { // the parent decides what it names
            return switch (parent) {
                // Applies only when the identifier is the member part of the access, not part of
                // the object expression.
                case final MemberExpression access when access.member().equals(identifier) ->
                        memberTarget(access, identifier.name());
                case final StructOrUnionSpecifier specifier -> tagTarget(specifier);
                case final EnumSpecifier specifier -> tagTarget(specifier);
                // A goto's label comes straight from the model's label binding.
                case final GotoStatement statement ->
                        new SymbolTarget(analysis.model.labelOf(statement));
                case final MemberDesignator designator -> designatedMember(designator);
                // Any other identifier takes the model's binding of itself, failing that of its
                // parent node.
                case null, default -> {
                    Symbol symbol = analysis.model.symbolOf(identifier).orElse(null);
                    if (symbol == null && parent != null) {
                        symbol = analysis.model.symbolOf(parent).orElse(null);
                    }
                    yield symbol == null ? null : new SymbolTarget(symbol);
                }
            };
        }
        return null;
    }

    /**
     * Whether the name sits in {@code .member} position — where name resolution
     * is a member-scope affair and must not fall through to the file scope the
     * way a failed name resolution does.
     */
    private static boolean namesMember(final AstNode node, final @Nullable AstNode parent) {
        // True for the member name of p.x or p->x and for the name in a designator like .x =.
        return node instanceof Identifier identifier && (
                parent instanceof final MemberExpression access && access.member().equals(identifier)
                        || parent instanceof MemberDesignator);
    }

    /**
     * The {@code .member} inside a designator, bound during the initialisation
     * walk: the tree carries no types, so the enclosing declaration's object is
     * what supplies the record.
     */
    private @Nullable Target designatedMember(final MemberDesignator designator) {
        // The one-element array lets the lambda store the result. The whole unit is walked on each
        // call, and the last matching visit wins.
        final Target[] found = {null};
        walkDesignators(analysis.unit, (visited, tag, member) -> {
            if (visited.equals(designator)) {
                found[0] = new MemberTarget(tag, member);
            }
        });
        return found[0];
    }

    private @Nullable Target memberTarget(final MemberExpression access, final String name) {
        // The object's type selects the record, and the operator tells recordOf whether it is
        // reached with dot or arrow.
        final CType object = typeOfSafely(access.object());
        final TagDeclaration record = object == null ? null
                : FragmentTypes.recordOf(object, access.operator());
        if (record == null) {
            return null;
        }
        // a name that is not a member of the record yields no target
        final TagDeclaration.Member member = record.findMember(name).orElse(null);
        return member == null ? null : new MemberTarget(record, member);
    }

    private @Nullable Target tagTarget(final TypeSpecifier specifier) {
        final TagDeclaration tag = tagOfSafely(specifier);
        return tag == null ? null : new TagTarget(tag);
    }

    /** The model's {@code typeOf} throws for an unanalysed expression. */
    private @Nullable CType typeOfSafely(final Expression expression) {
        // Only IllegalArgumentException becomes null; other exceptions from the model still
        // propagate.
        try {
            return analysis.model.typeOf(expression);
        } catch (final IllegalArgumentException notAnalysed) {
            return null;
        }
    }

    private @Nullable TagDeclaration tagOfSafely(final TypeSpecifier specifier) {
        // Same mapping as typeOfSafely, for the tag behind a specifier.
        try {
            return analysis.model.tagOf(specifier);
        } catch (final IllegalArgumentException notAnalysed) {
            return null;
        }
    }

    private Range range(final Span span) {
        // Positions are computed against the main source, so spans from other sources must be
        // filtered out before this is used.
        return Positions.toRange(analysis.main, span);
    }

    /** The declared identifier of a declarator. */
    static @Nullable Identifier nameOf(final Declarator declarator) {
        // Each wrapper declarator recurses inward until an IdentifierDeclarator gives the name.
        // For int (*f[3])(void) this goes function, parenthesized, pointer, array, then f.
        return switch (declarator) {
            case final IdentifierDeclarator id -> id.name();
            case final ParenthesizedDeclarator p -> nameOf(p.inner());
            case final PointerDeclarator p -> nameOf(p.inner());
            case final ArrayDeclarator a -> nameOf(a.element());
            case final FunctionDeclarator f -> nameOf(f.inner()); };
    }
}
