/*
 * Sends a batch of interactions under a batch id and reports whether it was delivered, should be
 * retried under that id, or is dropped.
 */
package eu.mc.sync.rest;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.rest.service.SendOutcome;

import java.util.List;

/**
 * Where batches of interactions go.
 */
public interface DiscordApi {

    SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId);
}
