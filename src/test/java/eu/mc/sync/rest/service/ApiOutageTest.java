/*
 * Checks how ApiOutage logs. The first failure of a kind is logged as severe, a repeat of the same
 * kind only at debug level, and a new kind as severe again. The recovery is logged once at info
 * level, with its duration. A recovered() call while nothing has failed logs nothing.
 */
package eu.mc.sync.rest.service;

import eu.mc.sync.TestPlatform;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiOutageTest {

    @Test
    void firstFailureIsLoudTheSameOneQuietAndTheEndSaidOnce() {
        TestPlatform platform = new TestPlatform();
        ApiOutage outage = new ApiOutage(platform, "sending interactions to Discord");

        outage.recovered();
        outage.failed("HTTP 503", "the API answered HTTP 503");
        outage.failed("HTTP 503", "the API answered HTTP 503");
        assertEquals(1, platform.severe.size());
        assertEquals(1, platform.debug.size());

        outage.failed("HTTP 429", "the API is rate limiting this server");
        assertEquals(2, platform.severe.size());

        outage.recovered();
        outage.recovered();
        assertEquals(1, platform.info.size());
        assertTrue(platform.info.get(0).contains("works again after 0 seconds (1 failed attempt)"), platform.info.get(0));
        assertEquals(1, platform.debug.size());
    }
}
