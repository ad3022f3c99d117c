package eu.mc.sync.platform;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.services.flowcommand.FlowCommandInfo;

import java.util.List;

/**
 * What the common core needs from the server it runs on.
 */
public interface PlatformAdapter {

    void logInfo(String message);

    /**
     * Logged only in dev mode.
     */
    void logDebug(String message);

    void logSevere(String message);

    String getApiToken();

    boolean getDevMode();

    /**
     * Runs a command on the server's console and tells how it ended.
     */
    CommandResultTO runCommand(String command);

    /**
     * Makes the bot's flow commands runnable in game.
     */
    void registerFlowCommands(List<FlowCommandInfo> commands);
}
