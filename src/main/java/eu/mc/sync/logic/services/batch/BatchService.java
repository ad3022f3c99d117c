package eu.mc.sync.logic.services.batch;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.service.SendOutcome;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends events to Discord in batches.
 *
 * Rules:
 * - Every 3 seconds a batch of events is handed over
 * - A batch that could not be delivered is kept and tried again later
 * - Waiting times increase with every failure (bounded exponential backoff)
 * - A batch that has been waiting too long is dropped, with a severe log entry
 */
public class BatchService {

    /**
     * Also the base of the backoff below, so the first retry wait and the flush interval stay
     * aligned.
     */
    static final int FLUSH_INTERVAL_SECONDS = 3;

    // Safety net for an API that never comes back: beyond this many queued
    // events the oldest ones are dropped.
    static final int MAX_QUEUED = 500;

    // Chat that is older than this would arrive in Discord under a
    // conversation it does not belong to. After this time it is dropped,
    // not sent late.
    static final long MAX_AGE_MILLIS = TimeUnit.MINUTES.toMillis(5);

    // On rate limiting or timeouts: at some point giving up is better
    // than hammering the API forever.
    static final int MAX_ATTEMPTS = 5;

    // On shutdown the final batch must be out, but the server must not
    // be able to hang forever on a broken network.
    static final int SHUTDOWN_FLUSH_SECONDS = 5;

    private final DiscordApi api;
    private final PlatformAdapter platform;
    private final ConcurrentLinkedQueue<Queued> messageQueue = new ConcurrentLinkedQueue<>();
    /**
     * ConcurrentLinkedQueue.size() walks the whole queue, so a separate counter is kept. It is
     * decremented for every poll, including dropped events.
     */
    private final AtomicInteger queueSize = new AtomicInteger();
    private final ScheduledExecutorService batchScheduler;
    /**
     * Retry delays are derived from the flush interval (3000 ms) and an upper bound of 2 minutes
     * (120000 ms).
     */
    private final BackoffPolicy backoff = new BackoffPolicy(TimeUnit.SECONDS.toMillis(FLUSH_INTERVAL_SECONDS), TimeUnit.MINUTES.toMillis(2));

    // At most one batch is ever in flight.
    private volatile PendingBatch pending;
    /**
     * Each warning is logged once for the lifetime of the service and never re-armed.
     */
    private volatile boolean warnedAboutOverflow;
    private volatile boolean warnedAboutAge;

    public BatchService(DiscordApi api, PlatformAdapter platform) {
        this.api = api;
        this.platform = platform;
        // A single thread means ticks and the shutdown flush never overlap. A slow API call only
        // delays later ticks.
        this.batchScheduler = Executors.newScheduledThreadPool(1, new BatchThreadFactory());
        startBatchScheduler();
    }

    /**
     * Adds a new interaction to the send queue.
     */
    public void queueInteraction(InteractionTO interaction) {
        // The age limit counts from this timestamp, not from when the event is drained.
        messageQueue.offer(new Queued(interaction, now()));
        queueSize.incrementAndGet();
        // Runs on the caller's thread. Overflow is trimmed right away, even while a batch is
        // pending and the queue is not being drained.
        trimQueue();
    }

