// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext: a parsed command line and who typed it.
package com.mojang.brigadier.context;

import java.util.Map;

/** The source that runs a command and the arguments read from its line, by name. */
public final class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(final S source, final Map<String, Object> arguments) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() {
        return source;
    }

    /** The argument {@code name} as parsed; an unknown name or another type is a programming error. */
    public <V> V getArgument(final String name, final Class<V> type) {
        final Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (!type.isInstance(value))
            throw new IllegalArgumentException("Argument '" + name + "' is a " + value.getClass().getSimpleName() + ", not a " + type.getSimpleName());
        return type.cast(value);
    }
}
