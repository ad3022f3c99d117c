/*
 * Immutable record of a player finishing an advancement; McSyncCommon.onAdvancement relays the id
 * as the advancement interaction's message.
 */
package eu.mc.sync.logic.model.player;

public final class PlayerAdvancementDoneEvent {

    private final String playerName;
    private final String advancementId;

    public PlayerAdvancementDoneEvent(String playerName, String advancementId) {
        this.playerName = playerName;
        this.advancementId = advancementId;
    }

    public String getPlayerName() {
        return playerName;
    }
    public String getAdvancementId() {
        return advancementId;
    }
}
