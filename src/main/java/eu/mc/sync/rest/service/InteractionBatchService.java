package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Sends interaction batches to the Discord bot.
 *
 * <p>This service handles only transport mechanics:
 * HTTP connection, GZIP upload, request header and the small HTTP response summary.</p>
 */
public class InteractionBatchService implements DiscordApi {

    /**
     * Payload size from which on the batch is sent GZIP-compressed. Small batches do not pay
     * the compression overhead.
     */
    static final int COMPRESS_THRESHOLD_BYTES = 1024;

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final ApiOutage outage;

    public InteractionBatchService(PlatformAdapter platform,
                                   Gson gson,
                                   HttpConnectionService connections,
                                   HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.outage = new ApiOutage(platform, "sending interactions to Discord");
    }

    /**
     * Sends a batch of interactions to the Discord bot.
     *
     * <p>An empty batch counts as {@link SendOutcome#DELIVERED}: there is nothing left to
     * deliver and nothing must stay pending.</p>
     */
    public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId) {
        // Checked before the token, so an empty batch counts as delivered even with a broken
        // token.
        if (interactions == null || interactions.isEmpty()) {
            return SendOutcome.DELIVERED;
        }
        if (ApiErrorState.hasAuthenticationFailed()) {
            return SendOutcome.DISCARD;
        }
        // The notice uses the key "no-token", so a missing token is logged loudly once and then
        // quietly for each batch. The batch is dropped.
        if (!isApiTokenValid()) {
            return SendOutcome.DISCARD;
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URI("https://api.relay-bot.example/v1/messages").toURL();
            connection = connections.createPostConnection(url);
            connection.setRequestProperty("X-MCSync-Batch-Id", batchId);

            boolean compressed = sendInteractionData(connection, interactions);
            return handleResponse(connection, interactions.size(), compressed);
        } catch (Exception e) {
            // A failed request goes through the outage notice instead of a stack trace per batch.
            outage.failed(e);
            return SendOutcome.RETRY_LATER;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isApiTokenValid() {
        String apiToken = platform.getApiToken();
        if (apiToken == null || apiToken.trim().isEmpty() || "YOUR_API_TOKEN".equals(apiToken)) {
            outage.failed("no-token", "no API token is configured. Please enter a valid token in the configuration file");
            return false;
        }
        return true;
    }

    private boolean sendInteractionData(HttpURLConnection connection, List<InteractionTO> interactions) throws Exception {
        String jsonPayload = gson.toJson(interactions);
        byte[] body = jsonPayload.getBytes(StandardCharsets.UTF_8);

        // Big payloads go out GZIP-compressed -- only while ApiCapabilities allows compressed requests.
        boolean compress = body.length >= COMPRESS_THRESHOLD_BYTES && ApiCapabilities.allowsCompressedRequests();
        if (compress) {
            // Header and streaming mode must be set before getOutputStream, or the connection
            // rejects them.
            connection.setRequestProperty("Content-Encoding", "gzip");
            // Size is unknown before the compression -> stream with chunked encoding
            connection.setChunkedStreamingMode(0);
        } else {
            connection.setFixedLengthStreamingMode(body.length);
        }

        if (platform.getDevMode()) {
            platform.logInfo("Sending batch POST request to: https://api.relay-bot.example/v1/messages");
            platform.logInfo("Batch size: " + interactions.size() + " interactions"
                    + (compress ? " (gzip)" : ""));
            // In dev mode the complete uncompressed payload is written to the log.
            platform.logInfo("JSON payload: " + jsonPayload);
        }

        OutputStream out = connection.getOutputStream();
        try {
            if (compress) {
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(body);
                // finish writes the GZIP trailer. Without it the bot receives a truncated stream.
                gzip.finish();
            } else {
                out.write(body, 0, body.length);
            }
        } finally {
            // Closing the underlying stream also ends the chunked body.
            out.close();
        }
        return compress;
    }

    private SendOutcome handleResponse(HttpURLConnection connection, int batchSize, boolean compressed) throws Exception {
        int responseCode = connection.getResponseCode();
        // Observed before the status is checked, so capabilities are read from error answers too.
        ApiCapabilities.observe(connection);

        if (responseCode >= 200 && responseCode < 300) {
            // A successful batch ends a reported outage of this service
            outage.recovered();
            // The successful answer body is read in full and its content is not used.
            responseReader.read(connection);
            if (platform.getDevMode()) {
                platform.logInfo("Successfully sent " + batchSize + " interactions to Discord");
            }
            return SendOutcome.DELIVERED;
        }

        String body = responseReader.drainError(connection);
        // 400 and 415 count as a compression refusal only when this request was compressed. The
        // retry then goes out plain, because allowsCompressedRequests is now false. A plain 400
        // falls through to the discard at the end.
        if (compressed && (responseCode == 400 || responseCode == 415)) {
            // The bot does not accept the compressed upload -> disable it from now on and try again
            ApiCapabilities.disableCompressedRequests();
            platform.logSevere("MC-Sync: compressed requests are not getting through (HTTP " + responseCode
                    + "). Everything goes out uncompressed from now on.");
            return SendOutcome.RETRY_LATER;
        }
        if (responseCode == 401) {
            // A broken token will not heal by itself -> not retry, but notice prominently
            ApiErrorState.markAuthenticationFailed();
            platform.logSevere("Please set the token in the server config and restart the server.");
            return SendOutcome.DISCARD;
        }
        if (responseCode == 403) {
            // The client is refused -> retrying does not help
            outage.failed("HTTP 403", "the API refused this server (403 Forbidden)");
            return SendOutcome.DISCARD;
        }
        if (responseCode == 429) {
            // Rate limited -> retry later, never discard
            outage.failed("HTTP 429", "the API is rate limiting this server (429); retrying later");
            return SendOutcome.RETRY_LATER;
        }
        // Every 5xx is retried; only 400 and 415 after compression and 429 are retried among
        // client errors.
        if (responseCode >= 500) {
            // Server-side error -> retry later
            outage.failed("HTTP " + responseCode, "the API answered HTTP " + responseCode + "; retrying later");
            return SendOutcome.RETRY_LATER;
        }

        // The key holds only the status code, so differing bodies do not start new outages. The
        // batch is dropped.
        outage.failed("HTTP " + responseCode, "the API rejected the batch with HTTP " + responseCode
                + (body == null || body.trim().isEmpty() ? "" : " (" + body.trim() + ")"));
        return SendOutcome.DISCARD;
    }
}
