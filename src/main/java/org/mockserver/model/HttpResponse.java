package org.mockserver.model;

/**
 * A response to write: status code, reason phrase, headers and body.
 */
public class HttpResponse extends HttpMessage<HttpResponse> {

    private int statusCode = 200;
    private String reasonPhrase;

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

    public HttpResponse withReasonPhrase(String reasonPhrase) {
        this.reasonPhrase = reasonPhrase;
        return this;
    }

    /**
     * Null for the status code's standard phrase.
     */
    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
