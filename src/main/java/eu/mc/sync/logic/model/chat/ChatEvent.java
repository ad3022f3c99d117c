/*
 * Immutable holder of a chat line and its sender's name, which McSyncCommon.onChat turns into a
 * chat interaction.
 */
package eu.mc.sync.logic.model.chat;

public final class ChatEvent {

    private final String playerName;
    private final String message;

    public ChatEvent(String playerName, String message) {
        this.playerName = playerName;
        this.message = message;
    }

    public String getPlayerName() {
        return playerName;
    }
    public String getMessage() {
        return message;
    }
}
