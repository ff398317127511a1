/*
 * Starts one real HTTP/3 server on a free port and one QUIC client connection, then sends each
 * request on a fresh request stream and asserts on the text of the frames that come back.
 * MarkingHook is loaded by the server's ServiceLoader and marks every data-plane response, so the
 * tests can see whether the hooks ran and with which generated flag. Other tests drive the bridge,
 * writers and destination checks directly, some through an EmbeddedChannel. server, port and
 * connection are static, set once before all tests and stopped after them.
 */
package org.mockserver.netty.http3;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockserver.extension.DataPlaneHooks;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;
import org.mockserver.netty.proxy.ProxiedDestination;

import shaded_package.io.netty.bootstrap.Bootstrap;
import shaded_package.io.netty.channel.ChannelHandlerContext;
import shaded_package.io.netty.channel.embedded.EmbeddedChannel;
import shaded_package.io.netty.channel.socket.nio.NioDatagramChannel;
import shaded_package.io.netty.handler.codec.http3.DefaultHttp3HeadersFrame;
import shaded_package.io.netty.handler.codec.http3.Http3;
import shaded_package.io.netty.handler.codec.http3.Http3ClientConnectionHandler;
import shaded_package.io.netty.handler.codec.http3.Http3DataFrame;
import shaded_package.io.netty.handler.codec.http3.Http3HeadersFrame;
import shaded_package.io.netty.handler.codec.http3.Http3RequestStreamInboundHandler;
import shaded_package.io.netty.handler.codec.quic.QuicChannel;
import shaded_package.io.netty.handler.codec.quic.QuicSslContextBuilder;
import shaded_package.io.netty.handler.codec.quic.QuicStreamChannel;
import shaded_package.io.netty.handler.ssl.util.InsecureTrustManagerFactory;

class Http3ServerTest {

    // found through META-INF/services; outlasts a grpc-timeout
    public static class MarkingHook implements DataPlaneHooks {
        @Override
        public HttpResponse beforeResponse(HttpRequest request, HttpResponse response, boolean generated) {
            // Only requests with a grpc-timeout field are slowed, by 500 ms, which is longer than
            // the gRPC test's 100 ms deadline, so the deadline reply comes first.
            if (!request.getFirstHeader("grpc-timeout").isEmpty()) {
                LockSupport.parkNanos(500_000_000L);
            }
            // The not-found test expects the connection field added here to be absent from what
            // the client receives.
            return response.withHeader("x-hook", "generated " + generated).withHeader("connection", "close");
        }
    }

    private static Http3Server server;
    private static int port;
    private static QuicChannel connection;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server bind any free port, which is then read back for the client.
        server = new Http3Server(0);
        port = server.getLocalPorts().get(0);
        // The client reuses the server's event loop group, trusts any certificate so it accepts
        // the self-signed one, and offers the HTTP/3 protocols the server expects.
        connection = QuicChannel.newBootstrap(new Bootstrap().group(server.group).channel(NioDatagramChannel.class)
                .handler(Http3.newQuicClientCodecBuilder().initialMaxData(100_000).initialMaxStreamDataBidirectionalLocal(100_000)
                    .sslContext(QuicSslContextBuilder.forClient().trustManager(InsecureTrustManagerFactory.INSTANCE)
                        .applicationProtocols(Http3.supportedApplicationProtocols()).build()).build())
                .bind(0).sync().channel())
            .handler(new Http3ClientConnectionHandler()).remoteAddress(new InetSocketAddress("127.0.0.1", port)).connect().get();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Fields come as name, value pairs. Headers frames, trailers included, are appended as text,
     * data frames as UTF-8. The client handler closes the stream when the server's side ends,
     * which ends the 10-second wait; the wait's result is not checked.
     */
    private static String send(String method, String path, String authority, String... fields) throws Exception {
        StringBuilder response = new StringBuilder();
        QuicStreamChannel stream = Http3.newRequestStream(connection, new Http3RequestStreamInboundHandler() {
            @Override
            protected void channelRead(ChannelHandlerContext ctx, Http3HeadersFrame frame) {
                response.append(frame.headers());
            }

            @Override
            protected void channelRead(ChannelHandlerContext ctx, Http3DataFrame frame) {
                response.append(frame.content().toString(StandardCharsets.UTF_8));
                frame.release();
            }

            @Override
            protected void channelInputClosed(ChannelHandlerContext ctx) {
                ctx.close();
            }
        }).sync().getNow();
        DefaultHttp3HeadersFrame request = new DefaultHttp3HeadersFrame();
        request.headers().method(method).path(path).authority(authority).scheme("https");
        for (int i = 0; i < fields.length; i += 2) {
            request.headers().add(fields[i], fields[i + 1]);
        }
        // Shutting the output right after the headers ends the request with an empty body, which
        // lets the server answer.
        stream.writeAndFlush(request).addListener(QuicStreamChannel.SHUTDOWN_OUTPUT);
        stream.closeFuture().await(10, TimeUnit.SECONDS);
        return response.toString();
    }

