/*
 * Renders a SemanticModel as deterministic text in three sections: tag layouts, the symbol table,
 * and an indented tree of the syntax nodes. Each print call builds a new instance, so the shared
 * StringBuilder starts empty for every dump. The excerpt function turns a span into source text,
 * or into an empty string when none is available; an empty result suppresses quoting wherever
 * excerpts are used. The tree is walked with an explicit stack of Pending entries. For each node,
 * describe returns either one line or null, and a null result adds no line and no extra
 * indentation for that node's children.
 */
package telretra.lang.sema;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.Enumerator;
import telretra.lang.ast.Expression;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.ParameterDeclaration;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.TypeSpecifier;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.TagDeclaration;

/**
 * Deterministic textual rendering of a SemanticModel. Sections in order: tags, symbols, tree.
 */
public final class SemanticDump {

    private static final String INDENT = "  ";
    /**
     * Longer excerpts are cut to 45 characters plus "...", so the collapsed text is exactly 48
     * characters before escaping.
     */
    private static final int EXCERPT_LIMIT = 48;

    private final SemanticModel model;
    private final Function<Span, String> excerpt;
    /**
     * Output accumulates across the section writers, so render runs once per instance, and each
     * print call creates its own instance.
     */
    private final StringBuilder out = new StringBuilder();

    private SemanticDump(SemanticModel model, Function<Span, String> excerpt) {
        this.model = model;
        this.excerpt = excerpt;
    }

    /** Dumps the model without source access (no expression excerpts). */
    public static String print(SemanticModel model) {
        // Every span maps to an empty string here. Expression lines therefore carry no quoted
        // text, and non-constant initializer values fall back to the expression's class name.
        return new SemanticDump(model, span -> "").render();
    }

    /** Dumps the model with the given source file supplying expression excerpts. */
    public static String print(SemanticModel model, SourceFile source) {
        // A span that is none, belongs to another source id, or ends past the file length yields
        // an empty excerpt instead of being passed to textOf.
        return new SemanticDump(model,
                span -> span.isNone() || span.sourceId() != source.id() || span.end() > source.length()
                        ? "" : source.textOf(span)).render();
    }

    /**
     * Each section begins with a header line, and the tree always starts at depth 0.
     */
    private String render() {
        out.append("== tags\n");
        for (var tag : model.tags()) {
            tag(tag);
        }
        out.append("== symbols\n");
        for (var symbol : model.symbols()) {
            symbol(symbol);
        }
        out.append("== tree\n");
        node(model.translationUnit(), 0);
        return out.toString();
    }

    private void tag(TagDeclaration tag) {
        // The tag's own string form comes first, followed by its numeric id in parentheses.
        out.append(tag).append(" (#").append(tag.id()).append(')');
        // An incomplete tag gets only the marker. No enumerators or layout are read for it.
        if (!tag.isComplete()) {
            out.append(" incomplete\n");
            return;
        }
        if (tag.kind() == TagDeclaration.Kind.ENUM) {
            out.append(" underlying=").append(tag.underlyingType().spelling()).append('\n');
            for (var enumerator : tag.enumerators()) {
                out.append(INDENT).append(enumerator.name()).append(" = ").append(enumerator.value()).append('\n');
            }
            return;
        }
        // Only complete struct or union tags reach this point, so layoutOf is asked only for
        // those. Each member line shows its byte offset after the at-sign.
        var layout = model.layout().layoutOf(tag);
        out.append(" size=").append(layout.size()).append(" align=").append(layout.alignment()).append('\n');
        for (var member : layout.members()) {
            // Members without a name, such as anonymous members, print as "<anonymous>".
            out.append(INDENT).append(member.member().name() == null ? "<anonymous>" : member.member().name())
                    .append(": ").append(member.member().type().spelling())
                    .append(" @").append(member.byteOffset());
            // For bit-fields the bit offset and width follow. For example, "bits 3+5" is a field
            // starting at bit 3 that is 5 bits wide.
            if (member.member().isBitField()) {
                out.append(" bits ").append(member.bitOffset()).append('+')
                        .append(member.member().bitWidth());
            }
            out.append('\n');
        }
    }

