// Stand-in for Minecraft's PlayerAdvancementTracker, the target of PlayerAdvancementsMixin.
// Mixin cannot run outside Fabric: the stand-in server's AdvancementTracker does its part.
package net.minecraft;

public class class_2985 {
}
