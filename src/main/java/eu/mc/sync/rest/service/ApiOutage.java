package eu.mc.sync.rest.service;

import eu.mc.sync.platform.PlatformAdapter;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Notices trouble with one kind of request to the bot's API.
 *
 * <p>The same error over and over is worth nothing in the log. This notice therefore reports the
 * first failure of a kind loudly and then stays quiet until something else happens or five
 * minutes have passed, and it says out loud afterwards how the outage ended.
 *
 * <p>It describes the cause in the words of an administrator instead of an exception name.
 */
public final class ApiOutage {

    /**
     * How long quiet persists before the same outage is reported once more.
     */
    static final long REMIND_AFTER_MS = 5L * 60L * 1000L;

    /**
     * The host part alone, "api.relay-bot.example", is what every sentence from describe shows.
     */
    private static final String HOST = hostOf("https://api.relay-bot.example/v1");

    private final PlatformAdapter platform;
    private final String what;

    /**
     * The outage currently being reported, or null while its ok.
     */
    private String signature;
    /**
     * Set once per outage, at its first failure, and left untouched by later failures of the same
     * signature.
     */
    private long startedAt;
    /**
     * Moves only when a severe line is written, so it times the next reminder.
     */
    private long lastLineAt;
    /**
     * Counts every failure of the current outage, the first one included.
     */
    private int attempts;

    /**
     * @param platform notices go through here.
     * @param what     the failing request in the words of an administrator, as it appears in a
     *                 line, e.g. "collecting commands from Discord".
     */
    public ApiOutage(PlatformAdapter platform, String what) {
        this.platform = platform;
        this.what = what;
    }

    /**
     * A request failed for the given cause.
     */
    public synchronized void failed(Throwable cause) {
        failed(signatureOf(cause), describe(cause));
    }

    /**
     * A request failed for a reason which no exception contains -- an API answer which is not
     * successful -- with a key which stays the same for the same outage.
     */
    public synchronized void failed(String signature, String reason) {
        long now = System.currentTimeMillis();
        // A different signature starts a new outage even if the previous one never recovered.
        // Clock and counter restart, and the old one gets no "works again" line. The signature
        // passed in must not be null.
        if (!signature.equals(this.signature)) {
            this.signature = signature;
            startedAt = now;
            lastLineAt = now;
            attempts = 1;
            platform.logSevere("MC-Sync: " + what + " failed -- " + reason
                    + ". Further attempts stay quiet; the next line comes when it works again.");
            return;
        }
        attempts++;
        // Example: failures every 30 seconds give one severe line at 0 s, debug lines until 300 s,
        // and then "still failing after 5 minutes (11 attempts)".
        if (now - lastLineAt < REMIND_AFTER_MS) {
            platform.logDebug("MC-Sync: " + what + " failed again -- " + reason);
            return;
        }
        lastLineAt = now;
        platform.logSevere("MC-Sync: " + what + " is still failing after " + duration(now - startedAt)
                + " (" + attempts + " attempts) -- " + reason);
    }

    /**
     * A request worked. Says out loud how a reported outage ended and otherwise remains silent.
     */
    public synchronized void recovered() {
        if (signature == null) {
            return;
        }
        long lasted = System.currentTimeMillis() - startedAt;
        int failed = attempts;
        // Clearing the signature makes the next failure loud again, even with the same cause.
        // startedAt and lastLineAt need no reset because the next first failure overwrites them.
        signature = null;
        attempts = 0;
        platform.logInfo("MC-Sync: " + what + " works again after " + duration(lasted) + " ("
                + failed + " failed " + (failed == 1 ? "attempt" : "attempts") + ").");
    }

    /**
     * Whether an outage is at present being reported.
     */
    public synchronized boolean isFailing() {
        return signature != null;
    }

    /**
     * Describes a request error in a sentence which tells an administrator what it comes from.
     */
    public static String describe(Throwable cause) {
        if (cause == null) {
            return "unknown cause";
        }
        // Computed up front because several of the branches below embed it.
        String detail = detailOf(cause);
        // NoRouteToHostException and ConnectException are SocketExceptions; the specific branches come first.
        if (cause instanceof UnknownHostException) {
            return HOST + " could not be resolved: this server has no working name resolution or no"
                    + " connection to the internet";
        }
        if (cause instanceof NoRouteToHostException) {
            return "no route to " + HOST + ": the connection is blocked on the way out, usually by"
                    + " a firewall";
        }
        if (cause instanceof ConnectException) {
            return "no connection to " + HOST + " (" + detail + "): outgoing HTTPS is blocked here"
                    + " or the API is unreachable";
        }
        if (cause instanceof SocketTimeoutException) {
            return HOST + " did not answer in time (" + detail + ")";
        }
        if (cause instanceof SSLException) {
            return "the secure connection to " + HOST + " failed (" + detail + "): usually an"
                    + " outdated Java installation or something inspecting the traffic in between";
        }
        if (cause instanceof SocketException) {
            return "the connection to " + HOST + " broke off (" + detail + ")";
        }
        return detail + " (" + cause.getClass().getSimpleName() + ")";
    }

    /**
     * The words of the exception, or its simple class name if it has none.
     */
    private static String detailOf(Throwable cause) {
        String message = cause.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            return message.trim();
        }
        return cause.getClass().getSimpleName();
    }

    /**
     * Outages are the same only as long as the cause is: a server with dns trouble and a server
     * with an expired certificate deserve different sentences.
     */
    private static String signatureOf(Throwable cause) {
        if (cause == null) {
            return "unknown";
        }
        // The message belongs to the key, so the same exception class with a different message
        // counts as a different outage. A missing message becomes "null" in the key.
        return cause.getClass().getName() + ": " + cause.getMessage();
    }

    /**
     * "45 minutes" which are understandable to a human instead of "2700000 ms".
     */
    static String duration(long millis) {
        // A clock that moves backwards gives a negative difference, which is clamped to 0. Values
        // round down: 45000 ms is "45 seconds", 2700000 ms is "45 minutes", and 119 minutes is "1
        // hour".
        long seconds = Math.max(0L, millis / 1000L);
        if (seconds < 90L) {
            return seconds + (seconds == 1L ? " second" : " seconds");
        }
        long minutes = seconds / 60L;
        if (minutes < 90L) {
            return minutes + " minutes";
        }
        long hours = minutes / 60L;
        return hours + (hours == 1L ? " hour" : " hours");
    }

    private static String hostOf(String url) {
        try {
            String host = URI.create(url).getHost();
            // A url without a host part is shown whole instead of as "null".
            return host == null ? url : host;
        } catch (RuntimeException e) {
            // An unparseable url is shown as it is.
            return url;
        }
    }
}
