package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.logic.services.command.CommandTransport;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the commands the owner gave in Discord and reports how they ended.
 *
 * <p>A result that cannot be reported is tried once more; see {@link #report}.
 */
public class CommandService implements CommandTransport {

    /**
     * The pause between two attempts to report a result.
     */
    static final long REPORT_RETRY_DELAY_MS = 500;

    /**
     * The anonymous subclass keeps the element type, so Gson builds ServerCommandTO objects
     * instead of maps.
     */
    private static final Type COMMAND_LIST = new TypeToken<List<ServerCommandTO>>() {
    }.getType();

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final ApiOutage outage;

    public CommandService(PlatformAdapter platform, Gson gson, HttpConnectionService connections,
                          HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.outage = new ApiOutage(platform, "collecting commands from Discord");
    }

    /**
     * Collects the waiting commands.
     *
     * <p>Empty and not collected both look like this for the caller.
     */
    @Override
    public List<ServerCommandTO> fetchPending() {
        // After a 401 from any service no request is made here; the caller just sees no commands.
        if (ApiErrorState.hasAuthenticationFailed()) {
            return Collections.emptyList();
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URI("https://api.relay-bot.example/v1/commands").toURL();
            connection = connections.createGetConnection(url);
            platform.logDebug("Collecting waiting commands from " + url);
            int responseCode = connection.getResponseCode();
            // Observed before the status is checked, so error answers update the capabilities as
            // well.
            ApiCapabilities.observe(connection);

            // A 404 still proves that the API is reachable, so it ends a reported outage.
            if (responseCode == 404) {
                // The bot does not offer this feature; that is not an error.
                outage.recovered();
                return Collections.emptyList();
            }
            if (responseCode < 200 || responseCode >= 300) {
                return handleFetchError(connection, responseCode);
            }
            // Recovery is noted before parsing. A body that does not parse is then reported as a
            // new outage by the catch below.
            outage.recovered();
            return parseCommands(connection);
        } catch (Exception e) {
            outage.failed(e);
            return Collections.emptyList();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reports a result to Discord, with one retry.
     *
     * @return whether the bot confirmed the report. {@code false} means that the result has not
     *         reached Discord.
     */
    @Override
    public boolean report(String commandId, CommandResultTO result) {
        // Nothing is sent for a missing id or result, and neither counts as delivered.
        if (commandId == null || result == null) {
            return false;
        }
        if (ApiErrorState.hasAuthenticationFailed()) {
            // Nothing can be sent on a broken token.
            return false;
        }
        if (send(commandId, result)) {
            return true;
        }

        // Exactly once more and then stop.
        if (!sleep(REPORT_RETRY_DELAY_MS)) {
            // Interrupted while waiting; give up.
            return false;
        }
        // At most two requests go out, 500 ms apart, and the calling thread blocks for the whole
        // time.
        boolean delivered = send(commandId, result);
        if (!delivered) {
            platform.logSevere("The result of command " + commandId
                    + " could not be reported. The request stays open in Discord.");
        }
        return delivered;
    }

    /**
     * Send a single result to the API.
     *
     * @return {@code true} if the result is to be considered as handed. A 404 also returns
     *         {@code true}: the bot no longer knows this command and there is no open request to
     *         which a result could be reported.
     */
    private boolean send(String commandId, CommandResultTO result) {
        HttpURLConnection connection = null;
        try {
            // The id is encoded so that its characters cannot change the path.
            URL url = new URI("https://api.relay-bot.example/v1/commands/" + UrlIds.encode(commandId)).toURL();
            connection = connections.createPostConnection(url);

            byte[] body = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
            // The body is complete in memory, so its exact length is announced up front.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream stream = connection.getOutputStream();
            try {
                stream.write(body);
            } finally {
                // The stream is closed before the status is read so the request is complete.
                stream.close();
            }

            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);
            if (responseCode >= 200 && responseCode < 300) {
                return true;
            }
            if (responseCode == 404) {
                platform.logDebug("Command " + commandId + " is no longer open at the bot.");
                return true;
            }
            platform.logDebug("The report was refused: HTTP " + responseCode + " "
                    + responseReader.drainError(connection));
            return false;
        } catch (Exception e) {
            // The described cause is enough; no stack trace.
            platform.logDebug("The report failed: " + ApiOutage.describe(e));
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private List<ServerCommandTO> handleFetchError(HttpURLConnection connection, int responseCode) {
        String body = responseReader.drainError(connection);
        if (responseCode == 401) {
            ApiErrorState.markAuthenticationFailed();
            platform.logSevere("Please set the token in the server config and restart the server.");
        } else {
            // The key holds only the status code, so changing answer bodies do not restart the
            // outage.
            outage.failed("HTTP " + responseCode, "the API answered HTTP " + responseCode
                    + (body == null || body.trim().isEmpty() ? "" : " (" + body.trim() + ")"));
        }
        return Collections.emptyList();
    }

    private List<ServerCommandTO> parseCommands(HttpURLConnection connection) throws Exception {
        String body = responseReader.read(connection);
        List<ServerCommandTO> commands = gson.fromJson(body, COMMAND_LIST);
        // Gson yields null for an empty body or a literal null. The caller then gets an empty
        // mutable list.
        return commands == null ? new ArrayList<>() : commands;
    }

    private boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so the caller can
            // still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
