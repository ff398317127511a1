/*
 * Frames a gRPC reply on an HTTP/3 stream. A 200 mock response becomes one length-prefixed message
 * with grpc-status 0; any other status becomes an empty body with a mapped grpc-status and a
 * grpc-message trailer. A timer started from the request's grpc-timeout races the normal reply for
 * the stream's single claim, taken through the base writer's startResponse, so whichever comes
 * first is the only reply written.
 */
package org.mockserver.netty.http3;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.mockserver.closurecallback.websocketregistry.WebSocketClientRegistry;
import org.mockserver.configuration.Configuration;
import org.mockserver.grpc.GrpcProtoDescriptorStore;
import org.mockserver.grpc.GrpcStatusMapper;
import org.mockserver.grpc.GrpcStatusMapper.GrpcStatusCode;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;

import shaded_package.io.netty.buffer.Unpooled;
import shaded_package.io.netty.channel.ChannelHandlerContext;
import shaded_package.io.netty.handler.codec.http.FullHttpResponse;
import shaded_package.io.netty.handler.codec.http.HttpResponseStatus;

/**
 * Writes one gRPC response on an HTTP/3 request stream, or DEADLINE_EXCEEDED when the request's
 * grpc-timeout passes first.
 */
public class Http3GrpcResponseWriter extends Http3ResponseWriter {

    /**
     * Ordered to match the unit letters H, M, S, m, u, n as startDeadline looks them up.
     */
    private static final TimeUnit[] GRPC_TIMEOUT_UNITS = {TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS,
        TimeUnit.MILLISECONDS, TimeUnit.MICROSECONDS, TimeUnit.NANOSECONDS};

    public Http3GrpcResponseWriter(Configuration configuration, MockServerLogger mockServerLogger, ChannelHandlerContext ctx,
                                   GrpcProtoDescriptorStore descriptorStore, String grpcService, String grpcMethod,
                                   WebSocketClientRegistry webSocketClientRegistry) {
        super(configuration, mockServerLogger, ctx);
    }

    void startDeadline(HttpRequest request) {
        String timeout = request.getFirstHeader("grpc-timeout");
        // At most eight digits and one unit letter, so parsing cannot overflow; an absent field
        // reads as empty and schedules nothing. For "100m" the last index is 3, and 'm' sits at 3
        // in "HMSmun", giving MILLISECONDS, so the error fires after 100 ms.
        if (timeout.matches("\\d{1,8}[HMSmun]")) {
            int unit = timeout.length() - 1;
            // The timer runs on the stream's own executor and writes only if no reply has started.
            ctx.executor().schedule(() -> {
                if (claimForDeadline()) {
                    writeGrpcError(GrpcStatusCode.DEADLINE_EXCEEDED, "deadline exceeded");
                }
            }, Long.parseLong(timeout.substring(0, unit)), GRPC_TIMEOUT_UNITS["HMSmun".indexOf(timeout.charAt(unit))]);
        }
    }

    // takes the response for the deadline error if none has started
    boolean claimForDeadline() {
        return startResponse();
    }

    void writeErrorResponseIfUnanswered(GrpcStatusCode statusCode, String message) {
        if (startResponse()) {
            writeGrpcError(statusCode, message);
        }
    }

    @Override
    public void writeResponse(HttpRequest request, HttpResponse response, boolean apiMapped) {
        if (!startResponse()) {
            return;
        }
        int status = response.getStatusCode();
        if (status != 200) {
            // For 404 this sends UNIMPLEMENTED with grpc-message Not Found.
            writeGrpcError(GrpcStatusMapper.fromHttpStatus(status), HttpResponseStatus.valueOf(status).reasonPhrase());
            return;
        }
        // Body "hi" is framed as byte 00, then 00 00 00 02 as a big-endian length, then its two
        // bytes.
        byte[] message = response.getBody().getBytes(StandardCharsets.UTF_8);
        // the message's prefix: compressed flag 0, then its length
        write(toNettyResponse(response, Unpooled.buffer().writeByte(0).writeInt(message.length).writeBytes(message)),
            GrpcStatusCode.OK, null);
    }

    private void writeGrpcError(GrpcStatusCode statusCode, String message) {
        // Error replies keep the default HTTP status 200 and an empty body; the gRPC status
        // travels in the trailers.
        write(toNettyResponse(new HttpResponse(), Unpooled.EMPTY_BUFFER), statusCode, message);
    }

    private void write(FullHttpResponse response, GrpcStatusCode statusCode, String message) {
        response.headers().set("content-type", "application/grpc");
        response.trailingHeaders().set("grpc-status", String.valueOf(statusCode.value()));
        // Only errors carry grpc-message; the OK path passes null.
        if (message != null) {
            response.trailingHeaders().set("grpc-message", message);
        }
        ctx.writeAndFlush(response);
    }
}
