/*
 * The operations a request handler uses to answer a stream once: mark the request as data plane or
 * generated, then write, write without hooks, answer a preflight or report a failure.
 */
package org.mockserver.responsewriter;

import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;

/**
 * A writer of one response a stream, which runs data-plane responses through the hooks.
 */
public interface TransformingWriter {

    void markDataPlane(HttpRequest request);

    void markGenerated();

    boolean isClaimed();

    void writeResponse(HttpRequest request, HttpResponse response, boolean apiMapped);

    void writeUntransformed(HttpRequest request, HttpResponse response);

    void writeDataPlanePreflightResponse(HttpRequest request);

    void failUnanswered(Throwable throwable);
}
