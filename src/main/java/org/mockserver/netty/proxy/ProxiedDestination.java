package org.mockserver.netty.proxy;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

import org.mockserver.lifecycle.LifeCycle;
import org.mockserver.mock.HttpState;
import org.mockserver.model.HttpRequest;
import org.mockserver.socket.SocketAddresses;

import shaded_package.io.netty.channel.Channel;
import shaded_package.io.netty.handler.codec.http.HttpHeaders;
import shaded_package.io.netty.util.AttributeKey;
import shaded_package.org.apache.commons.lang3.StringUtils;

/**
 * Decides whether a proxied or tunnelled destination is another host than this server, and so
 * whether a request must not be handled by this server's control plane.
 *
 * <p>Loopback and local-only host names are never another host; a destination on a port this server
 * listens on is another host only if its resolved address is not one this server listens on.
 */
public final class ProxiedDestination {

    /**
     * Marks a channel whose CONNECT destination is another host, set by
     * {@link #rememberTunnelDestination(Channel, LifeCycle, InetSocketAddress)}.
     */
    public static final AttributeKey<Boolean> TUNNELLED_TO_ANOTHER_HOST = AttributeKey.valueOf("mockserver.tunnelledToAnotherHost");

    private ProxiedDestination() {
    }

    /**
     * Stamps {@link #TUNNELLED_TO_ANOTHER_HOST} on {@code channel} when {@code destination} is
     * another host; a null server or destination is a no-op.
     */
    public static void rememberTunnelDestination(Channel channel, LifeCycle server, InetSocketAddress destination) {
        if (isAnotherHost(server, destination)) {
            channel.attr(TUNNELLED_TO_ANOTHER_HOST).set(Boolean.TRUE);
        }
    }

    public static boolean tunnelledToAnotherHost(Channel channel) {
        // hasAttr is checked first so that looking up an unset channel does not create the
        // attribute on it.
        return channel.hasAttr(TUNNELLED_TO_ANOTHER_HOST)
            && Boolean.TRUE.equals(channel.attr(TUNNELLED_TO_ANOTHER_HOST).get());
    }

    /**
     * True when the request must not be handled by this server's control plane: it arrived over a
     * channel tunnelled to another host, or it was already forwarded by a MockServer (loop
     * prevention header).
     */
    public static boolean notForTheControlPlane(Channel channel, HttpHeaders headers, HttpState httpState) {
        return tunnelledToAnotherHost(channel)
            || (httpState != null && HttpState.isForwardedByAMockServer(headers.getAll(httpState.getUniqueLoopPreventionHeaderName())));
    }

    /**
     * True when an absolute-form request's Host header names another host. A blank or unparsable
     * Host, or a port outside 1-65535, is not another host.
     */
    public static boolean absoluteFormToAnotherHost(LifeCycle server, HttpRequest request) {
        if (!request.isAbsoluteFormRequestTarget()) return false;
        String host = request.getFirstHeader("host");
        if (StringUtils.isBlank(host)) return false;
        InetSocketAddress destination;
        // NumberFormatException is a RuntimeException, so a non-numeric port such as "host:abc"
        // returns false.
        try {
            String[] hostAndPort = HttpRequest.splitHostPort(host.trim());
            // With no port given, 443 is used only when isSecure is TRUE. A null or false isSecure
            // gives 80.
            int port = hostAndPort.length > 1
                ? Integer.parseInt(hostAndPort[1])
                : (Boolean.TRUE.equals(request.isSecure()) ? 443 : 80);
            if (StringUtils.isBlank(hostAndPort[0]) || port < 1 || port > 65535) return false;
            destination = SocketAddresses.unresolvedUnlessIpLiteral(hostAndPort[0], port);
        } catch (RuntimeException unparsable) {
            return false;
        }
        return isAnotherHost(server, destination);
    }

    static boolean isAnotherHost(LifeCycle server, InetSocketAddress destination) {
        if (server == null || destination == null) return false;
        // An unresolved destination has no address, so only its host name can mark it as local.
        InetAddress resolved = destination.isUnresolved() ? null : destination.getAddress();
        if (isLoopback(destination, resolved)) return false;
        // A host name left unresolved on a listened port is not another host. For example,
        // "example.test:1080" gives false when this server listens on 1080.
        if (server.isListeningOnPort(destination.getPort())) {
            return resolved != null && !server.isListeningOn(destination);
        }
        return true;
    }

    private static boolean isLoopback(InetSocketAddress destination, InetAddress resolved) {
        if (resolved != null) {
            return resolved.isLoopbackAddress() || resolved.isAnyLocalAddress();
        }
        String hostName = destination.getHostString().toLowerCase(Locale.ROOT);
        // This matches "localhost" and any name under it, such as "api.localhost".
        return hostName.equals("localhost") || hostName.endsWith(".localhost");
    }

}
