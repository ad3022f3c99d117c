/*
 * Sends interaction batches through InteractionBatchService to a local HttpsPeer. It checks the
 * batch id and bearer token on each request, when the body is gzip-compressed, and how HTTP
 * statuses and connection failures map to a SendOutcome. It also checks that a placeholder token
 * stops all sending. TestPlatform supplies the token and collects the log lines.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.HttpsPeer;
import eu.mc.sync.TestPlatform;
import eu.mc.sync.logic.model.rest.InteractionTO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InteractionBatchServiceTest {

    private static final String MESSAGES = "POST /v1/messages";
    private static final List<InteractionTO> SMALL = List.of(new InteractionTO("join", "Alex", null));
    /**
     * Forty copies of one chat line, enough to pass the size from which the service compresses.
     */
    private static final List<InteractionTO> LARGE = Collections.nCopies(40, new InteractionTO("chat", "Alex", "a line of chat to make the batch bigger"));

    private final TestPlatform platform = new TestPlatform();
    private final InteractionBatchService service = new InteractionBatchService(platform, new Gson(),
            new HttpConnectionService(platform), new HttpResponseReader());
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
    void deliveredBatchCarriesItsIdAndToken() {
        assertEquals(SendOutcome.DELIVERED, service.sendInteractionBatch(SMALL, "batch-1"));

        HttpsPeer.Request request = peer.to(MESSAGES).get(0);
        assertEquals("batch-1", request.batchId);
        assertEquals("Bearer test-token", request.token);
        assertEquals(List.of("join Alex"), peer.interactions());
    }

    @Test
    void gzipOnlyOnceAnnouncedAndFromOneKibibyteAndNeverAfterA415() {
        service.sendInteractionBatch(LARGE, "not announced");
        // Gzip support is learned from the answer to this request, so the batch sent with it still
        // goes plain and only the batch after that is compressed.
        peer.announceGzip = true;
        service.sendInteractionBatch(LARGE, "announced now");
        // A small batch stays plain even once gzip support is known.
        service.sendInteractionBatch(SMALL, "small");
        service.sendInteractionBatch(LARGE, "compressed");
        // The 415 to a compressed batch gives RETRY_LATER and turns gzip off for good, so the
        // resend of that batch goes plain.
        peer.answer(MESSAGES, 415, "");
        peer.answer(MESSAGES, 200, "{}");
        assertEquals(SendOutcome.RETRY_LATER, service.sendInteractionBatch(LARGE, "refused"));
        service.sendInteractionBatch(LARGE, "refused");

        boolean[] gzip = new boolean[6];
        for (int i = 0; i < gzip.length; i++) {
            gzip[i] = peer.requests.get(i).gzip;
        }
        assertEquals("[false, false, false, true, true, false]", Arrays.toString(gzip));
        assertEquals(peer.interactions().subList(0, 40), peer.interactions().subList(120, 160));
    }

    @Test
    void rateLimitsAndServerErrorsRetryOtherRefusalsDiscard() {
        int[] statuses = {429, 503, 403, 422, 400};
        SendOutcome[] expected = {SendOutcome.RETRY_LATER, SendOutcome.RETRY_LATER, SendOutcome.DISCARD, SendOutcome.DISCARD, SendOutcome.DISCARD};
        for (int status : statuses) {
            peer.answer(MESSAGES, status, "");
        }
        for (int i = 0; i < statuses.length; i++) {
            assertEquals(expected[i], service.sendInteractionBatch(SMALL, "status " + statuses[i]), "HTTP " + statuses[i]);
        }
        // With the peer closed the connection fails. That gives RETRY_LATER and a severe log
        // naming the API host.
        peer.close();
        assertEquals(SendOutcome.RETRY_LATER, service.sendInteractionBatch(SMALL, "no peer"));
        assertTrue(platform.severe.get(platform.severe.size() - 1).contains("no connection to api.relay-bot.example"));
    }

    @Test
    void placeholderTokenIsReportedOnceAndNothingIsSent() {
        // The placeholder token is refused before any request is made, and only the first refusal
        // is logged.
        platform.apiToken = "YOUR_API_TOKEN";
        assertEquals(SendOutcome.DISCARD, service.sendInteractionBatch(SMALL, "1"));
        assertEquals(SendOutcome.DISCARD, service.sendInteractionBatch(SMALL, "2"));

        assertTrue(peer.requests.isEmpty());
        assertEquals(1, platform.severe.size());
        assertTrue(platform.severe.get(0).contains("no API token is configured"));
    }
}
