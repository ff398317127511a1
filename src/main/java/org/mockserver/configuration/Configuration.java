package org.mockserver.configuration;

/**
 * The server's settings.
 */
public class Configuration {

    private final boolean corsEnabled = Boolean.getBoolean("mockserver.enableCORS");

    /**
     * Whether responses get the CORS headers and CORS preflight requests are answered; off unless
     * the system property mockserver.enableCORS is true.
     */
    public boolean corsEnabled() {
        return corsEnabled;
    }
}
