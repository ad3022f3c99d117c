/*
 * Holds the joining player's name, which McSyncCommon.onJoin queues as a join interaction.
 */
package eu.mc.sync.logic.model.player;

public final class PlayerJoinEvent {

    private final String playerName;

    public PlayerJoinEvent(String playerName) {
        this.playerName = playerName;
    }

    public String getPlayerName() {
        return playerName;
    }
}
