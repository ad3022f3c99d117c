package eu.mc.sync.rest.service;

/**
 * How an attempt to send a batch ended.
 */
public enum SendOutcome {
    /** The bot took the batch. */
    DELIVERED,
    /** Worth another attempt under the same batch id. */
    RETRY_LATER,
    /** Will never go through; the batch is dropped. */
    DISCARD
}
