package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;

import java.util.List;

/**
 * Where the commands given in Discord come from, and where their results go.
 */
public interface CommandTransport {

    /**
     * The poller iterates the result without a null check, so this must not return null.
     */
    List<ServerCommandTO> fetchPending();

    /**
     * @return whether the result reached the bot
     */
    boolean report(String commandId, CommandResultTO result);
}
