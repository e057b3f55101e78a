// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: the command tree, and running a typed line on it.
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the registered commands as a tree and runs typed lines against it. A line is words separated by single
 * spaces, without the chat's leading slash: each word matches a literal child by name, or else is read by the first
 * argument child whose type accepts it.
 */
public final class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    /** Adds a command tree under the root, merging it with one of the same name. */
    public CommandNode<S> register(final LiteralArgumentBuilder<S> command) {
        final CommandNode<S> node = command.build();
        root.addChild(node);
        return Objects.requireNonNull(root.getChild(node.getName()));
    }

    /**
     * Parses {@code input} against the tree and runs the command of the node it ends at, as {@code source}.
     *
     * @return the command's result
     * @throws CommandSyntaxException when the line does not match the tree or ends at a node with no command
     */
    public int execute(final String input, final S source) throws CommandSyntaxException {
        final StringReader reader = new StringReader(input);
        final Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                reader.skip();
            }
            node = next(node, reader, arguments);
        }
        final Command<S> command = node.getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command", reader);
        return command.run(new CommandContext<>(source, arguments));
    }

    /** The child of {@code node} that reads the input at the cursor, its argument value kept in {@code arguments}. */
    private CommandNode<S> next(final CommandNode<S> node, final StringReader reader, final Map<String, Object> arguments)
            throws CommandSyntaxException {
        final int start = reader.getCursor();
        final CommandNode<S> literal = node.getChild(reader.readUnquotedString());
        if (literal != null && literal.getType() == null) return literal;
        CommandSyntaxException failure = null;
        for (final CommandNode<S> child : node.getChildren()) {
            final ArgumentType<?> type = child.getType();
            if (type == null) continue;
            reader.setCursor(start);
            try {
                final Object value = type.parse(reader);
                if (reader.canRead() && reader.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                arguments.put(child.getName(), value);
                return child;
            } catch (final CommandSyntaxException e) {
                if (failure == null) failure = e;
            }
        }
        if (failure != null) throw failure;
        reader.setCursor(start);
        throw new CommandSyntaxException("Unknown or incomplete command", reader);
    }
}
