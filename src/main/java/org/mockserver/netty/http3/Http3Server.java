/*
 * Starts an HTTP/3 server on every given port at construction. Each port gets a UDP channel
 * carrying a QUIC codec, each QUIC connection an HTTP/3 connection handler, and each request
 * stream its own encoder plus an Http3RequestBridge. The bridges read the shared configuration,
 * logger, scheduler, state, stores and hooks from this object's package-visible fields. stop
 * closes the listening channels, then the hook scheduler, then the event loop group.
 */
package org.mockserver.netty.http3;

import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.TimeUnit;

import org.mockserver.closurecallback.websocketregistry.WebSocketClientRegistry;
import org.mockserver.configuration.Configuration;
import org.mockserver.extension.DataPlaneHooks;
import org.mockserver.grpc.GrpcProtoDescriptorStore;
import org.mockserver.lifecycle.LifeCycle;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.mock.HttpState;
import org.mockserver.scheduler.Scheduler;

import shaded_package.io.netty.bootstrap.Bootstrap;
import shaded_package.io.netty.channel.ChannelInitializer;
import shaded_package.io.netty.channel.EventLoopGroup;
import shaded_package.io.netty.channel.MultiThreadIoEventLoopGroup;
import shaded_package.io.netty.channel.nio.NioIoHandler;
import shaded_package.io.netty.channel.socket.nio.NioDatagramChannel;
import shaded_package.io.netty.handler.codec.http3.Http3;
import shaded_package.io.netty.handler.codec.http3.Http3ServerConnectionHandler;
import shaded_package.io.netty.handler.codec.quic.InsecureQuicTokenHandler;
import shaded_package.io.netty.handler.codec.quic.QuicChannel;
import shaded_package.io.netty.handler.codec.quic.QuicSslContext;
import shaded_package.io.netty.handler.codec.quic.QuicSslContextBuilder;
import shaded_package.io.netty.handler.codec.quic.QuicStreamChannel;
import shaded_package.io.netty.handler.ssl.util.SelfSignedCertificate;

/**
 * The HTTP/3 server: a QUIC listener per port, answering each request stream through an
 * {@link Http3RequestBridge}.
 */
public class Http3Server extends LifeCycle {

    final Configuration configuration = new Configuration();
    final MockServerLogger mockServerLogger = new MockServerLogger();
    final Scheduler scheduler = new Scheduler();
    final HttpState httpState = new HttpState();
    final GrpcProtoDescriptorStore descriptorStore = new GrpcProtoDescriptorStore();
    final WebSocketClientRegistry webSocketClientRegistry = new WebSocketClientRegistry();
    /**
     * One composite over every DataPlaneHooks provider found at construction.
     */
    final DataPlaneHooks hooks;
    final EventLoopGroup group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());

    public Http3Server(int... ports) throws Exception {
        // Providers are created once here; with none found, the composite returns the response
        // unchanged.
        List<DataPlaneHooks> found = ServiceLoader.load(DataPlaneHooks.class).stream().map(ServiceLoader.Provider::get).toList();
        // the hooks apply in turn
        hooks = (request, response, generated) -> {
            for (DataPlaneHooks hook : found) {
                // Providers are applied in ServiceLoader order, so the last one has the final say.
                response = hook.beforeResponse(request, response, generated);
            }
            return response;
        };
        // A fresh self-signed certificate on each start, so clients must accept it without
        // verification, as the tests do.
        SelfSignedCertificate certificate = new SelfSignedCertificate();
        QuicSslContext sslContext = QuicSslContextBuilder.forServer(certificate.key(), null, certificate.cert())
            .applicationProtocols(Http3.supportedApplicationProtocols()).build();
        ChannelInitializer<QuicStreamChannel> requestStream = new ChannelInitializer<>() {
            @Override
            protected void initChannel(QuicStreamChannel stream) {
                // A new bridge per stream keeps each stream's request and writer apart; the
                // encoder instance is shared.
                stream.pipeline().addLast(Http3HttpObjectEncoder.NAME, Http3HttpObjectEncoder.INSTANCE).addLast(new Http3RequestBridge(Http3Server.this));
            }
        };
        // Port 0 binds any free UDP port, and getLocalPorts reports the real one; sync makes a
        // bind failure throw from the constructor.
        for (int port : ports) {
            // Each connection idles out after 30 seconds and allows 10 MB in total, 1 MB per
            // stream and 100 client-opened bidirectional streams at a time.
            serverChannels.add(new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(Http3.newQuicServerCodecBuilder().tokenHandler(InsecureQuicTokenHandler.INSTANCE).sslContext(sslContext)
                    .maxIdleTimeout(30, TimeUnit.SECONDS).initialMaxData(10_000_000)
                    .initialMaxStreamDataBidirectionalRemote(1_000_000).initialMaxStreamsBidirectional(100)
                    .handler(new ChannelInitializer<QuicChannel>() {
                        @Override
                        protected void initChannel(QuicChannel connection) {
                            connection.pipeline().addLast(new Http3ServerConnectionHandler(requestStream));
                        }
                    }).build())
                .bind(port).sync().channel());
        }
        mockServerLogger.info("listening for HTTP/3 on ports " + getLocalPorts());
    }

    @Override
    public void stop() {
        super.stop();
        // ExecutorService shutdown still runs hook tasks already queued and refuses only new ones.
        scheduler.shutdown();
        group.shutdownGracefully();
    }

    // the event loop's threads keep it running
    public static void main(String... ports) throws Exception {
        // Each argument is parsed as a port before anything binds, so a non-numeric one throws
        // NumberFormatException.
        new Http3Server(Arrays.stream(ports).mapToInt(Integer::parseInt).toArray());
    }
}
