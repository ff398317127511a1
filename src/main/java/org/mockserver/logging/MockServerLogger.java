/*
 * Sends messages to the java.util.logging logger named org.mockserver; errors go at SEVERE with
 * the throwable's stack trace.
 */
package org.mockserver.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the server's log lines.
 */
public class MockServerLogger {

    private static final Logger LOGGER = Logger.getLogger("org.mockserver");

    public void info(String message) {
        LOGGER.info(message);
    }

    public void error(String message, Throwable throwable) {
        LOGGER.log(Level.SEVERE, message, throwable);
    }
}
