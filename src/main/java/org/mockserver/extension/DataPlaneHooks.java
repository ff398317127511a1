package org.mockserver.extension;

import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;

/**
 * Hooks that see each data-plane response before it is written. Implementations are found with
 * {@link java.util.ServiceLoader}.
 */
public interface DataPlaneHooks {

    /**
     * Returns the response to write in place of {@code response}; {@code generated} is true when
     * the server made the response itself rather than a mock giving it.
     */
    HttpResponse beforeResponse(HttpRequest request, HttpResponse response, boolean generated);
}
