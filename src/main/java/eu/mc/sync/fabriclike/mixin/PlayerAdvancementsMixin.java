/*
 * Hooks the return of award in class_2985 and reports an advancement to the core only when four
 * conditions hold. award must have returned true, the shared core must exist, and both the player
 * field and the advancement must be set. The progress from method_12882 must also report
 * method_740 as true. The event carries the shadowed player's name and the advancement's comp_1919
 * as text.
 */
package eu.mc.sync.fabriclike.mixin;

import eu.mc.sync.fabriclike.FabricLikeEntrypoint;
import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;

import net.minecraft.class_167;
import net.minecraft.class_2985;
import net.minecraft.class_3222;
import net.minecraft.class_8779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Klinkt sich beim Freischalten eines Advancements ein und meldet
 * abgeschlossene Advancements mit ihrer Kennung an den gemeinsamen Kern.
 */
@Mixin(class_2985.class)
public abstract class PlayerAdvancementsMixin {

    /**
     * Mixin binds this to the target class's own field at runtime, so it reads the owning player
     * directly.
     */
    @Shadow
    private class_3222 field_13391;

    @Shadow
    public abstract class_167 method_12882(class_8779 advancement);

    @Inject(method = "award", at = @At("RETURN"))
    private void mcsync$onAward(class_8779 advancement, String criterion, CallbackInfoReturnable<Boolean> info) {
        // A false return means the award changed nothing, so nothing is reported.
        if (!info.getReturnValueZ()) {
            return;
        }

        // A null core is tolerated here, so any award that happens while none is available is
        // skipped instead of failing.
        McSyncCommon common = FabricLikeEntrypoint.common();
        if (common == null || field_13391 == null || advancement == null) {
            return;
        }

        // Nur der Abschluss zaehlt, nicht jedes Teilziel eines Baums.
        if (!method_12882(advancement).method_740()) {
            return;
        }

        common.onAdvancement(new PlayerAdvancementDoneEvent(
                field_13391.method_5477().getString(), advancement.comp_1919().toString()));
    }
}
