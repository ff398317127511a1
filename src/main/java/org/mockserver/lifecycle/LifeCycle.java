package org.mockserver.lifecycle;

import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import shaded_package.io.netty.channel.Channel;

/**
 * The base of the server: keeps the channels it listens on and closes them on stop.
 */
public abstract class LifeCycle {

    protected final List<Channel> serverChannels = new CopyOnWriteArrayList<>();

    public List<Integer> getLocalPorts() {
        return serverChannels.stream().map(channel -> localAddress(channel).getPort()).collect(Collectors.toList());
    }

    public boolean isListeningOnPort(int port) {
        return getLocalPorts().contains(port);
    }

    /**
     * True when a listening channel has the destination's port and either its address or, while
     * the destination's address belongs to this machine, the wildcard address.
     */
    public boolean isListeningOn(InetSocketAddress destination) {
        for (Channel channel : serverChannels) {
            InetSocketAddress local = localAddress(channel);
            if (local.getPort() == destination.getPort()
                && (local.getAddress().equals(destination.getAddress())
                || local.getAddress().isAnyLocalAddress() && isThisMachine(destination))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isThisMachine(InetSocketAddress destination) {
        try {
            return destination.getAddress() != null && NetworkInterface.getByInetAddress(destination.getAddress()) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    private static InetSocketAddress localAddress(Channel channel) {
        return (InetSocketAddress) channel.localAddress();
    }

    public void stop() throws InterruptedException {
        for (Channel channel : serverChannels) {
            channel.close().sync();
        }
        serverChannels.clear();
    }
}
