// Stand-in for Minecraft's ServerCommandSource: who runs a command, and where its errors go.
package net.minecraft;

import java.util.function.Consumer;

public class class_2168 {

    private final String name;
    private final Consumer<class_2561> errors;

    public class_2168(String name, Consumer<class_2561> errors) {
        this.name = name;
        this.errors = errors;
    }

    /** getName */
    public String method_9214() {
        return name;
    }

    /** sendError */
    public void method_9213(class_2561 message) {
        errors.accept(message);
    }
}
