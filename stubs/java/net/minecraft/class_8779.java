// Stand-in for Minecraft's AdvancementEntry.
package net.minecraft;

public class class_8779 {

    private final class_2960 id;

    public class_8779(class_2960 id) {
        this.id = id;
    }

    /** id */
    public class_2960 comp_1919() {
        return id;
    }
}
