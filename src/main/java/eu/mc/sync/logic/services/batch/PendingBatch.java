/*
 * Holds one outgoing batch together with its attempt count and earliest retry time. BatchService
 * calls recordAttempt before each send and retryAfter after a retry-later outcome. On each tick it
 * checks isTooOld and isDue.
 */
package eu.mc.sync.logic.services.batch;

import eu.mc.sync.logic.model.rest.InteractionTO;

import java.util.Collections;
import java.util.List;

/**
 * A batch that is going out, along with its retry state.
 *
 * The batch_id always stays the same across attempts.
 */
final class PendingBatch {

    private final List<InteractionTO> interactions;
    private final String batchId;
    private final long oldestQueuedAt;

    private int attempts;
    /**
     * Starts at 0, so a freshly built batch is due at once.
     */
    private long retryNotBefore;

    PendingBatch(List<InteractionTO> interactions, String batchId, long oldestQueuedAt) {
        // Exposed only as a read-only view, so callers of interactions() cannot change the batch.
        this.interactions = Collections.unmodifiableList(interactions);
        this.batchId = batchId;
        this.oldestQueuedAt = oldestQueuedAt;
    }

    List<InteractionTO> interactions() {
        return interactions;
    }
    String batchId() {
        return batchId;
    }
    int attempts() {
        return attempts;
    }
    int size() {
        return interactions.size();
    }

    void recordAttempt() {
        attempts++;
    }

    void retryAfter(long delayMillis, long nowMillis) {
        // Example: now 10000 and delay 6000 give no retry before 16000.
        retryNotBefore = nowMillis + delayMillis;
    }

    boolean isDue(long nowMillis) {
        return nowMillis >= retryNotBefore;
    }

    boolean isTooOld(long nowMillis, long maxAgeMillis) {
        // Strict comparison: a batch exactly maxAgeMillis old still counts as sendable.
        return nowMillis - oldestQueuedAt > maxAgeMillis;
    }
}
