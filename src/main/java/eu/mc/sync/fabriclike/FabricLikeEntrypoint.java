package eu.mc.sync.fabriclike;

import eu.mc.sync.logic.McSyncCommon;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

/**
 * The start: the loader calls this once; the core lives from server start to server stop.
 */
public class FabricLikeEntrypoint implements ModInitializer {

    /**
     * Volatile so that a thread other than the one that runs start and stop sees the core as it is
     * set at start and cleared at stop.
     */
    private static volatile McSyncCommon common;

    /**
     * The running core, or null while no server runs.
     */
    public static McSyncCommon common() {
        return common;
    }

    @Override
    public void onInitialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            common = new McSyncCommon(new FabricLikePlatformAdapter(server));
            FabricLikeEventListener.register(common);
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // The field is cleared before shutdown starts, so a flow command run during shutdown
            // finds null and queues nothing more.
            McSyncCommon running = common;
            common = null;
            if (running != null) {
                running.shutdown();
            }
        });
    }
}
