package org.mockserver.responsewriter;

import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;

/**
 * A response writer whose data-plane responses run through the response hooks, and which writes
 * at most one response for its stream.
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
