// Stand-in for Brigadier's com.mojang.brigadier.tree.CommandNode: one word or argument of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A node of the command tree: a literal word when {@link #getType} is null, else a named argument of that type;
 * it runs {@link #getCommand} when the line ends here, and its children read what follows.
 */
public final class CommandNode<S> {
    private final String name;
    private final @Nullable ArgumentType<?> type;
    private @Nullable Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(final String name, final @Nullable ArgumentType<?> type, final @Nullable Command<S> command) {
        this.name = name;
        this.type = type;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public @Nullable ArgumentType<?> getType() {
        return type;
    }

    public @Nullable Command<S> getCommand() {
        return command;
    }

    public @Nullable CommandNode<S> getChild(final String name) {
        return children.get(name);
    }

    public Collection<CommandNode<S>> getChildren() {
        return Collections.unmodifiableCollection(children.values());
    }

    /** Adds {@code node}, merging it into a child of the same name: its command, if any, and its children. */
    public void addChild(final CommandNode<S> node) {
        final CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        for (final CommandNode<S> child : node.children.values()) existing.addChild(child);
    }
}
