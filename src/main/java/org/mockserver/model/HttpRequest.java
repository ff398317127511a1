/*
 * Carries a received request's method, path, security flag and whether its target was in absolute
 * form, with a helper that splits a host field into host and port.
 */
package org.mockserver.model;

/**
 * A request as the server received it.
 */
public class HttpRequest extends HttpMessage<HttpRequest> {

    private String method;
    private String path;
    /**
     * Boxed, so null stands for not set.
     */
    private Boolean secure;
    private boolean absoluteFormRequestTarget;

    // {host, port} or {host}; an unbracketed IPv6 literal is all host
    public static String[] splitHostPort(String hostAndPort) {
        // Bracketed form: "[::1]:8080" gives {"::1", "8080"}, "[::1]" gives {"::1"}, and a missing
        // closing bracket throws.
        if (hostAndPort.startsWith("[")) {
            int close = hostAndPort.indexOf(']');
            if (close < 0) {
                throw new IllegalArgumentException("unclosed bracket in " + hostAndPort);
            }
            String host = hostAndPort.substring(1, close);
            return hostAndPort.startsWith(":", close + 1) ? new String[]{host, hostAndPort.substring(close + 2)} : new String[]{host};
        }
        int colon = hostAndPort.indexOf(':');
        // A split needs exactly one colon: "host:80" gives {"host", "80"}, "host:" gives {"host",
        // ""}, and "2001:db8::1" stays whole.
        return colon >= 0 && colon == hostAndPort.lastIndexOf(':')
            ? new String[]{hostAndPort.substring(0, colon), hostAndPort.substring(colon + 1)} : new String[]{hostAndPort};
    }

    public HttpRequest withMethod(String method) {
        this.method = method;
        return this;
    }

    public String getMethod() {
        return method;
    }

    public HttpRequest withPath(String path) {
        this.path = path;
        return this;
    }

    public String getPath() {
        return path;
    }

    public HttpRequest withSecure(Boolean secure) {
        this.secure = secure;
        return this;
    }

    public Boolean isSecure() {
        return secure;
    }

    public HttpRequest withAbsoluteFormRequestTarget(boolean absoluteFormRequestTarget) {
        this.absoluteFormRequestTarget = absoluteFormRequestTarget;
        return this;
    }

    public boolean isAbsoluteFormRequestTarget() {
        return absoluteFormRequestTarget;
    }
}
