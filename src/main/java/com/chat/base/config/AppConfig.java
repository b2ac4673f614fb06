/*
 * Holds the API and web base addresses, and builds a full request address from a path.
 */
package com.chat.base.config;

public class AppConfig {
    /** The app server's API root; every relative path of the app is resolved under it. */
    public static String apiBaseUrl = "https://api.chatapp.example/v1/";
    /** Where the agreement and policy pages are. */
    public static String webBaseUrl = "https://web.chatapp.example/";

    /** Absolute URLs are kept; a relative path is put under the API base. */
    public static String toFullUrl(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        String base = apiBaseUrl.endsWith("/") ? apiBaseUrl : apiBaseUrl + "/";
        // Exactly one slash joins them: users and /users both give the base, then users.
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }
}
