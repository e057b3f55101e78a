// Stand-in for Brigadier's com.mojang.brigadier.Command: what a command does when it runs.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The body of a command: runs with the parsed line and returns its result (1 for success by convention). */
@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
