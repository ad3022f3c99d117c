package eu.mc.sync.rest.service;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * What the bot announced that it accepts. A bot that takes gzip request bodies says so in the
 * {@code Accept-Encoding} header of its answers (RFC 7694).
 */
public final class ApiCapabilities {

    /**
     * These flags are static, so they are shared by every connection and survive a server restart
     * in the same JVM.
     */
    private static volatile boolean gzipAnnounced;
    private static volatile boolean compressionDisabled;

    private ApiCapabilities() {
    }

    /**
     * Reads the capabilities from an answer of the bot.
     */
    public static void observe(HttpURLConnection connection) {
        String accepted = connection.getHeaderField("Accept-Encoding");
        // Uses contains rather than equals because the header may list several encodings, e.g.
        // "gzip, deflate".
        if (accepted != null && accepted.toLowerCase(Locale.ROOT).contains("gzip")) {
            gzipAnnounced = true;
        }
    }

    public static boolean allowsCompressedRequests() {
        return gzipAnnounced && !compressionDisabled;
    }

    /**
     * The bot refused a compressed request: everything goes out uncompressed from now on.
     */
    public static void disableCompressedRequests() {
        // This wins over any later announcement, because allowsCompressedRequests checks both
        // flags.
        compressionDisabled = true;
    }
}
