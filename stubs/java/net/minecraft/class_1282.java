// Stand-in for Minecraft's DamageSource: what killed an entity, as its death message.
package net.minecraft;

public class class_1282 {

    private final String deathMessage;

    public class_1282(String deathMessage) {
        this.deathMessage = deathMessage;
    }

    /** getDeathMessage */
    public class_2561 method_5506(class_1309 killed) {
        // Ignores killed, while Minecraft's message names it.
        return class_2561.method_30163(deathMessage);
    }
}
