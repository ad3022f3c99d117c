/*
 * Checks how FlowCommandListService loads flow commands from a local HttpsPeer. The detail
 * endpoint with arguments is asked first. The plain names endpoint is used only after the detail
 * endpoint answers 404. Any other failure gives null.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.HttpsPeer;
import eu.mc.sync.TestPlatform;
import eu.mc.sync.logic.services.flowcommand.FlowCommandInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlowCommandListServiceTest {

    private static final String DETAIL = "GET /v1/flow-commands/detail";
    private static final String NAMES = "GET /v1/flow-commands";

    private final TestPlatform platform = new TestPlatform();
    private final FlowCommandListService service = new FlowCommandListService(platform, new Gson(), new HttpConnectionService(platform), new HttpResponseReader());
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
    void detailListCarriesTheArguments() {
        // Weather has one required and one optional argument, and ping has none. The expected
        // string shows lowercased names after a slash, required arguments in angle brackets and
        // optional ones in square brackets.
        peer.answer(DETAIL, 200, "[{\"name\":\"Weather\",\"help\":\"The weather\",\"args\":["
                + "{\"name\":\"city\",\"required\":true},{\"name\":\"unit\"}]},{\"name\":\"ping\"}]");

        List<FlowCommandInfo> commands = service.fetchCommands();
        assertEquals("[/weather <city> [unit], /ping]", commands.toString());
        assertEquals(1, commands.get(0).requiredCount());
        assertTrue(peer.to(NAMES).isEmpty());
    }

    @Test
    void olderBotFallsBackToNamesAndIsAskedForDetailsAgainAfterThirtyTurns() {
        // The 404 makes the first fetch fall back to names and skip the detail endpoint for the
        // next thirty fetches. The 32nd fetch asks for details again.
        peer.answer(DETAIL, 404, "");
        peer.answer(NAMES, 200, "[\"ping\"]");

        assertEquals(List.of(FlowCommandInfo.plain("ping")), service.fetchCommands());
        for (int turn = 0; turn < 30; turn++) {
            assertEquals(List.of(FlowCommandInfo.plain("ping")), service.fetchCommands());
        }
        assertEquals(1, peer.to(DETAIL).size());
        service.fetchCommands();
        assertEquals(2, peer.to(DETAIL).size());
    }

    @Test
    void otherFailureKeepsTheLastList() {
        // A 500 gives null, with no fallback to the names endpoint.
        peer.answer(DETAIL, 500, "");
        assertNull(service.fetchCommands());
        assertTrue(peer.to(NAMES).isEmpty());
    }
}
