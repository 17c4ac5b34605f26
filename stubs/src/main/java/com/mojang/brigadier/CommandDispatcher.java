// Stand-in for Brigadier (com.mojang.brigadier), not Brigadier itself: command tree, parsing (best branch) and execution.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /** One parse attempt: arguments so far, the command reached, where reading stopped, errors met. */
    private record Parse<S>(Map<String, Object> args, Command<S> command, boolean any, StringReader reader,
                            List<CommandSyntaxException> errors) {
    }

    /**
     * Brigadier's register returns the built literal node; this stub returns nothing.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> p = parse(roots, new StringReader(input), new HashMap<>(), null, false);
        if (p.reader.canRead()) {
            if (p.errors.size() == 1) {
                throw p.errors.get(0);
            }
            throw new CommandSyntaxException(p.any ? "command.unknown.argument" : "command.unknown.command", p.reader);
        }
        if (p.command == null) {
            throw new CommandSyntaxException("command.unknown.command", p.reader);
        }
        return p.command.run(new CommandContext<>(source, p.args));
    }

    @SuppressWarnings("unchecked")
    private Parse<S> parse(List<ArgumentBuilder<S, ?>> children, StringReader reader, Map<String, Object> args,
                           Command<S> command, boolean any) {
        List<CommandSyntaxException> errors = new ArrayList<>();
        Parse<S> best = null;
        // Brigadier skips a child whose requires check fails for the source; this stub has no such
        // check, so every node is tried.
        for (ArgumentBuilder<S, ?> child : relevant(children, reader)) {
            StringReader r = new StringReader(reader);
            Map<String, Object> a = new HashMap<>(args);
            try {
                if (child instanceof LiteralArgumentBuilder<?> l) {
                    r.setCursor(r.getCursor() + l.getLiteral().length());
                } else {
                    RequiredArgumentBuilder<S, ?> arg = (RequiredArgumentBuilder<S, ?>) child;
                    a.put(arg.getName(), arg.getType().parse(r));
                }
                if (r.canRead() && r.peek() != ' ') {
                    throw new CommandSyntaxException("command.expected.separator", r);
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Parse<S> p;
            if (r.canRead(2)) {
                r.skip();
                p = parse(child.getArguments(), r, a, child.getCommand(), true);
            } else {
                p = new Parse<>(a, child.getCommand(), true, r, List.of());
            }
            // prefer a parse that read everything, then one without errors
            if (best == null || rank(p) < rank(best)) {
                best = p;
            }
        }
        return best != null ? best : new Parse<>(args, command, any, reader, errors);
    }

    private static int rank(Parse<?> p) {
        return (p.reader.canRead() ? 2 : 0) + (p.errors.isEmpty() ? 0 : 1);
    }

    /** The literal naming the next word if there is one, else the argument nodes. */
    private List<ArgumentBuilder<S, ?>> relevant(List<ArgumentBuilder<S, ?>> children, StringReader reader) {
        String rest = reader.getRemaining();
        int end = rest.indexOf(' ');
        String word = end < 0 ? rest : rest.substring(0, end);
        List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
        for (ArgumentBuilder<S, ?> c : children) {
            if (c instanceof LiteralArgumentBuilder<?> l) {
                if (l.getLiteral().equals(word)) {
                    return List.of(c);
                }
            } else {
                arguments.add(c);
            }
        }
        return arguments;
    }
}
