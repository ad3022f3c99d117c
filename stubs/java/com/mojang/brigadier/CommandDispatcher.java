// Stand-in for Brigadier's CommandDispatcher: literal commands with at most one greedy string argument,
// which is all that MC-Sync and the stand-in server register.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandDispatcher<S> {

    private final Map<String, LiteralArgumentBuilder<S>> literals = new ConcurrentHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        literals.put(command.getLiteral(), command);
    }

    /** Parses the line (without a slash) and runs the command it names. */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Brigadier parses through a node tree; this splits once at whitespace, the rest being one
        // argument.
        String[] parts = input.trim().split("\\s+", 2);
        LiteralArgumentBuilder<S> literal = literals.get(parts[0]);
        if (literal == null) {
            throw new CommandSyntaxException("Unknown command: " + parts[0]);
        }
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = literal.getCommand();
        if (parts.length > 1) {
            RequiredArgumentBuilder<S, ?> argument = literal.getArgument();
            if (argument == null) {
                throw new CommandSyntaxException("Incorrect argument for command: " + parts[1]);
            }
            arguments.put(argument.getName(), parts[1]);
            command = argument.getCommand();
        }
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.run(new CommandContext<>(source, arguments));
    }
}