    private void startBatchScheduler() {
        batchScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * One tick of the scheduler. It NEVER throws -- an exception here
     * would silently stop ALL further batches (scheduleAtFixedRate
     * cancels the task after the first throw).
     */
    void tick() {
        try {
            // While a batch is pending the queue is not drained, so new events pile up there until
            // the batch is settled.
            if (pending != null) {
                long now = now();
                // Age counts from the batch's oldest event, so retries never extend its lifetime
                // past 5 minutes.
                if (pending.isTooOld(now, MAX_AGE_MILLIS)) {
                    platform.logSevere("MC-Sync: " + pending.size()
                            + " events are not going out any more -- they are older than "
                            + MAX_AGE_MILLIS / 60000 + " minutes.");
                    settle();
                    return;
                }
                // A retry happens on the first tick at or after its deadline, so real waits round
                // up to whole 3-second ticks.
                if (pending.isDue(now)) {
                    send(pending);
                }
                return;
            }
            sendNextBatch();
        } catch (RuntimeException e) {
            platform.logSevere("Unexpected error while sending to Discord: " + e.getMessage());
        }
    }

    /**
     * Drains the queue and sends its events as a new batch.
     */
    private void sendNextBatch() {
        Drained batch = drainQueue();
        if (batch.interactions.isEmpty()) {
            return;
        }
        // A fresh id for every new batch. Retries of this batch reuse it.
        send(new PendingBatch(batch.interactions, UUID.randomUUID().toString(), batch.oldestQueuedAt));
    }

    private void send(PendingBatch batch) {
        // Counted before the call, so with MAX_ATTEMPTS 5 a batch gets at most five calls.
        batch.recordAttempt();

        SendOutcome outcome = api.sendInteractionBatch(batch.interactions(), batch.batchId());

        // Any outcome other than RETRY_LATER clears the pending batch and resets the backoff.
        if (outcome != SendOutcome.RETRY_LATER) {
            // Sent or definitively lost -- both mean: move on
            settle();
            return;
        }

        if (batch.attempts() >= MAX_ATTEMPTS) {
            platform.logSevere("MC-Sync: gave up on " + batch.size() + " events after "
                    + batch.attempts() + " attempts.");
            settle();
            return;
        }

        // Keep the batch, try again after a bounded exponential wait time
        batch.retryAfter(backoff.nextDelayMillis(), now());
        pending = batch;
    }

    private void settle() {
        pending = null;
        backoff.reset();
    }

    /**
     * Takes all events that are still viable out of the queue. Events that
     * have been waiting longer than MAX_AGE_MILLIS are dropped here.
     */
    private Drained drainQueue() {
        long now = now();
        List<InteractionTO> batch = new ArrayList<InteractionTO>();
        // Only used when at least one event is kept. The queue is FIFO, so the first kept entry is
        // taken as the oldest.
        long oldestQueuedAt = now;
        int stale = 0;

        Queued queued;
        while ((queued = messageQueue.poll()) != null) {
            queueSize.decrementAndGet();
            // Strictly greater: an event exactly 300000 ms old is still sent.
            if (now - queued.queuedAt > MAX_AGE_MILLIS) {
                stale++;
                continue;
            }
            if (batch.isEmpty()) {
                oldestQueuedAt = queued.queuedAt;
            }
            batch.add(queued.interaction);
        }

        if (stale > 0 && !warnedAboutAge) {
            warnedAboutAge = true;
            platform.logSevere("MC-Sync: events that have been waiting longer than "
                    + MAX_AGE_MILLIS / 60000 + " minutes are being dropped. "
                    + "Chat from that long ago would arrive in Discord under a "
                    + "conversation it does not belong to.");
        }

        return new Drained(batch, oldestQueuedAt);
    }

    private void trimQueue() {
        int dropped = 0;
        // Drops from the head, i.e. the oldest events. The loop also stops if the queue empties
        // before the counter drops.
        while (queueSize.get() > MAX_QUEUED && messageQueue.poll() != null) {
            queueSize.decrementAndGet();
            dropped++;
        }
        if (dropped > 0 && !warnedAboutOverflow) {
            warnedAboutOverflow = true;
            platform.logSevere("MC-Sync: the connection to the API has been down for a while. "
                    + "Older events are being dropped so that memory does not fill up.");
        }
    }

    /**
     * Final flush on shutdown/reload. A pending batch goes out once more
     * under its own batch id, the rest of the queue under a new one.
     */
    public void shutdown() {
        if (batchScheduler == null) {
            return;
        }
        // Queuing the final flush as the last task guarantees no regular
        // batch is still running in parallel with it.
        batchScheduler.execute(new Runnable() {
            @Override
            public void run() {
                flushBeforeShutdown();
            }
        });
        batchScheduler.shutdown();
        try {
            // The 5 seconds cover both flush calls together. The thread is a daemon, so a stuck
            // call does not block JVM exit.
            if (!batchScheduler.awaitTermination(SHUTDOWN_FLUSH_SECONDS, TimeUnit.SECONDS)) {
                platform.logSevere("MC-Sync: the last batch did not get out -- the API is not answering.");
                batchScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            batchScheduler.shutdownNow();
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private void flushBeforeShutdown() {
        // Each flush call is made once. Its outcome is ignored and there is no retry.
        PendingBatch open = pending;
        if (open != null) {
            pending = null;
            // A pending batch that is too old is dropped here without a log entry.
            if (!open.isTooOld(now(), MAX_AGE_MILLIS)) {
                api.sendInteractionBatch(open.interactions(), open.batchId());
            }
        }
        // Applies the same age filter, and may log the age warning.
        List<InteractionTO> remaining = drainQueue().interactions;
        if (!remaining.isEmpty()) {
            api.sendInteractionBatch(remaining, UUID.randomUUID().toString());
        }
    }

    /**
     * All time reads go through here. It is package-private and non-final, so a subclass in this
     * package can substitute the clock.
     */
    long now() {
        return System.currentTimeMillis();
    }

    // -- Helper types -------------------------------------------------------

    private static final class Queued {
        private final InteractionTO interaction;
        private final long queuedAt;

        private Queued(InteractionTO interaction, long queuedAt) {
            this.interaction = interaction;
            this.queuedAt = queuedAt;
        }
    }

    private static final class Drained {
        private final List<InteractionTO> interactions;
        private final long oldestQueuedAt;

        private Drained(List<InteractionTO> interactions, long oldestQueuedAt) {
            this.interactions = interactions;
            this.oldestQueuedAt = oldestQueuedAt;
        }
    }

    private static final class BatchThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "mc-sync-batch");
            // Daemon, so this thread alone never keeps the JVM running.
            thread.setDaemon(true);
            return thread;
        }
    }
}
