// Stand-in for Brigadier's com.mojang.brigadier.builder.ArgumentBuilder: builds a node of the command tree.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** A node being built: the nodes that may follow it and the command it runs when the line ends at it. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> arguments = new ArrayList<>();
    private @Nullable Command<S> command;

    protected abstract T getThis();

    /** Builds the node, with its command and children. */
    public abstract CommandNode<S> build();

    /** Adds {@code argument} as a child: what may follow this node. */
    public T then(final ArgumentBuilder<S, ?> argument) {
        arguments.add(argument.build());
        return getThis();
    }

    /** The command run when the line ends at this node. */
    public T executes(final Command<S> command) {
        this.command = command;
        return getThis();
    }

    protected CommandNode<S> build(final CommandNode<S> node) {
        for (final CommandNode<S> argument : arguments) node.addChild(argument);
        return node;
    }

    public @Nullable Command<S> getCommand() {
        return command;
    }
}