    private void symbol(Symbol symbol) {
        // Every symbol line starts with its declaration index, which tree lines use to refer back
        // to it.
        out.append('#').append(symbol.declarationIndex()).append(' ');
        // This pattern switch has no default, so it compiles only if the five cases cover every
        // possible Symbol subtype.
        switch (symbol) {
            case VariableSymbol variable -> {
                out.append(variable.isParameter() ? "parameter " : "variable ")
                        .append(name(variable)).append(": ").append(variable.type().spelling())
                        .append(" [").append(variable.storageDuration().name().toLowerCase(Locale.ROOT))
                        .append(", ").append(variable.linkage().name().toLowerCase(Locale.ROOT));
                if (variable.isDefinition()) {
                    out.append(", definition");
                }
                if (variable.isConstexpr()) {
                    out.append(", constexpr");
                }
                // "unused" is reported only for named non-parameter variables. Symbols with an
                // empty name, shown as compound literals, are never flagged.
                if (!variable.isUsed() && !variable.isParameter() && !variable.name().isEmpty()) {
                    out.append(", unused");
                }
                if (variable.isAddressTaken()) {
                    out.append(", address taken");
                }
                out.append(']');
                // A known constant value is appended after the closing bracket, not inside the
                // flag list.
                variable.constantValue().ifPresent(value -> out.append(" = ").append(value.spelling()));
            }
            case FunctionSymbol function -> {
                out.append("function ").append(function.name()).append(": ")
                        .append(function.type().spelling()).append(" [")
                        .append(function.linkage().name().toLowerCase(Locale.ROOT));
                if (function.isDefined()) {
                    out.append(", defined");
                }
                if (function.isInline()) {
                    out.append(", inline");
                }
                if (function.isNoreturn()) {
                    out.append(", noreturn");
                }
                out.append(']');
            }
            case TypedefSymbol typedef -> out.append("typedef ").append(typedef.name())
                    .append(" = ").append(typedef.type().spelling());
            case EnumConstantSymbol constant -> out.append("enumerator ").append(constant.name())
                    .append(" = ").append(constant.value()).append(" : ")
                    .append(constant.type().spelling());
            case LabelSymbol label -> out.append("label ").append(label.name())
                    .append(label.isDefined() ? "" : " (undefined)");
        }
        // The symbol's span ends every line, whatever the kind of symbol.
        out.append(" @").append(symbol.span()).append('\n');
    }

    /**
     * An empty symbol name is shown as "<compound literal>". Function, typedef, enumerator and
     * label lines use the raw name instead.
     */
    private static String name(Symbol symbol) {
        return symbol.name().isEmpty() ? "<compound literal>" : symbol.name();
    }

    /**
     * The walk is preorder and uses an explicit stack, so deep trees do not grow the call stack. A
     * node whose describe result is null passes its own depth to its children. For example, a
     * skipped node at depth 2 has its children printed at depth 2, not 3.
     */
    private void node(AstNode root, int rootDepth) {
        var stack = new ArrayDeque<Pending>();
        stack.push(new Pending(root, rootDepth));
        while (!stack.isEmpty()) {
            var pending = stack.pop();
            var line = describe(pending.node());
            int childDepth = pending.depth();
            if (line != null) {
                out.append(INDENT.repeat(pending.depth())).append(line).append('\n');
                childDepth++;
            }
            var children = pending.node().children();
            // Children are pushed last to first so that they pop, and print, in their original
            // order.
            for (int i = children.size() - 1; i >= 0; i--) {
                stack.push(new Pending(children.get(i), childDepth));
            }
        }
    }

