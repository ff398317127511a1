package org.mockserver.netty.http3;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mockserver.configuration.Configuration;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;

import shaded_package.io.netty.buffer.Unpooled;
import shaded_package.io.netty.channel.ChannelHandlerContext;
import shaded_package.io.netty.handler.codec.http.DefaultFullHttpResponse;
import shaded_package.io.netty.handler.codec.http.FullHttpResponse;
import shaded_package.io.netty.handler.codec.http.HttpResponseStatus;
import shaded_package.io.netty.handler.codec.http.HttpVersion;

/**
 * Writes one response on an HTTP/3 request stream, as a Netty response that the stream's
 * {@link Http3HttpObjectEncoder} turns into frames.
 */
public class Http3ResponseWriter {

    private static final String CORS_HEADERS = "Allow, Content-Encoding, Content-Length, Content-Type, ETag, Expires, "
        + "Last-Modified, Location, Server, Vary, Authorization";

    protected final MockServerLogger mockServerLogger;
    private final Configuration configuration;
    private final ChannelHandlerContext ctx;
    private final AtomicBoolean responseStarted = new AtomicBoolean();

    public Http3ResponseWriter(Configuration configuration, MockServerLogger mockServerLogger, ChannelHandlerContext ctx) {
        this.configuration = configuration;
        this.mockServerLogger = mockServerLogger;
        this.ctx = ctx;
    }

    /**
     * Writes the response once per stream; an API response gets the CORS headers when CORS is on.
     */
    public void writeResponse(HttpRequest request, HttpResponse response, boolean apiMapped) {
        if (apiMapped) {
            addCorsHeaders(response);
        }
        write(response);
    }

    public void writeDataPlanePreflightResponse(HttpRequest request) {
        HttpResponse preflight = new HttpResponse();
        addCorsHeaders(preflight);
        write(preflight);
    }

    public void addDataPlaneResponseHeaders(HttpRequest request, HttpResponse response) {
        addCorsHeaders(response);
    }

    private void addCorsHeaders(HttpResponse response) {
        if (configuration.corsEnabled()) {
            response.withHeader("access-control-allow-origin", "*")
                .withHeader("access-control-allow-methods", "CONNECT, DELETE, GET, HEAD, OPTIONS, POST, PUT, PATCH, TRACE")
                .withHeader("access-control-allow-headers", CORS_HEADERS)
                .withHeader("access-control-expose-headers", CORS_HEADERS)
                .withHeader("access-control-max-age", "300");
        }
    }

    private void write(HttpResponse response) {
        if (startResponse()) {
            send(toNettyResponse(response, Unpooled.copiedBuffer(response.getBody(), StandardCharsets.UTF_8)));
        } else {
            mockServerLogger.info("dropped response with status " + response.getStatusCode() + ": a response was already written");
        }
    }

    static FullHttpResponse toNettyResponse(HttpResponse response, shaded_package.io.netty.buffer.ByteBuf content) {
        FullHttpResponse nettyResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status(response), content);
        response.getHeaders().forEach(nettyResponse.headers()::add);
        return nettyResponse;
    }

    static HttpResponseStatus status(HttpResponse response) {
        return response.getReasonPhrase() == null
            ? HttpResponseStatus.valueOf(response.getStatusCode())
            : new HttpResponseStatus(response.getStatusCode(), response.getReasonPhrase());
    }

    /**
     * Takes the stream's one response; true when no response had started before.
     */
    final boolean startResponse() {
        return responseStarted.compareAndSet(false, true);
    }

    boolean isResponseStarted() {
        return responseStarted.get();
    }

    final void send(Object message) {
        ctx.writeAndFlush(message).addListener(future -> {
            if (!future.isSuccess()) {
                mockServerLogger.error("writing the response failed", future.cause());
            }
        });
    }

    static void executeOnStreamEventLoop(ChannelHandlerContext ctx, MockServerLogger mockServerLogger, Runnable task) {
        try {
            ctx.executor().execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    mockServerLogger.error("task on the stream event loop failed", e);
                }
            });
        } catch (RejectedExecutionException e) {
            mockServerLogger.error("the stream event loop refused a task", e);
        }
    }
}
