// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a command line that does not parse.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

/** A typed line the command tree cannot read, with where reading stopped. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(final String message, final StringReader reader) {
        super(message);
        this.input = reader.getString();
        this.cursor = reader.getCursor();
    }

    /** The message, then the line up to where reading stopped. */
    @Override
    public String getMessage() {
        return super.getMessage() + " at position " + cursor + ": " + input.substring(0, cursor) + "<--[HERE]";
    }
}
