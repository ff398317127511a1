package org.mockserver.closurecallback.websocketregistry;

/**
 * The clients that answer requests over a web socket; handed to the gRPC writers.
 */
public class WebSocketClientRegistry {
}
