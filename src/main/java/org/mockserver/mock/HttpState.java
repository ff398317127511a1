/*
 * Holds a loop-prevention header name made unique per instance by a random UUID.
 */
package org.mockserver.mock;

import java.util.List;
import java.util.UUID;

/**
 * The server's state.
 */
public class HttpState {

    // added by this server to a request that it forwards
    private final String uniqueLoopPreventionHeaderName = "x-forwarded-by-" + UUID.randomUUID();

    public String getUniqueLoopPreventionHeaderName() {
        return uniqueLoopPreventionHeaderName;
    }

    /**
     * True for any non-empty list; null or empty means not forwarded.
     */
    public static boolean isForwardedByAMockServer(List<String> values) {
        return values != null && !values.isEmpty();
    }
}
