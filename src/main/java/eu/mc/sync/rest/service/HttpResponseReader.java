package eu.mc.sync.rest.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Reads the bodies of the bot's answers.
 */
public class HttpResponseReader {

    /**
     * The body of a successful answer, unpacked when the bot sent it gzip-compressed.
     */
    public String read(HttpURLConnection connection) throws IOException {
        return readAll(connection.getInputStream(), connection);
    }

    /**
     * The body of a failed answer, or "" when there is none or it cannot be read. Never throws:
     * it only adds words to a log line.
     */
    public String drainError(HttpURLConnection connection) {
        try {
            InputStream error = connection.getErrorStream();
            // getErrorStream is null when the failed answer has no body.
            return error == null ? "" : readAll(error, connection);
        } catch (IOException e) {
            return "";
        }
    }

    private String readAll(InputStream stream, HttpURLConnection connection) throws IOException {
        // The body is unpacked only when the answer says Content-Encoding gzip. The error body
        // follows the same header.
        InputStream in = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(stream) : stream;
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // Closing the GZIP wrapper also closes the connection's stream beneath it.
            in.close();
        }
    }
}
