// Stand-in for Minecraft's LivingEntity: an entity with a name.
package net.minecraft;

public class class_1309 {

    private final String name;

    public class_1309(String name) {
        this.name = name;
    }

    /** getName */
    public class_2561 method_5477() {
        return class_2561.method_30163(name);
    }
}
