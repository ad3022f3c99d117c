// Stand-in for Brigadier's RequiredArgumentBuilder: a named argument and what runs with it.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

public class RequiredArgumentBuilder<S, T> {

    private final String name;
    private Command<S> command;

    /**
     * Takes no argument type, unlike Brigadier's.
     */
    public RequiredArgumentBuilder(String name) {
        this.name = name;
    }

    public RequiredArgumentBuilder<S, T> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public String getName() {
        return name;
    }

    public Command<S> getCommand() {
        return command;
    }
}
