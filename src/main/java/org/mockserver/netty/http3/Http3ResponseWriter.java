/*
 * Writes a response once on an HTTP/3 stream by turning it into a Netty full response and flushing
 * it down the pipeline. An atomic flag is the stream's single claim: every write path, including
 * the subclasses' error and deadline paths, goes through startResponse, so the first caller writes
 * and the rest do nothing. CORS headers are added only when enabled, and then only to preflight
 * replies, API-mapped writes and data-plane header requests.
 */
package org.mockserver.netty.http3;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mockserver.configuration.Configuration;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;

import shaded_package.io.netty.buffer.ByteBuf;
import shaded_package.io.netty.buffer.Unpooled;
import shaded_package.io.netty.channel.ChannelHandlerContext;
import shaded_package.io.netty.handler.codec.http.DefaultFullHttpResponse;
import shaded_package.io.netty.handler.codec.http.FullHttpResponse;
import shaded_package.io.netty.handler.codec.http.HttpResponseStatus;
import shaded_package.io.netty.handler.codec.http.HttpVersion;

/**
 * Writes one response on an HTTP/3 request stream, through its {@link Http3HttpObjectEncoder}.
 */
public class Http3ResponseWriter {

    protected final MockServerLogger mockServerLogger;
    final ChannelHandlerContext ctx;
    private final Configuration configuration;
    /**
     * Set once, by the first successful startResponse, and never cleared.
     */
    private final AtomicBoolean responseStarted = new AtomicBoolean();

    public Http3ResponseWriter(Configuration configuration, MockServerLogger mockServerLogger, ChannelHandlerContext ctx) {
        this.configuration = configuration;
        this.mockServerLogger = mockServerLogger;
        this.ctx = ctx;
    }

    public void writeResponse(HttpRequest request, HttpResponse response, boolean apiMapped) {
        // Only API-mapped writes gain CORS headers here; data-plane callers add them through
        // addDataPlaneResponseHeaders.
        write(apiMapped ? addCorsHeaders(response) : response);
    }

    public void writeDataPlanePreflightResponse(HttpRequest request) {
        // An empty 200 carrying the CORS headers when CORS is on.
        write(addCorsHeaders(new HttpResponse()));
    }

    public void addDataPlaneResponseHeaders(HttpRequest request, HttpResponse response) {
        addCorsHeaders(response);
    }

    private HttpResponse addCorsHeaders(HttpResponse response) {
        if (configuration.corsEnabled()) {
            response.withHeader("access-control-allow-origin", "*").withHeader("access-control-allow-methods", "*")
                .withHeader("access-control-allow-headers", "*");
        }
        return response;
    }

    // not writeResponse, which a subclass routes back through its claim
    private void write(HttpResponse response) {
        if (startResponse()) {
            ctx.writeAndFlush(toNettyResponse(response, Unpooled.copiedBuffer(response.getBody(), StandardCharsets.UTF_8)));
        }
    }

    static FullHttpResponse toNettyResponse(HttpResponse response, ByteBuf content) {
        // The status code goes through Netty's valueOf, and every header of the model response is
        // copied across.
        FullHttpResponse nettyResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
            HttpResponseStatus.valueOf(response.getStatusCode()), content);
        nettyResponse.headers().add(response.getHeaders());
        return nettyResponse;
    }

    // takes the stream's one response
    final boolean startResponse() {
        // Compare-and-set lets exactly one of several threads, such as the event loop, the hook
        // pool and the deadline timer, win.
        return responseStarted.compareAndSet(false, true);
    }

    boolean isResponseStarted() {
        return responseStarted.get();
    }

    static void executeOnStreamEventLoop(ChannelHandlerContext ctx, MockServerLogger mockServerLogger, Runnable task) {
        // the event loop itself logs a task that throws
        try {
            // A rejected task, as when the executor is shutting down, is logged instead of thrown
            // to the caller.
            ctx.executor().execute(task);
        } catch (RejectedExecutionException e) {
            mockServerLogger.error("the stream event loop refused a task", e);
        }
    }
}
