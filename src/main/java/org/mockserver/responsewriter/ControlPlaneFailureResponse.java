/*
 * Builds a 500 response whose body is the failure message, or empty when the message is null.
 */
package org.mockserver.responsewriter;

import org.mockserver.model.HttpResponse;

/**
 * Responses for failed handling.
 */
public final class ControlPlaneFailureResponse {

    private ControlPlaneFailureResponse() {
    }

    public static HttpResponse dataPlaneFailureResponse(String message) {
        return new HttpResponse().withStatusCode(500).withBody(message == null ? "" : message);
    }
}
