package eu.mc.sync.logic.model.rest;

/**
 * Wire shape of {@code POST /v1/commands/{id}}: how a command ended.
 */
public final class CommandResultTO {

    /**
     * Gson writes the fields by name in this order: success, then message.
     */
    private final boolean success;
    private final String message;

    public CommandResultTO(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
