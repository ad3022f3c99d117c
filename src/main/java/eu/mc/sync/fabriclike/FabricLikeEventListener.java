/*
 * Connects four server callbacks to the shared core passed to register: player join, disconnect,
 * chat messages and living-entity deaths. Each callback reduces the server objects to plain
 * strings, wraps them in an event and hands that to common's onJoin, onQuit, onChat or onDeath.
 * Every call to register adds another full set of listeners, so calling it twice would report each
 * event twice.
 */
package eu.mc.sync.fabriclike;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;

public final class FabricLikeEventListener {

    /**
     * No instances; the class only offers the static register method.
     */
    private FabricLikeEventListener() {
    }

    public static void register(final McSyncCommon common) {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> common.onJoin(new PlayerJoinEvent(handler.method_32311().method_5477().getString())));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> common.onQuit(new PlayerQuitEvent(handler.method_32311().method_5477().getString())));
        ServerMessageEvents.CHAT_MESSAGE.register((message, sender, type) -> common.onChat(new ChatEvent(sender.method_5477().getString(), message.method_46291().getString())));
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // AFTER_DEATH fires for every living entity, so only class_3222 deaths are reported
            // and all others are ignored.
            if (entity instanceof class_3222) {
                class_3222 player = (class_3222) entity;
                // The death text comes from the damage source, resolved against this player, and
                // is sent along with the player's name.
                common.onDeath(new PlayerDeathEvent(player.method_5477().getString(), source.method_5506(player).getString()));
            }
        });
    }
}
