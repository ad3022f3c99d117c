package eu.mc.sync.rest.service;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Puts an id into a URL as one path segment.
 */
public final class UrlIds {

    private UrlIds() {
    }

    /**
     * For example, "a b/c" becomes "a%20b%2Fc", so a slash stays inside the one segment.
     */
    public static String encode(String id) {
        // URLEncoder is made for forms: a space must be %20 in a path, not +.
        return URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
