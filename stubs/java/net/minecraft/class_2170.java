// Stand-in for Minecraft's CommandManager: the server's Brigadier dispatcher and its node builders.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public class class_2170 {

    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    /** getDispatcher */
    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    /** literal */
    public static LiteralArgumentBuilder<class_2168> method_9247(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    /** argument */
    public static RequiredArgumentBuilder<class_2168, String> method_9244(String name, StringArgumentType type) {
        // Ignores the type given, which Minecraft passes on to RequiredArgumentBuilder.argument.
        return new RequiredArgumentBuilder<>(name);
    }
}
