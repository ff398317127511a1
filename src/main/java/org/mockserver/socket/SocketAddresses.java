/*
 * Turns a host and port into a socket address, parsing IP literals directly and leaving other host
 * names unresolved, so no DNS lookup happens.
 */
package org.mockserver.socket;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import shaded_package.io.netty.util.NetUtil;

/**
 * Builds socket addresses without looking host names up.
 */
public final class SocketAddresses {

    private SocketAddresses() {
    }

    public static InetSocketAddress unresolvedUnlessIpLiteral(String host, int port) {
        InetAddress address = NetUtil.createInetAddressFromIpAddressString(host);
        // Null means the host is not an IP literal, such as "localhost", so it stays unresolved.
        return address != null ? new InetSocketAddress(address, port) : InetSocketAddress.createUnresolved(host, port);
    }
}
