/*
 * Reads each setting from JVM system properties on every call, never caching it.
 */
package org.mockserver.configuration;

/**
 * The server's settings.
 */
public class Configuration {

    // CORS headers on responses, and preflight answers
    public boolean corsEnabled() {
        return Boolean.getBoolean("mockserver.enableCORS");
    }
}
