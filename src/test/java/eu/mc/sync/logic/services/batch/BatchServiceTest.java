/*
 * Checks BatchService's retry, expiry, queue-limit and shutdown rules. A sender lambda records
 * each batch id and batch and answers from scripted outcomes, and a clock offset moves the
 * service's time forward without sleeping. Each test queues interactions and drives the service by
 * tick or shutdown. It then checks the recorded ids and batches and the severe log.
 */
package eu.mc.sync.logic.services.batch;

import eu.mc.sync.TestPlatform;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.rest.service.SendOutcome;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BatchServiceTest {

    private static final long MINUTE = 60000;

    private final TestPlatform platform = new TestPlatform();
    private final List<String> batchIds = new CopyOnWriteArrayList<>();
    private final List<List<InteractionTO>> batches = new CopyOnWriteArrayList<>();
    /** What the API answers, in turn; then DELIVERED. */
    private final ConcurrentLinkedDeque<SendOutcome> outcomes = new ConcurrentLinkedDeque<>();
    /**
     * Added to wall-clock time by the overridden now(); tickAfter raises it.
     */
    private volatile long clockOffset;

    /**
     * Answers DELIVERED once the scripted outcomes run out, so a test scripts only its failures.
     */
    private final BatchService service = new BatchService((interactions, batchId) -> {
        batchIds.add(batchId);
        batches.add(interactions);
        SendOutcome outcome = outcomes.poll();
        return outcome == null ? SendOutcome.DELIVERED : outcome;
    }, platform) {
        @Override
        long now() {
            return System.currentTimeMillis() + clockOffset;
        }
    };

    private void tickAfter(long millis) {
        clockOffset += millis;
        service.tick();
    }

    @Test
    void failedBatchIsRetriedUnderItsIdWithGrowingWaitsAndGivenUpAfterFiveAttempts() {
        outcomes.addAll(Collections.nCopies(5, SendOutcome.RETRY_LATER));
        service.queueInteraction(new InteractionTO("join", "Alex", null));

        service.tick();
        // The waits double from 3000 ms. Each is probed 100 ms early, when no resend may happen,
        // and then exactly on time.
        for (long wait : new long[] {3000, 6000, 12000, 24000}) {
            int attempts = batchIds.size();
            tickAfter(wait - 100);
            assertEquals(attempts, batchIds.size(), "retried before its wait of " + wait + " ms");
            tickAfter(100);
            assertEquals(attempts + 1, batchIds.size());
        }
        assertEquals(1, batchIds.stream().distinct().count());
        assertTrue(platform.severe.get(0).contains("gave up on 1 events after 5 attempts"));

        // After the fifth refusal the batch is dropped, so even a long wait brings no sixth send,
        // and the next event gets a new id.
        tickAfter(48000);
        assertEquals(5, batchIds.size());
        service.queueInteraction(new InteractionTO("quit", "Alex", null));
        service.tick();
        assertNotEquals(batchIds.get(0), batchIds.get(5));
    }

    @Test
    void eventsOlderThanFiveMinutesAreDropped() {
        InteractionTO fresh = new InteractionTO("chat", "Alex", "now");
        service.queueInteraction(new InteractionTO("chat", "Alex", "long ago"));
        // At the tick this event is 1 ms past the age limit, while the event queued after it still
        // goes out.
        clockOffset += 5 * MINUTE + 1;
        service.queueInteraction(fresh);
        service.tick();
        assertEquals(List.of(List.of(fresh)), batches);

        // The refused resend of fresh then ages past the limit and is dropped rather than retried.
        // The two severe entries match the two drops.
        outcomes.add(SendOutcome.RETRY_LATER);
        service.queueInteraction(fresh);
        service.tick();
        tickAfter(5 * MINUTE + 1);
        assertEquals(2, batches.size());
        assertEquals(2, platform.severe.size());
    }

    @Test
    void oldestEventsAreDroppedPastFiveHundred() {
        List<InteractionTO> queued = new ArrayList<>();
        // Queues MAX_QUEUED + 1 events, one over the limit, so the first is pushed out.
        for (int i = 0; i <= BatchService.MAX_QUEUED; i++) {
            queued.add(new InteractionTO("chat", "Alex", "line " + i));
            service.queueInteraction(queued.get(i));
        }
        service.tick();
        assertEquals(List.of(queued.subList(1, queued.size())), batches);
    }

    @Test
    void shutdownSendsThePendingBatchUnderItsIdAndTheRestUnderANewOne() {
        // The refused batch is still pending when the second event is queued.
        outcomes.add(SendOutcome.RETRY_LATER);
        service.queueInteraction(new InteractionTO("join", "Alex", null));
        service.tick();
        service.queueInteraction(new InteractionTO("quit", "Alex", null));
        service.shutdown();

        // Shutdown resends the pending batch under its old id, then sends the new event under a
        // new one.
        assertEquals(3, batchIds.size());
        assertEquals(batchIds.get(0), batchIds.get(1));
        assertNotEquals(batchIds.get(0), batchIds.get(2));
    }
}
