/*
 * Wraps the HTTP/3 gRPC writer so that response writes, preflight writes, data-plane marking,
 * claim queries and failure handling all go through one TransformingWrites instance built in the
 * constructor. That instance is given writeWithoutHooks as its final write step, so a response
 * passes the hooks and then reaches the base writer's writeResponse. The error paths (deadline and
 * unanswered failure) first take the failure claim on that shared instance, and only then write a
 * gRPC error status on the stream's event loop.
 */
package org.mockserver.netty.http3;

import org.mockserver.closurecallback.websocketregistry.WebSocketClientRegistry;
import org.mockserver.configuration.Configuration;
import org.mockserver.extension.DataPlaneHooks;
import org.mockserver.grpc.GrpcProtoDescriptorStore;
import org.mockserver.grpc.GrpcStatusMapper;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;
import org.mockserver.responsewriter.TransformingWriter;
import org.mockserver.responsewriter.TransformingWrites;
import org.mockserver.scheduler.Scheduler;

import shaded_package.io.netty.channel.ChannelHandlerContext;

/**
 * HTTP/3 gRPC data plane writer: a {@link Http3GrpcResponseWriter} whose responses run through the
 * data-plane response hooks via {@link TransformingWrites}, which owns the claim so at most one
 * response is written. Error responses (deadline, unanswered failure) are written untransformed on
 * the stream event loop.
 */
public class TransformingHttp3GrpcResponseWriter extends Http3GrpcResponseWriter implements TransformingWriter {

    private final ChannelHandlerContext ctx;
    private final TransformingWrites writes;

    public TransformingHttp3GrpcResponseWriter(Configuration configuration,
                                               MockServerLogger mockServerLogger,
                                               ChannelHandlerContext ctx,
                                               GrpcProtoDescriptorStore descriptorStore,
                                               String grpcService,
                                               String grpcMethod,
                                               WebSocketClientRegistry webSocketClientRegistry,
                                               Scheduler scheduler,
                                               DataPlaneHooks hooks) {
        super(configuration, mockServerLogger, ctx, descriptorStore, grpcService, grpcMethod, webSocketClientRegistry);
        this.ctx = ctx;
        // writeWithoutHooks is the sink TransformingWrites calls once the hooks have run, and
        // addDataPlaneResponseHeaders is handed over as its header step.
        this.writes = new TransformingWrites(hooks, scheduler, mockServerLogger,
            this::writeWithoutHooks, this::addDataPlaneResponseHeaders, () -> false);
    }

    /**
     * Calls super.writeResponse directly, because going through this class's writeResponse would
     * send the response back into writes instead of to the stream.
     */
    private void writeWithoutHooks(HttpRequest request, HttpResponse response, boolean apiMapped) {
        super.writeResponse(request, response, apiMapped);
    }

    @Override
    boolean claimForDeadline() {
        // The base claim is taken first; if it fails, the hooks claim is left untouched and the
        // deadline path does nothing more.
        if (!super.claimForDeadline()) {
            return false;
        }
        // the deadline error is the stream's answer: claiming keeps any later hook write from
        // preempting it
        writes.claimForFailure();
        // Returns true once the base claim succeeded, whatever claimForFailure returned.
        return true;
    }

    @Override
    void writeErrorResponseIfUnanswered(GrpcStatusMapper.GrpcStatusCode statusCode, String message) {
        // Only a caller that wins the failure claim writes the error, so a second failure, or a
        // response that already holds the claim, produces no extra write.
        if (writes.claimForFailure()) {
            writeErrorOnStreamLoop(statusCode, message);
        }
    }

    // error writes run on the stream event loop; from any other thread they are scheduled onto it
    private void writeErrorOnStreamLoop(GrpcStatusMapper.GrpcStatusCode statusCode, String message) {
        if (ctx.executor().inEventLoop()) {
            // Calls the base method directly, so the claimForFailure check in this override is not
            // run a second time.
            super.writeErrorResponseIfUnanswered(statusCode, message);
        } else {
            Http3ResponseWriter.executeOnStreamEventLoop(ctx, mockServerLogger,
                () -> super.writeErrorResponseIfUnanswered(statusCode, message));
        }
    }

    @Override
    public void writeResponse(HttpRequest request, HttpResponse response, boolean apiMapped) {
        writes.writeResponse(request, response, apiMapped);
    }

    @Override
    public void writeDataPlanePreflightResponse(HttpRequest request) {
        // The preflight answer is routed through writes.untransformed instead of straight to the
        // base writer, and runs the base preflight write without the response hooks.
        writes.untransformed(() -> super.writeDataPlanePreflightResponse(request));
    }

    @Override
    public void markDataPlane(HttpRequest request) {
        writes.markDataPlane(request);
    }

    @Override
    public void markGenerated() {
        writes.markGenerated();
    }

    @Override
    public boolean isClaimed() {
        return writes.isClaimed();
    }

    @Override
    public void writeUntransformed(HttpRequest request, HttpResponse response) {
        writes.writeUntransformed(request, response);
    }

    @Override
    public void failUnanswered(Throwable throwable) {
        // The request passed to the callback is ignored: every unanswered failure becomes an
        // INTERNAL gRPC status carrying the message, written through the same event-loop path as
        // the other errors.
        writes.failUnanswered(throwable, (request, message) ->
            writeErrorOnStreamLoop(GrpcStatusMapper.GrpcStatusCode.INTERNAL, message));
    }

}
