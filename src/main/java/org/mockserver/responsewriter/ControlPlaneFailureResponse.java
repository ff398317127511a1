package org.mockserver.responsewriter;

import org.mockserver.model.HttpResponse;

/**
 * The responses written when handling a request failed.
 */
public final class ControlPlaneFailureResponse {

    private ControlPlaneFailureResponse() {
    }

    public static HttpResponse dataPlaneFailureResponse(String message) {
        return new HttpResponse().withStatusCode(500).withBody(message == null ? "" : message);
    }
}
