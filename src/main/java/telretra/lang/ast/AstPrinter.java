/*
 * Renders a syntax tree as indented text by reflecting over each node's record components. print
 * starts at depth zero with no label, and printNode writes one line per node: scalar components
 * are appended inline, while node-valued components and node lists are queued and printed
 * afterwards one level deeper. appendList and formatScalar choose between inline and nested
 * output, quote escapes text, and read fetches each component value. The includeSpans flag, fixed
 * by the two factories, is the printer's only state and only adds the node's span at the end of
 * each line.
 */
package telretra.lang.ast;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.lex.Token;
import telretra.lang.source.Span;

/**
 * Prints a syntax tree as an indented outline, one line per node.
 *
 * <p>Every node is rendered by its reflected simple class name followed by its scalar record
 * components; child nodes are printed on the following lines, labelled with their component name.
 * Source spans are printed only on an explicitly span-aware printer.</p>
 */
public final class AstPrinter {
    private static final String INDENT = "  ";

    /**
     * Fixed at construction; when true, each output line ends with " @" followed by the node's
     * span.
     */
    private final boolean includeSpans;

    private AstPrinter(boolean includeSpans) {
        this.includeSpans = includeSpans;
    }

    public static AstPrinter withoutSpans() {
        return new AstPrinter(false);
    }

    public static AstPrinter withSpans() {
        return new AstPrinter(true);
    }

    public boolean includesSpans() {
        return includeSpans;
    }

    public String print(AstNode node) {
        StringBuilder out = new StringBuilder();
        printNode(out, node, "", 0);
        return out.toString();
    }

    private void printNode(
            StringBuilder out,
            AstNode node,
            String label,
            int depth
    ) {
        out.append(INDENT.repeat(depth));

        if (!label.isEmpty()) {
            out.append(label).append(": ");
        }

        out.append(node.getClass().getSimpleName());

        // Children are queued rather than printed at once, so every scalar component lands on this
        // node's line before its first child line.
        List<LabelledNode> children = new ArrayList<>();

        // Components are visited in record declaration order, which fixes the order of both the
        // inline fields and the children.
        for (RecordComponent component : node.getClass().getRecordComponents()) {
            String name = component.getName();
            Object value = read(component, node);

            switch (value) {
                case null -> {
                }
                // Spans are printed separately, and only when requested.
                case Span ignored -> {
                }
                case AstNode child -> children.add(new LabelledNode(name, child));
                case List<?> list -> appendList(out, children, name, list);
                // A false flag is left out, so only true flags appear, as name=true.
                case Boolean flag -> {
                    if (flag) {
                        out.append(' ').append(name).append("=true");
                    }
                }
                default -> out.append(' ').append(name).append('=').append(formatScalar(value));
            }
        }

        if (includeSpans) {
            out.append(" @").append(node.span());
        }

        out.append('\n');

        // Each child gets depth + 1 and its component name, or name[i] for a list element, as its
        // label; the output is depth first.
        for (LabelledNode child : children) {
            printNode(out, child.node(), child.label(), depth + 1);
        }
    }

    private static void appendList(
            StringBuilder out,
            List<LabelledNode> children,
            String name,
            List<?> list
    ) {
        // An empty list prints nothing, not even name=[], so it looks the same as a null
        // component.
        if (list.isEmpty()) {
            return;
        }

        // The first element decides the kind of the whole list: a call with two arguments yields
        // children labelled arguments[0] and arguments[1]. A list whose first element is a node
        // must hold only nodes, or the cast throws ClassCastException.
        if (RuntimeCompat.getFirst(list) instanceof AstNode) {
            for (int i = 0; i < list.size(); i++) {
                children.add(new LabelledNode(name + '[' + i + ']', (AstNode) list.get(i)));
            }

            return;
        }

        // Scalar lists print inline; for example, two tokens a and b print as name=["a", "b"].
        out.append(' ').append(name).append("=[");

        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                out.append(", ");
            }

            out.append(formatScalar(list.get(i)));
        }

        out.append(']');
    }

    private static String formatScalar(Object value) {
        // A null element in a scalar list throws NullPointerException here.
        Objects.requireNonNull(value);

        return switch (value) {
            case String text -> quote(text);
            case Token token -> quote(token.text());
            // name() ignores any toString override, so the declared constant name is printed.
            case Enum<?> constant -> constant.name();
            default -> String.valueOf(value);
        };
    }

    /**
     * Wraps text in double quotes and escapes backslash, quote, tab, newline and carriage return
     * with a backslash.
     */
    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder(text.length() + 2).append('"');

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            switch (c) {
                case '\\' -> quoted.append("\\\\");
                case '"' -> quoted.append("\\\"");
                case '\t' -> quoted.append("\\t");
                case '\n' -> quoted.append("\\n");
                case '\r' -> quoted.append("\\r");
                default -> {
                    // A valid high-low pair is copied together, and ++i skips the low half, so
                    // characters outside the basic plane pass through unescaped.
                    boolean pairedSurrogate = Character.isHighSurrogate(c)
                            && i + 1 < text.length()
                            && Character.isLowSurrogate(text.charAt(i + 1));

                    if (pairedSurrogate) {
                        quoted.append(c).append(text.charAt(++i));
                    } else if (c < 0x20 || c == 0x7f || Character.isSurrogate(c)) {
                        // Other control characters, DEL and lone surrogates become backslash-u
                        // escapes padded to four hex digits; 0x1b gives hex 1b, which is padded to
                        // 001b.
                        String hex = Integer.toHexString(c);
                        quoted.append("\\u")
                                .append("0".repeat(4 - hex.length()))
                                .append(hex);
                    } else {
                        quoted.append(c);
                    }
                }
            }
        }

        return quoted.append('"').toString();
    }

    private static @Nullable Object read(RecordComponent component, AstNode node) {
        try {
            // Invokes the record accessor reflectively and rethrows any reflective failure as
            // IllegalStateException naming the component and the node.
            return component.getAccessor().invoke(node);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + component + " of " + node, e);
        }
    }

    /**
     * Pairs a queued child with the label printed before its class name.
     */
    private record LabelledNode(String label, AstNode node) {
    }
}
