// Stand-in for Minecraft's MutableComponent: a component whose style and siblings can change.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {
    private final Contents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(Contents contents) {
        this.contents = contents;
    }

    /** What a component shows before its siblings. */
    public sealed interface Contents {
        String text();

        /** Plain text. */
        record Literal(String value) implements Contents {
            @Override
            public String text() {
                return value;
            }
        }

        /** A language key with %s arguments, looked up in the current language. */
        record Translatable(String key, Object[] args) implements Contents {
            /**
             * This stub also replaces %d, whereas Minecraft accepts only %s and %% and shows the
             * raw format for any other conversion.
             */
            private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");

            @Override
            public String text() {
                String format = Language.m_128107_().getOrDefault(key);
                Matcher matcher = ARG.matcher(format);
                StringBuilder out = new StringBuilder();
                int next = 0;
                while (matcher.find()) {
                    String replacement;
                    if (matcher.group(2).equals("%")) {
                        replacement = "%";
                    } else {
                        int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                        // As the game does when formatting fails: an argument named but not given leaves the pattern as it is.
                        if (index >= args.length) return format;
                        Object arg = args[index];
                        replacement = arg instanceof Component component ? component.getString() : String.valueOf(arg);
                    }
                    matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
                }
                matcher.appendTail(out);
                return out.toString();
            }

            @Override
            public boolean equals(Object other) {
                return other instanceof Translatable t && t.key.equals(key) && Arrays.equals(t.args, args);
            }

            @Override
            public int hashCode() {
                return key.hashCode() * 31 + Arrays.hashCode(args);
            }
        }

        /** A key binding, shown by its name. */
        record Keybind(String name) implements Contents {
            @Override
            public String text() {
                // The name of the key bound to the mapping, once the client has made it.
                net.minecraft.client.KeyMapping mapping = net.minecraft.client.KeyMapping.byName(name);
                return mapping != null ? mapping.m_90863_().getString() : Language.m_128107_().getOrDefault(name);
            }
        }
    }

    /** This component's contents. */
    public Contents contents() {
        return contents;
    }

    @Override
    public String contentsText() {
        return contents.text();
    }

    @Override
    public List<Component> m_7360_() {
        return siblings;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(contents);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public FormattedCharSequence m_7532_() {
        return FormattedCharSequence.of(this);
    }

    public MutableComponent m_6270_(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        return m_6270_(change.apply(style));
    }

    public MutableComponent m_130940_(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            style = style.m_131157_(format);
        }
        return this;
    }

    public MutableComponent m_130948_(Style other) {
        return m_6270_(other.m_131146_(style));
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent c && c.contents.equals(contents) && c.style.equals(style) && c.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contents, style, siblings);
    }

    /**
     * This gives the plain text, whereas Minecraft's toString gives a debug form that lists the
     * contents, style and siblings.
     */
    @Override
    public String toString() {
        return getString();
    }
}
