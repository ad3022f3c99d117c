/*
 * Shows that once the API refuses the token with 401, later requests stop reaching it. Both batch
 * sends give DISCARD, fetching commands gives an empty list, a report gives false and the flow
 * command list gives null. The peer receives a single request.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.HttpsPeer;
import eu.mc.sync.TestPlatform;
import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.InteractionTO;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthenticationFailureTest {

    @Test
    void refusedTokenStopsEveryLaterRequest() throws Exception {
        TestPlatform platform = new TestPlatform();
        Gson gson = new Gson();
        HttpConnectionService connections = new HttpConnectionService(platform);
        HttpResponseReader reader = new HttpResponseReader();
        InteractionBatchService messages = new InteractionBatchService(platform, gson, connections, reader);
        List<InteractionTO> batch = List.of(new InteractionTO("join", "Alex", null));
        try (HttpsPeer peer = new HttpsPeer()) {
            peer.answer("POST /v1/messages", 401, "");

            // Only this first send reaches the peer. The later CommandService and
            // FlowCommandListService are new objects, so the refusal is held by something they
            // share with this service.
            assertEquals(SendOutcome.DISCARD, messages.sendInteractionBatch(batch, "1"));
            assertEquals(SendOutcome.DISCARD, messages.sendInteractionBatch(batch, "2"));
            assertTrue(new CommandService(platform, gson, connections, reader).fetchPending().isEmpty());
            assertFalse(new CommandService(platform, gson, connections, reader).report("1", new CommandResultTO(true, "done")));
            assertNull(new FlowCommandListService(platform, gson, connections, reader).fetchCommands());

            assertEquals(1, peer.requests.size());
        }
    }
}
