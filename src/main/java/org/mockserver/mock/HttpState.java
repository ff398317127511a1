package org.mockserver.mock;

import java.util.List;
import java.util.UUID;

/**
 * The server's state.
 */
public class HttpState {

    private final String uniqueLoopPreventionHeaderName = "x-forwarded-by-" + UUID.randomUUID();

    /**
     * A header name unique to this server instance, which it adds to a request it forwards.
     */
    public String getUniqueLoopPreventionHeaderName() {
        return uniqueLoopPreventionHeaderName;
    }

    public static boolean isForwardedByAMockServer(List<String> values) {
        return values != null && !values.isEmpty();
    }
}
