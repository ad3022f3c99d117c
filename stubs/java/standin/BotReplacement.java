// Replacement for the Discord bot's HTTPS API, which cannot be had here: a small working server on this
// machine, port 443, with the certificate of the JVM's javax.net.ssl.keyStore (stubs/bot.p12). It checks
// the bearer token, prints each interaction once per batch id, serves the commands typed on its input
// until their result is reported, and serves the flow commands of a JSON file.
// Arguments: TOKEN FLOW_COMMANDS_JSON [--old-bot]; --old-bot answers 404 at /v1/flow-commands/detail.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

public class BotReplacement {

    private final String token;
    private final Path flowCommands;
    private final boolean oldBot;
    private final Set<String> batchIds = ConcurrentHashMap.newKeySet();
    private final Map<String, String> openCommands = new LinkedHashMap<>();
    private int lastCommandId;

    public BotReplacement(String token, Path flowCommands, boolean oldBot) {
        this.token = token;
        this.flowCommands = flowCommands;
        this.oldBot = oldBot;
    }

    public static void main(String[] args) throws Exception {
        BotReplacement bot = new BotReplacement(args[0], Paths.get(args[1]), args.length > 2 && args[2].equals("--old-bot"));
        listen(bot::handle);
        System.out.println("Bot API on port 443. Each line typed here is a command given in Discord.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                bot.give(line.trim());
            }
        }
    }

    /**
     * An HTTPS server on port 443 of this machine.
     */
    public static HttpsServer listen(HttpHandler handler) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.createContext("/", handler);
        server.start();
        return server;
    }

    private synchronized void give(String command) {
        openCommands.put(String.valueOf(++lastCommandId), command);
        System.out.println("[bot] command " + lastCommandId + " waits for the server: " + command);
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Accept-Encoding", "gzip");
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "{\"error\":\"unknown token\"}");
        } else if (route.equals("POST /v1/messages")) {
            messages(exchange.getRequestHeaders().getFirst("X-MCSync-Batch-Id"), body(exchange));
            answer(exchange, 200, "{}");
        } else if (route.equals("GET /v1/commands")) {
            answer(exchange, 200, openCommands());
        } else if (route.startsWith("POST /v1/commands/")) {
            boolean open = result(route.substring("POST /v1/commands/".length()), body(exchange));
            answer(exchange, open ? 200 : 404, "{}");
        } else if (route.equals("GET /v1/flow-commands/detail") && !oldBot) {
            answer(exchange, 200, Files.readString(flowCommands));
        } else if (route.equals("GET /v1/flow-commands")) {
            List<String> names = new ArrayList<>();
            for (JsonElement command : JsonParser.parseString(Files.readString(flowCommands)).getAsJsonArray()) {
                names.add(command.getAsJsonObject().get("name").getAsString());
            }
            answer(exchange, 200, new Gson().toJson(names));
        } else {
            answer(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private void messages(String batchId, String body) {
        if (!batchIds.add(batchId)) {
            System.out.println("[bot] batch " + batchId + " again: already taken");
            return;
        }
        for (JsonElement element : JsonParser.parseString(body).getAsJsonArray()) {
            JsonObject interaction = element.getAsJsonObject();
            System.out.println("[bot] " + interaction.get("type").getAsString() + " from " + interaction.get("player").getAsString()
                    + (interaction.has("message") ? ": " + interaction.get("message").getAsString() : ""));
        }
    }

    private synchronized String openCommands() {
        List<Map<String, String>> commands = new ArrayList<>();
        for (Map.Entry<String, String> open : openCommands.entrySet()) {
            commands.add(Map.of("id", open.getKey(), "command", open.getValue()));
        }
        return new Gson().toJson(commands);
    }

    private synchronized boolean result(String id, String body) {
        String command = openCommands.remove(id);
        if (command == null) {
            return false;
        }
        JsonObject result = JsonParser.parseString(body).getAsJsonObject();
        System.out.println("[bot] command " + id + " (" + command + ") "
                + (result.get("success").getAsBoolean() ? "succeeded" : "failed") + ": " + result.get("message").getAsString());
        return true;
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
