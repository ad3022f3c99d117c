// Stand-in for Brigadier's LiteralArgumentBuilder: a command name, what it runs bare, and its one argument.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

public class LiteralArgumentBuilder<S> {

    private final String literal;
    private Command<S> command;
    private RequiredArgumentBuilder<S, ?> argument;

    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /**
     * Keeps only the last argument given, unlike Brigadier, where each then adds another child
     * node.
     */
    public LiteralArgumentBuilder<S> then(RequiredArgumentBuilder<S, ?> argument) {
        this.argument = argument;
        return this;
    }

    public String getLiteral() {
        return literal;
    }

    public Command<S> getCommand() {
        return command;
    }

    public RequiredArgumentBuilder<S, ?> getArgument() {
        return argument;
    }
}