    /**
     * Returns null for nodes that should not get a line of their own. That covers every node type
     * not matched here, and symbol lookups that find nothing.
     */
    private @Nullable String describe(AstNode node) {
        return switch (node) {
            case Expression expression -> expression(expression);
            case InitDeclarator declarator -> initDeclarator(declarator);
            case IdentifierDeclarator declarator -> model.symbolOf(declarator)
                    .map(symbol -> "declares #" + symbol.declarationIndex() + " " + name(symbol))
                    .orElse(null);
            case ParameterDeclaration parameter -> model.symbolOf(parameter)
                    .map(symbol -> "parameter #" + symbol.declarationIndex() + " " + name(symbol)
                            + ": " + symbol.type().spelling())
                    .orElse(null);
            // Unlike declarators, a function definition always prints a line, marked "(not
            // analysed)" when it has no symbol.
            case FunctionDefinition definition -> model.symbolOf(definition)
                    .map(symbol -> "FunctionDefinition #" + symbol.declarationIndex()
                            + " " + symbol.name())
                    .orElse("FunctionDefinition (not analysed)");
            case Enumerator enumerator -> model.symbolOf(enumerator)
                    .map(symbol -> "Enumerator #" + symbol.declarationIndex() + " " + symbol.name())
                    .orElse(null);
            case StructOrUnionSpecifier specifier -> tagLine(specifier);
            case EnumSpecifier specifier -> tagLine(specifier);
            case TypeName typeName -> "TypeName " + typeSpelling(typeName);
            case SwitchStatement statement -> switchLine(statement);
            case GotoStatement statement -> {
                // The result of labelOf is used directly, with no empty case, for both goto
                // statements and labels.
                var label = model.labelOf(statement);
                yield "GotoStatement -> #" + label.declarationIndex() + " " + label.name();
            }
            case IdentifierLabel label -> {
                var symbol = model.labelOf(label);
                yield "IdentifierLabel #" + symbol.declarationIndex() + " " + symbol.name();
            }
            default -> null;
        };
    }

    private String tagLine(TypeSpecifier specifier) {
        // tagOf signals an unanalysed specifier with IllegalArgumentException. Catching it prints
        // a marker instead of aborting the whole dump.
        try {
            var tag = model.tagOf(specifier);
            return specifier.getClass().getSimpleName() + " -> " + tag + " (#" + tag.id() + ")";
        } catch (IllegalArgumentException e) {
            return specifier.getClass().getSimpleName() + " (not analysed)";
        }
    }

    private String typeSpelling(TypeName typeName) {
        try {
            // typeOf is guarded the same way for type names, which may lack an analysed type.
            return model.typeOf(typeName).spelling();
        } catch (IllegalArgumentException e) {
            return "(not analysed)";
        }
    }

    private String switchLine(SwitchStatement statement) {
        // Case values are listed in table order and followed by " default" when one exists. For
        // example: "SwitchStatement on int cases=[1, 2, 5] default".
        SwitchTable table = model.switchTableOf(statement);
        var line = new StringBuilder("SwitchStatement on ").append(table.controllingType().spelling());
        line.append(" cases=[");
        for (int i = 0; i < table.cases().size(); i++) {
            // Only the first value has no comma before it, so an empty case list prints
            // "cases=[]".
            line.append(i == 0 ? "" : ", ").append(table.cases().get(i).value());
        }
        line.append(']');
        if (table.hasDefault()) {
            line.append(" default");
        }
        return line.toString();
    }

