package org.mockserver.extension;

import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;

/**
 * Hooks that see each data-plane response before it is written. Implementations are found with
 * {@link java.util.ServiceLoader}.
 */
public interface DataPlaneHooks {

    // generated: the server made the response, no mock gave it
    HttpResponse beforeResponse(HttpRequest request, HttpResponse response, boolean generated);
}
