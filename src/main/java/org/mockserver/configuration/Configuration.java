package org.mockserver.configuration;

/**
 * The server's settings.
 */
public class Configuration {

    // whether responses get the CORS headers and preflight requests are answered
    public boolean corsEnabled() {
        return Boolean.getBoolean("mockserver.enableCORS");
    }
}