    private static void assertContains(String actual, String expected) {
        assertTrue(actual.contains(expected), actual);
    }

    @Test
    void answersTheDataPlaneWithTheNotFoundResponseThroughTheHooks() throws Exception {
        // A plain GET gets the generated 404, and the hook saw generated true.
        assertContains(send("GET", "/", "localhost"), "[:status: 404, server: mockserver-http3, x-hook: generated true]");
    }

    @Test
    void answersTheStatusOnTheControlPlaneOnlyForThisHost() throws Exception {
        // Addressed to this server's own host and port, the status endpoint returns the ports
        // JSON; addressed to another host, it falls through to the data-plane 404.
        assertContains(send("PUT", "/mockserver/status", "localhost:" + port), "application/json]{\"ports\":[" + port + "]}");
        assertContains(send("PUT", "/mockserver/status", "example.test:443"), ":status: 404");
    }

    @Test
    void answersGrpcWithTheMappedStatusOrTheDeadline() throws Exception {
        // The generated 404 maps to grpc-status 12; with grpc-timeout 100m the deadline fires
        // while MarkingHook is still parked, so the client sees status 4.
        assertContains(send("POST", "/test.Service/Method", "localhost", "content-type", "application/grpc"), "[grpc-status: 12");
        assertContains(send("POST", "/test.Service/Method", "localhost", "content-type", "application/grpc", "grpc-timeout", "100m"), "[grpc-status: 4,");
    }

    @Test
    void writesTheFailureResponseOnlyWhileNothingWasWritten() {
        // The bridge is the last handler, so writes from its context pass through the encoder into
        // the outbound queue.
        EmbeddedChannel channel = new EmbeddedChannel(Http3HttpObjectEncoder.INSTANCE, new Http3RequestBridge(server));
        TransformingHttp3ResponseWriter writer = new TransformingHttp3ResponseWriter(server.configuration,
            server.mockServerLogger, channel.pipeline().lastContext(), server.scheduler, server.hooks);

        // The first failure writes a 500 with body boom; the second failure and the later write
        // must add nothing more.
        writer.failUnanswered(new IllegalStateException("boom"));
        writer.failUnanswered(new IllegalStateException("again"));
        writer.writeResponse(null, new HttpResponse(), false);

        assertEquals("500", ((Http3HeadersFrame) channel.readOutbound()).headers().status().toString());
        assertEquals("boom", ((Http3DataFrame) channel.readOutbound()).content().toString(StandardCharsets.UTF_8));
        assertNull(channel.readOutbound());
    }

    @Test
    void decidesWhetherADestinationIsAnotherHost() {
        EmbeddedChannel channel = new EmbeddedChannel();
        // A tunnel to the loopback literal does not count as another host, while an unresolved
        // name does.
        ProxiedDestination.rememberTunnelDestination(channel, server, new InetSocketAddress("127.0.0.1", 443));
        assertFalse(ProxiedDestination.tunnelledToAnotherHost(channel));
        ProxiedDestination.rememberTunnelDestination(channel, server, InetSocketAddress.createUnresolved("example.test", 443));
        assertTrue(ProxiedDestination.tunnelledToAnotherHost(channel));

        // Another port on a named host counts as another host; this server's own port, an empty
        // host, a non-numeric or zero port and an unclosed bracket do not.
        assertTrue(toAnotherHost("example.test:" + (port + 1)));
        for (String host : new String[]{"example.test:" + port, "", "example.test:abc", "example.test:0", "[2001:db8::1:443"}) {
            assertFalse(toAnotherHost(host), host);
        }
    }

    private static boolean toAnotherHost(String host) {
        return ProxiedDestination.absoluteFormToAnotherHost(server, new HttpRequest().withAbsoluteFormRequestTarget(true).withHeader("host", host));
    }
}
