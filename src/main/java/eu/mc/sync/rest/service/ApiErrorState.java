package eu.mc.sync.rest.service;

/**
 * A token that the bot refused (401) will not heal by itself: from then on no request goes out.
 */
public final class ApiErrorState {

    /**
     * Static and never cleared, so only a new JVM resets it; a server restart does not.
     */
    private static volatile boolean authenticationFailed;

    private ApiErrorState() {
    }

    public static void markAuthenticationFailed() {
        authenticationFailed = true;
    }

    public static boolean hasAuthenticationFailed() {
        return authenticationFailed;
    }
}
