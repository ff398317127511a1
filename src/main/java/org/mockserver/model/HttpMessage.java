/*
 * Shared fluent base for requests and responses: setters return the subclass through an unchecked
 * cast, so chains keep their concrete type.
 */
package org.mockserver.model;

import java.util.Arrays;

import shaded_package.io.netty.handler.codec.http.DefaultHttpHeaders;
import shaded_package.io.netty.handler.codec.http.HttpHeaders;

/**
 * Headers, names matched case-insensitively and several values each, and a body.
 */
@SuppressWarnings("unchecked")
abstract class HttpMessage<T extends HttpMessage<T>> {

    private final HttpHeaders headers = new DefaultHttpHeaders();
    private String body = "";

    /**
     * Adds the values after any already under that name instead of replacing them.
     */
    public T withHeader(String name, String... values) {
        headers.add(name, Arrays.asList(values));
        return (T) this;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public String getFirstHeader(String name) {
        // Gives an empty string when the field is absent, so callers can use startsWith or isEmpty
        // without a null check.
        return headers.get(name, "");
    }

    public T withBody(String body) {
        this.body = body;
        return (T) this;
    }

    public String getBody() {
        return body;
    }
}
