package org.mockserver.netty.http3;

/**
 * The HTTP/3 request stream's bridge to the server's request handling.
 */
public class Http3RequestBridge {

    /**
     * The connection-specific fields that HTTP/3 forbids; te is allowed only as "trailers".
     */
    static boolean isForbiddenHttp3ResponseHeader(String lowercaseName, String value) {
        switch (lowercaseName) {
            case "connection":
            case "keep-alive":
            case "proxy-connection":
            case "transfer-encoding":
            case "upgrade":
                return true;
            case "te":
                return !"trailers".equalsIgnoreCase(value.trim());
            default:
                return false;
        }
    }
}
