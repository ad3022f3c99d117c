package eu.mc.sync.logic.services.general;

/**
 * Bounded exponential backoff: the wait doubles with every failure, up to a maximum.
 */
public class BackoffPolicy {

    private final long initialMillis;
    private final long maxMillis;
    private long nextMillis;

    public BackoffPolicy(long initialMillis, long maxMillis) {
        this.initialMillis = initialMillis;
        this.maxMillis = maxMillis;
        this.nextMillis = initialMillis;
    }

    /**
     * The wait before the next attempt; every call doubles the one after it.
     */
    public synchronized long nextDelayMillis() {
        long delay = nextMillis;
        // For example, with 1000 and 8000 the waits are 1000, 2000, 4000, 8000, 8000. Synchronized
        // so that all threads share one sequence.
        nextMillis = Math.min(nextMillis * 2, maxMillis);
        return delay;
    }

    /**
     * After a success the waits start over.
     */
    public synchronized void reset() {
        nextMillis = initialMillis;
    }
}
