package eu.mc.sync.logic.model.rest;

/**
 * Wire shape of one interaction in {@code POST /v1/messages}.
 */
public final class InteractionTO {

    /** join, quit, chat, death, advancement or flow_command */
    private final String type;
    private final String player;
    /**
     * This is null for join and quit, and Gson then leaves the field out of the JSON.
     */
    private final String message;

    public InteractionTO(String type, String player, String message) {
        this.type = type;
        this.player = player;
        this.message = message;
    }
}
