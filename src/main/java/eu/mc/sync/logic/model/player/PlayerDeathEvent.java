/*
 * Immutable record of a player's death; McSyncCommon.onDeath relays the death message as the
 * message of a death interaction.
 */
package eu.mc.sync.logic.model.player;

public final class PlayerDeathEvent {

    private final String playerName;
    private final String deathMessage;

    public PlayerDeathEvent(String playerName, String deathMessage) {
        this.playerName = playerName;
        this.deathMessage = deathMessage;
    }

    public String getPlayerName() {
        return playerName;
    }
    public String getDeathMessage() {
        return deathMessage;
    }
}
