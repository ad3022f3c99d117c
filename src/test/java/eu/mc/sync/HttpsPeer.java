/*
 * Runs an HTTPS server from BotReplacement.listen for the tests. handle records each request's
 * route, Authorization header, batch id header, gzip flag and decoded body into requests, then
 * answers from the per-route queues filled by answer. Tests read what the mod sent through to and
 * interactions and wait on it with await. startServer writes the mod's config before starting a
 * StandInServer.
 */
package eu.mc.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import standin.BotReplacement;
import standin.StandInServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The bot's host on this machine, for tests: records every request and answers as the test says.
 * The mod reaches it at its real URL through the JVM's hosts file and trust store.
 */
public final class HttpsPeer implements AutoCloseable {

    public static final class Request {
        public final String route;
        public final String token;
        public final String batchId;
        public final boolean gzip;
        public final String body;

        private Request(String route, String token, String batchId, boolean gzip, String body) {
            this.route = route;
            this.token = token;
            this.batchId = batchId;
            this.gzip = gzip;
            this.body = body;
        }
    }

    /**
     * Copy-on-write, because handle adds from the server's thread while tests iterate the list.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** Whether the answers say that gzip request bodies are taken. */
    public volatile boolean announceGzip;
    /**
     * Each value holds a status and a body, in that order; handle casts them back to Integer and
     * String.
     */
    private final Map<String, Deque<Object[]>> answers = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public HttpsPeer() throws IOException {
        server = BotReplacement.listen(this::handle);
    }

    /** Queues an answer for a route such as "GET /v1/commands"; the last one stays. Unset: 200 []. */
    public void answer(String route, int status, String body) {
        answers.computeIfAbsent(route, key -> new ConcurrentLinkedDeque<>()).add(new Object[] {status, body});
    }

    public List<Request> to(String route) {
        List<Request> matching = new ArrayList<>();
        for (Request request : requests) {
            if (request.route.equals(route)) {
                matching.add(request);
            }
        }
        return matching;
    }

    /** Every interaction posted, as "type player message". */
    public List<String> interactions() {
        List<String> lines = new ArrayList<>();
        for (Request request : to("POST /v1/messages")) {
            // Gson leaves out null fields by default, so join and quit interactions carry no
            // message key and yield just "join Alex".
            for (JsonElement element : JsonParser.parseString(request.body).getAsJsonArray()) {
                JsonObject interaction = element.getAsJsonObject();
                lines.add(interaction.get("type").getAsString() + " " + interaction.get("player").getAsString()
                        + (interaction.has("message") ? " " + interaction.get("message").getAsString() : ""));
            }
        }
        return lines;
    }

    /** Starts the stand-in server with the mod, its config holding the token "test-token". */
    public static StandInServer startServer(PrintStream out) throws Exception {
        Files.createDirectories(Paths.get("config"));
        // Only the token is written; dev-mode is absent, so the adapter runs with dev mode off.
        // The relative path is the one the adapter reads.
        Files.writeString(Paths.get("config", "mc-sync.properties"), "api-token=test-token\n");
        StandInServer server = new StandInServer(out);
        server.start();
        return server;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 50 ms and fails the test once 15 seconds have passed without the condition
        // holding.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("waited 15 seconds in vain");
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        // A gzip body is unpacked before it is recorded, so body is always the JSON text and gzip
        // tells how it arrived.
        InputStream body = gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
        // The raw path keeps its percent-encoding, so a test matches ids as UrlIds encoded them.
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath();
        requests.add(new Request(route, exchange.getRequestHeaders().getFirst("Authorization"),
                exchange.getRequestHeaders().getFirst("X-MCSync-Batch-Id"), gzip, new String(body.readAllBytes(), StandardCharsets.UTF_8)));
        Deque<Object[]> queued = answers.get(route);
        // With more than one answer queued the head is taken; otherwise it is only peeked, so the
        // last answer repeats. After a list and then "[]" are queued for GET /v1/commands, the
        // first poll gets the list and every later poll gets "[]".
        Object[] answer = queued == null ? new Object[] {200, "[]"} : queued.size() > 1 ? queued.poll() : queued.peek();
        if (announceGzip) {
            // ApiCapabilities.observe reads this header from the answer to enable gzip request
            // bodies.
            exchange.getResponseHeaders().set("Accept-Encoding", "gzip");
        }
        byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
