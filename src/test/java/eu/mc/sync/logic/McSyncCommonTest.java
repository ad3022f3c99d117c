/*
 * Shares one StandInServer between two tests, with the bot's answers queued before start because
 * the poller calls at once. One test follows Discord commands to console output and reported
 * results. The other waits for flow commands to be registered and checks what players' runs relay.
 */
package eu.mc.sync.logic;

import eu.mc.sync.HttpsPeer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The poller of the core, on the stand-in server: commands from Discord and flow commands.
 */
class McSyncCommonTest {

    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static HttpsPeer peer;
    private static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        peer = new HttpsPeer();
        // This list is served once; the "[]" queued next repeats for every later poll, so each
        // command runs only once.
        peer.answer("GET /v1/commands", 200, "[{\"id\":\"1\",\"command\":\"say hello from Discord\"},{\"id\":\"2\",\"command\":\"nosuchcommand\"}]");
        peer.answer("GET /v1/commands", 200, "[]");
        peer.answer("GET /v1/flow-commands/detail", 200, "[{\"name\":\"weather\",\"args\":[{\"name\":\"city\",\"required\":true},{\"name\":\"unit\"}]},{\"name\":\"ping\"}]");
        server = HttpsPeer.startServer(new PrintStream(OUT, true));
    }

    @AfterAll
    static void stop() {
        server.stop();
        peer.close();
    }

    @Test
    void commandsFromDiscordRunOnTheConsoleAndTheirResultsAreReported() throws Exception {
        // Waiting for command 2 suffices, because the poller runs and reports the fetched commands
        // in list order.
        HttpsPeer.await(() -> peer.to("POST /v1/commands/2").size() == 1);

        assertTrue(OUT.toString().contains("[Server] hello from Discord"));
        assertTrue(peer.to("POST /v1/commands/1").get(0).body.startsWith("{\"success\":true"));
        assertEquals("{\"success\":false,\"message\":\"Unknown command: nosuchcommand\"}", peer.to("POST /v1/commands/2").get(0).body);
    }

    @Test
    void flowCommandsAreRegisteredAndRelayedWhenRunWithTheirArguments() throws Exception {
        HttpsPeer.await(() -> {
            // Registration comes after a poll, so this run repeats until the usage line shows. No
            // arguments is below weather's one required city.
            server.handle("run Alex /weather");
            return OUT.toString().contains("[to Alex] /weather <city> [unit]");
        });
        server.handle("run Alex /weather Berlin");
        server.handle("run Alex /ping");

        HttpsPeer.await(() -> peer.interactions().size() >= 2);
        // The earlier runs without arguments relayed nothing, so exactly these two arrive.
        assertEquals(List.of("flow_command Alex weather Berlin", "flow_command Alex ping"), peer.interactions());
    }
}
