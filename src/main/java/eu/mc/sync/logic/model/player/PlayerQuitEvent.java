/*
 * Holds the leaving player's name, which McSyncCommon.onQuit queues as a quit interaction.
 */
package eu.mc.sync.logic.model.player;

public final class PlayerQuitEvent {

    private final String playerName;

    public PlayerQuitEvent(String playerName) {
        this.playerName = playerName;
    }

    public String getPlayerName() {
        return playerName;
    }
}
