/*
 * Collects one request per HTTP/3 request stream and answers it once the client ends its side. The
 * first headers frame builds the request and picks a gRPC or plain writer by content-type, data
 * frames grow the body, and input closing chooses between the status endpoint, a CORS preflight
 * and the generated not-found reply. The callbacks arrive separately, so the request and writer
 * are kept in fields and every stream needs its own bridge.
 */
package org.mockserver.netty.http3;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;
import org.mockserver.netty.proxy.ProxiedDestination;
import org.mockserver.responsewriter.TransformingWriter;

import shaded_package.io.netty.channel.ChannelHandlerContext;
import shaded_package.io.netty.handler.codec.http3.Http3DataFrame;
import shaded_package.io.netty.handler.codec.http3.Http3Headers;
import shaded_package.io.netty.handler.codec.http3.Http3HeadersFrame;
import shaded_package.io.netty.handler.codec.http3.Http3RequestStreamInboundHandler;

/**
 * A request stream's inbound handler: reads the request and answers it from the control plane or
 * the data plane, through a transforming writer.
 */
public class Http3RequestBridge extends Http3RequestStreamInboundHandler {

    private final Http3Server server;
    private HttpRequest request;
    private TransformingWriter writer;

    Http3RequestBridge(Http3Server server) {
        this.server = server;
    }

    // the connection-specific fields that HTTP/3 forbids
    static boolean isForbiddenHttp3ResponseHeader(String lowercaseName, String value) {
        // The name is expected lowercased; te is allowed only with the value trailers, whatever
        // its case or surrounding spaces.
        return Set.of("connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade").contains(lowercaseName)
            || "te".equals(lowercaseName) && !"trailers".equalsIgnoreCase(value.trim());
    }

    @Override
    protected void channelRead(ChannelHandlerContext ctx, Http3HeadersFrame frame) {
        if (request != null) {
            return; // the request's trailers
        }
        Http3Headers fields = frame.headers();
        // an HTTP/3 request names scheme and authority: absolute form
        request = new HttpRequest().withMethod(fields.method().toString()).withPath(String.valueOf(fields.path()))
            .withSecure(true).withAbsoluteFormRequestTarget(true);
        fields.forEach(field -> {
            // Pseudo-header fields such as :method and :path start with a colon and stay out of
            // the header map.
            if (field.getKey().charAt(0) != ':') {
                request.getHeaders().add(field.getKey(), field.getValue());
            }
        });
        if (fields.authority() != null) {
            // The authority replaces any host field, so later host checks see what the client
            // addressed.
            request.getHeaders().set("host", fields.authority());
        }
        if (request.getFirstHeader("content-type").startsWith("application/grpc")) {
            // the path names /package.Service/Method
            String[] path = (request.getPath() + "/").split("/", -1);
            TransformingHttp3GrpcResponseWriter grpcWriter = new TransformingHttp3GrpcResponseWriter(server.configuration,
                server.mockServerLogger, ctx, server.descriptorStore, path[1], path[2], server.webSocketClientRegistry,
                server.scheduler, server.hooks);
            // Started as soon as the headers arrive, so the deadline counts from then and not from
            // the end of the body.
            grpcWriter.startDeadline(request);
            writer = grpcWriter;
        } else {
            writer = new TransformingHttp3ResponseWriter(server.configuration, server.mockServerLogger, ctx, server.scheduler, server.hooks);
        }
    }

    @Override
    protected void channelRead(ChannelHandlerContext ctx, Http3DataFrame frame) {
        request.withBody(request.getBody() + frame.content().toString(StandardCharsets.UTF_8));
        // This handler consumes the frame, so it releases the buffer itself.
        frame.release();
    }

    @Override
    protected void channelInputClosed(ChannelHandlerContext ctx) {
        try {
            // Answered only when the request is for this server and not aimed elsewhere; otherwise
            // it falls through to the not-found reply. The body lists the bound ports, as
            // {"ports":[8443]}, and is written without hooks.
            if ("PUT".equals(request.getMethod()) && "/mockserver/status".equals(request.getPath())
                && !ProxiedDestination.notForTheControlPlane(ctx.channel(), request.getHeaders(), server.httpState)
                && !ProxiedDestination.absoluteFormToAnotherHost(server, request)) {
                writer.writeUntransformed(request, new HttpResponse().withHeader("content-type", "application/json")
                    .withBody("{\"ports\":" + server.getLocalPorts() + "}"));
            } else if (server.configuration.corsEnabled() && "OPTIONS".equals(request.getMethod())
                && request.getHeaders().contains("origin") && request.getHeaders().contains("access-control-request-method")) {
                writer.writeDataPlanePreflightResponse(request);
            } else {
                // no mocks are held
                writer.markDataPlane(request);
                writer.markGenerated();
                writer.writeResponse(request, HttpResponse.notFoundResponse(), false);
            }
        } catch (RuntimeException e) {
            // Any runtime failure while answering goes to the writer's failUnanswered.
            writer.failUnanswered(e);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Before a reply has started, the writer can still send a failure; after that, or when the
        // headers never arrived and no writer exists, the stream is closed.
        if (writer != null && !((Http3ResponseWriter) writer).isResponseStarted()) {
            writer.failUnanswered(cause);
        } else {
            ctx.close();
        }
    }
}
