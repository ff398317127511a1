package org.mockserver.closurecallback.websocketregistry;

/**
 * The clients that answer over a web socket.
 */
public class WebSocketClientRegistry {
}
