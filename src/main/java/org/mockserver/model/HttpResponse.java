/*
 * A response with a default status of 200, headers and a body.
 */
package org.mockserver.model;

/**
 * A response to write.
 */
public class HttpResponse extends HttpMessage<HttpResponse> {

    private int statusCode = 200;

    /**
     * A fresh instance each call, so callers may add headers to it.
     */
    public static HttpResponse notFoundResponse() {
        return new HttpResponse().withStatusCode(404);
    }

    public HttpResponse withStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
