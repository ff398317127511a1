package org.mockserver.netty.http3;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mockserver.closurecallback.websocketregistry.WebSocketClientRegistry;
import org.mockserver.configuration.Configuration;
import org.mockserver.grpc.GrpcProtoDescriptorStore;
import org.mockserver.grpc.GrpcStatusMapper;
import org.mockserver.grpc.GrpcStatusMapper.GrpcStatusCode;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;

import shaded_package.io.netty.buffer.ByteBuf;
import shaded_package.io.netty.buffer.Unpooled;
import shaded_package.io.netty.channel.ChannelHandlerContext;
import shaded_package.io.netty.handler.codec.http.FullHttpResponse;

/**
 * Writes one gRPC response on an HTTP/3 request stream: headers, the body as one length-prefixed
 * message and trailers carrying the gRPC status; and answers DEADLINE_EXCEEDED when the request's
 * grpc-timeout passes first.
 */
public class Http3GrpcResponseWriter extends Http3ResponseWriter {

    private static final Pattern GRPC_TIMEOUT = Pattern.compile("(\\d{1,8})([HMSmun])");

    private final ChannelHandlerContext ctx;
    private final String grpcService;
    private final String grpcMethod;

    public Http3GrpcResponseWriter(Configuration configuration,
                                   MockServerLogger mockServerLogger,
                                   ChannelHandlerContext ctx,
                                   GrpcProtoDescriptorStore descriptorStore,
                                   String grpcService,
                                   String grpcMethod,
                                   WebSocketClientRegistry webSocketClientRegistry) {
        super(configuration, mockServerLogger, ctx);
        this.ctx = ctx;
        this.grpcService = grpcService;
        this.grpcMethod = grpcMethod;
    }

    /**
     * Starts the deadline that the request's grpc-timeout header sets, if it has a valid one.
     */
    void startDeadline(HttpRequest request) {
        Matcher timeout = GRPC_TIMEOUT.matcher(request.getFirstHeader("grpc-timeout"));
        if (!timeout.matches()) {
            return;
        }
        TimeUnit unit = switch (timeout.group(2).charAt(0)) {
            case 'H' -> TimeUnit.HOURS;
            case 'M' -> TimeUnit.MINUTES;
            case 'S' -> TimeUnit.SECONDS;
            case 'm' -> TimeUnit.MILLISECONDS;
            case 'u' -> TimeUnit.MICROSECONDS;
            default -> TimeUnit.NANOSECONDS;
        };
        ctx.executor().schedule(() -> {
            if (claimForDeadline()) {
                writeGrpcError(GrpcStatusCode.DEADLINE_EXCEEDED, "deadline of " + grpcService + "/" + grpcMethod + " exceeded");
            }
        }, Long.parseLong(timeout.group(1)), unit);
    }

    /**
     * Takes the response for the deadline error if none has started; true when it did.
     */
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
            mockServerLogger.info("dropped gRPC response with status " + response.getStatusCode() + ": a response was already written");
        } else if (response.getStatusCode() == 200) {
            byte[] message = response.getBody().getBytes(StandardCharsets.UTF_8);
            // a message is prefixed with its compressed flag (0) and its length
            ByteBuf body = Unpooled.buffer(5 + message.length).writeByte(0).writeInt(message.length).writeBytes(message);
            FullHttpResponse grpcResponse = toNettyResponse(response, body);
            grpcResponse.headers().set("content-type", "application/grpc");
            grpcResponse.trailingHeaders().set("grpc-status", String.valueOf(GrpcStatusCode.OK.value()));
            send(grpcResponse);
        } else {
            writeGrpcError(GrpcStatusMapper.fromHttpStatus(response.getStatusCode()), status(response).reasonPhrase());
        }
    }

    private void writeGrpcError(GrpcStatusCode statusCode, String message) {
        FullHttpResponse error = toNettyResponse(new HttpResponse(), Unpooled.EMPTY_BUFFER);
        error.headers().set("content-type", "application/grpc");
        error.trailingHeaders().set("grpc-status", String.valueOf(statusCode.value()));
        if (message != null) {
            error.trailingHeaders().set("grpc-message", message);
        }
        send(error);
    }
}
