/*
 * Runs CommandService against a local HttpsPeer that answers from scripted responses. It checks
 * which statuses each method treats as success, as nothing to do, or as failure, both for fetching
 * pending commands and for reporting a result.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.HttpsPeer;
import eu.mc.sync.TestPlatform;
import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandServiceTest {

    /**
     * The id "cmd 1" as it appears in the path, with its space percent-encoded.
     */
    private static final String REPORT = "POST /v1/commands/cmd%201";

    private final TestPlatform platform = new TestPlatform();
    private final CommandService service = new CommandService(platform, new Gson(), new HttpConnectionService(platform), new HttpResponseReader());
    private HttpsPeer peer;

    @BeforeEach
    void startPeer() throws Exception {
        peer = new HttpsPeer();
    }

    @AfterEach
    void stopPeer() {
        peer.close();
    }

    @Test
    void fetchReadsTheCommandsAndTakesA404AsNone() {
        // The three answers for this path are used one per fetch, in the order queued.
        peer.answer("GET /v1/commands", 200, "[{\"id\":\"7\",\"command\":\"say hi\"}]");
        peer.answer("GET /v1/commands", 404, "");
        peer.answer("GET /v1/commands", 500, "");

        List<ServerCommandTO> commands = service.fetchPending();
        assertEquals("7", commands.get(0).getId());
        assertEquals("say hi", commands.get(0).getCommand());
        // A 404 gives an empty list without a severe log. The 500 after it also gives an empty
        // list but logs one severe entry.
        assertTrue(service.fetchPending().isEmpty());
        assertTrue(platform.severe.isEmpty());
        assertTrue(service.fetchPending().isEmpty());
        assertEquals(1, platform.severe.size());
    }

    @Test
    void refusedReportIsRetriedOnceAndA404CountsAsHanded() {
        CommandResultTO result = new CommandResultTO(true, "done");
        // A 503 and then a 200: the report is sent twice with the same JSON body and counts as
        // handed.
        peer.answer(REPORT, 503, "");
        peer.answer(REPORT, 200, "");
        assertTrue(service.report("cmd 1", result));
        assertEquals(2, peer.to(REPORT).size());
        assertEquals("{\"success\":true,\"message\":\"done\"}", peer.to(REPORT).get(1).body);

        // A 404 counts as handed after a single request.
        peer.answer("POST /v1/commands/gone", 404, "");
        assertTrue(service.report("gone", result));
        assertEquals(1, peer.to("POST /v1/commands/gone").size());

        // A 500 is also retried once, and then the report fails.
        peer.answer("POST /v1/commands/refused", 500, "");
        assertFalse(service.report("refused", result));
        assertEquals(2, peer.to("POST /v1/commands/refused").size());
    }
}
