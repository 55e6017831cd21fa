/*
 * Base URL and user-agent string that the API clients are built with.
 */
package de.quaneza.mobile.cache;

public interface ApiConfig {
    String baseUrl();

    String userAgent();
}
