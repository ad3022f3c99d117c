package eu.mc.sync.logic.services.flowcommand;

import java.util.List;

/**
 * Where the bot's flow commands come from.
 */
public interface FlowCommandTransport {

    /**
     * @return the flow commands, or {@code null} if they could not be read
     */
    List<FlowCommandInfo> fetchCommands();
}
