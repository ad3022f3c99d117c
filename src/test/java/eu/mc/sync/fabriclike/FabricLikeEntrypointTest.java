/*
 * Runs player events through a StandInServer and checks, once it has stopped, that the bot got all
 * of them in order with the configured token and that the entrypoint dropped its core.
 */
package eu.mc.sync.fabriclike;

import eu.mc.sync.HttpsPeer;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class FabricLikeEntrypointTest {

    @Test
    void playerEventsReachTheBotByServerStop() throws Exception {
        try (HttpsPeer peer = new HttpsPeer()) {
            StandInServer server = HttpsPeer.startServer(new PrintStream(new ByteArrayOutputStream(), true));
            server.handle("join Alex");
            server.handle("chat Alex hello");
            server.handle("death Alex Alex fell from a high place");
            server.handle("quit Alex");
            // No await follows: stopping the server shuts the core down, which sends what is still
            // queued before the assertions run.
            server.stop();

            assertEquals(List.of("join Alex", "chat Alex hello", "death Alex Alex fell from a high place", "quit Alex"), peer.interactions());
            assertEquals("Bearer test-token", peer.to("POST /v1/messages").get(0).token);
            assertNull(FabricLikeEntrypoint.common());
        }
    }
}
