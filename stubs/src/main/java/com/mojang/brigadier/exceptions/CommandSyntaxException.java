// Stand-in for Brigadier (com.mojang.brigadier), not Brigadier itself: a parse error (message key, input, cursor).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String key;
    private final Object[] args;
    private final String input;
    private final int cursor;

    /** key: Minecraft's translation key for the message (e.g. command.unknown.command). */
    public CommandSyntaxException(String key, StringReader at, Object... args) {
        super(key, null, false, false);
        this.key = key;
        this.args = args;
        this.input = at.getString();
        this.cursor = at.getCursor();
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        return key + " at position " + cursor + ": " + input;
    }
}
