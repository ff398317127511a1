package org.mockserver.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What requests and responses share: headers, whose names match case-insensitively and which may
 * hold several values each, and a body.
 */
abstract class HttpMessage<T extends HttpMessage<T>> {

    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private String body = "";

    @SuppressWarnings("unchecked")
    T self() {
        return (T) this;
    }

    public T withHeader(String name, String... values) {
        headers.computeIfAbsent(name, n -> new ArrayList<>()).addAll(Arrays.asList(values));
        return self();
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /**
     * The header's first value, or an empty string when it is absent.
     */
    public String getFirstHeader(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    public T withBody(String body) {
        this.body = body;
        return self();
    }

    public String getBody() {
        return body;
    }
}
