// Stand-in for Brigadier's com.mojang.brigadier.arguments.StringArgumentType: text arguments.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

/** A text argument; {@link #greedyString} takes the rest of the line, spaces and all. */
public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType();
    }

    public static String getString(final CommandContext<?> context, final String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(final StringReader reader) {
        final String text = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        return text;
    }
}
