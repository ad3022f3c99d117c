/*
 * Builds HttpURLConnections to the bot. Both public methods go through createConnection, which
 * sets the method, the timeouts, the bearer header and a JSON content type; POST connections also
 * allow a request body to be written.
 */
package eu.mc.sync.rest.service;

import eu.mc.sync.platform.PlatformAdapter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the connections to the bot's API, with timeouts and the bearer token.
 */
public class HttpConnectionService {

    static final int CONNECT_TIMEOUT_MS = 10000;
    static final int READ_TIMEOUT_MS = 15000;

    private final PlatformAdapter platform;

    public HttpConnectionService(PlatformAdapter platform) {
        this.platform = platform;
    }

    public HttpURLConnection createGetConnection(URL url) throws IOException {
        return createConnection(url, "GET");
    }

    public HttpURLConnection createPostConnection(URL url) throws IOException {
        HttpURLConnection connection = createConnection(url, "POST");
        connection.setDoOutput(true);
        return connection;
    }

    private HttpURLConnection createConnection(URL url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // The token is read from the platform for each connection, so a changed token takes effect
        // on the next request.
        connection.setRequestProperty("Authorization", "Bearer " + platform.getApiToken());
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        return connection;
    }
}
