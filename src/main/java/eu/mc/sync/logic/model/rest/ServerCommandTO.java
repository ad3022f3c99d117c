package eu.mc.sync.logic.model.rest;

/**
 * Wire shape of one command in {@code GET /v1/commands}.
 */
public final class ServerCommandTO {

    /**
     * The fields are not final and there is no constructor, because Gson fills them from the JSON.
     */
    private String id;
    private String command;

    public String getId() {
        return id;
    }
    public String getCommand() {
        return command;
    }
}