    private String expression(Expression expression) {
        // The fields appear in a fixed order: class name, quoted excerpt, span, type, value
        // category, then optional bit-field, conversion, constant, symbol, string and initializer
        // details.
        var line = new StringBuilder(expression.getClass().getSimpleName());
        var text = excerpt.apply(expression.span());
        if (!text.isEmpty()) {
            line.append(' ').append(quote(text));
        }
        line.append(" @").append(expression.span());
        line.append(" : ").append(model.typeOf(expression).spelling());
        line.append(' ').append(model.valueCategory(expression).name().toLowerCase(Locale.ROOT));
        if (model.isBitField(expression)) {
            line.append(" bit-field");
        }
        CType converted = model.convertedType(expression);
        // The converted type is printed only when it differs from the expression's own type, for
        // example "int -> long".
        if (!converted.equals(model.typeOf(expression))) {
            line.append(" -> ").append(converted.spelling());
        }
        model.constantValue(expression).ifPresent(value -> line.append(" = ").append(value.spelling()));
        if (expression instanceof IdentifierExpression identifier) {
            // An identifier that resolves to a symbol gets its declaration index, matching the
            // "#n" at the start of that symbol's line.
            model.symbolOf(identifier).ifPresent(s -> line.append(" #").append(s.declarationIndex()));
        }
        if (expression instanceof StringLiteral literal) {
            line.append(" string#").append(model.stringConstantIndexOf(literal));
        }
        if (expression instanceof CompoundLiteral literal) {
            model.initializationOf(literal).ifPresent(init -> line.append(' ').append(initialization(init)));
        }
        return line.toString();
    }

    private String initDeclarator(InitDeclarator declarator) {
        // A declarator without a symbol prints a marker but still gets a line, so its children are
        // indented under it.
        var symbol = model.symbolOf(declarator);
        if (symbol.isEmpty()) {
            return "InitDeclarator (not analysed)";
        }
        var line = new StringBuilder("InitDeclarator #").append(symbol.get().declarationIndex())
                .append(' ').append(name(symbol.get())).append(": ")
                .append(symbol.get().type().spelling());
        model.initializationOf(declarator).ifPresent(init -> line.append(' ').append(initialization(init)));
        return line.toString();
    }

    private String initialization(Initialization initialization) {
        // The format is "init{size=N", then " zero" when zero-filled, then one "; @offset" write
        // per entry. An example is "init{size=8 zero; @0 int = 1; @4.0+3 unsigned int = <\"x\">}".
        var text = new StringBuilder("init{size=").append(initialization.size());
        if (initialization.zeroFilled()) {
            text.append(" zero");
        }
        for (InitialWrite write : initialization.writes()) {
            text.append("; @").append(write.offset());
            if (write.isBitField()) {
                text.append('.').append(write.bitOffset()).append('+').append(write.bitWidth());
            }
            text.append(' ').append(write.type().spelling()).append(" = ");
            // This switch has no default either, so ExpressionValue and StringValue must cover
            // every InitialValue variant.
            switch (write.value()) {
                case InitialValue.ExpressionValue e -> {
                    var constant = e.constant();
                    // A write without a folded constant shows its expression in angle brackets,
                    // using the excerpt when there is one and the class name when there is not.
                    text.append(constant != null
                            ? constant.spelling()
                            : "<" + quoteOrKind(e.expression()) + ">");
                }
                // Shows how many units were copied out of the literal's length. For example,
                // "string(3 of 6)" means 3 units were copied from a literal of length 6.
                case InitialValue.StringValue s -> text.append("string(")
                        .append(s.copiedUnits()).append(" of ").append(s.literal().length()).append(')');
            }
        }
        return text.append('}').toString();
    }

    private String quoteOrKind(Expression expression) {
        // The class-name fallback keeps a non-constant value identifiable even when no source is
        // attached.
        var text = excerpt.apply(expression.span());
        return text.isEmpty() ? expression.getClass().getSimpleName() : quote(text);
    }

    private static String quote(String text) {
        // single line, bounded, and stable
        String collapsed = text.replace("\r", "").replace('\n', ' ').replace('\t', ' ');
        if (collapsed.length() > EXCERPT_LIMIT) {
            // A 60-character excerpt becomes its first 45 characters plus "...".
            collapsed = collapsed.substring(0, EXCERPT_LIMIT - 3) + "...";
        }
        // Escaping happens after truncation, so backslashes or quotes can push the quoted text
        // past the limit.
        return "\"" + collapsed.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
