/*
 * Tracks the bound server channels and answers whether the server listens on a port or a socket
 * address by reading each channel's local address. Subclasses add channels as they bind, and stop
 * closes them all.
 */
package org.mockserver.lifecycle;

import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import shaded_package.io.netty.channel.Channel;

/**
 * The base of the server: keeps the channels it listens on and closes them on stop.
 */
public abstract class LifeCycle {

    /**
     * Copy-on-write, so lookups from other threads iterate a snapshot while a subclass is still
     * adding channels.
     */
    protected final List<Channel> serverChannels = new CopyOnWriteArrayList<>();

    private List<InetSocketAddress> localAddresses() {
        return serverChannels.stream().map(channel -> (InetSocketAddress) channel.localAddress()).toList();
    }

    public List<Integer> getLocalPorts() {
        return localAddresses().stream().map(InetSocketAddress::getPort).toList();
    }

    public boolean isListeningOnPort(int port) {
        return getLocalPorts().contains(port);
    }

    // or the wildcard address, for this machine's address
    public boolean isListeningOn(InetSocketAddress destination) {
        return localAddresses().stream().anyMatch(local -> local.getPort() == destination.getPort()
            && (local.getAddress().equals(destination.getAddress()) || local.getAddress().isAnyLocalAddress() && isThisMachine(destination)));
    }

    private static boolean isThisMachine(InetSocketAddress destination) {
        try {
            return NetworkInterface.getByInetAddress(destination.getAddress()) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    public void stop() {
        serverChannels.forEach(Channel::close);
    }
}
