/*
 * Routes every response write of the plain HTTP/3 writer through one TransformingWrites instance,
 * with writeWithoutHooks as the step that finally reaches the base writer. Marking, claim queries
 * and untransformed writes are delegated to that instance. A response counts as started as soon as
 * the instance holds its claim, even before the base writer has sent anything.
 */
package org.mockserver.netty.http3;

import org.mockserver.configuration.Configuration;
import org.mockserver.extension.DataPlaneHooks;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;
import org.mockserver.responsewriter.ControlPlaneFailureResponse;
import org.mockserver.responsewriter.TransformingWriter;
import org.mockserver.responsewriter.TransformingWrites;
import org.mockserver.scheduler.Scheduler;

import shaded_package.io.netty.channel.ChannelHandlerContext;

/**
 * HTTP/3 data plane writer: every response written here runs through the data-plane response
 * hooks via {@link TransformingWrites}, which owns the claim so at most one response is written.
 */
public class TransformingHttp3ResponseWriter extends Http3ResponseWriter implements TransformingWriter {

    private final TransformingWrites writes;

    public TransformingHttp3ResponseWriter(Configuration configuration,
                                           MockServerLogger mockServerLogger,
                                           ChannelHandlerContext ctx,
                                           Scheduler scheduler,
                                           DataPlaneHooks hooks) {
        super(configuration, mockServerLogger, ctx);
        this.writes = new TransformingWrites(hooks, scheduler, mockServerLogger,
            this::writeWithoutHooks, this::addDataPlaneResponseHeaders, () -> false);
    }

    /**
     * Goes to super.writeResponse directly, since this class's own writeResponse would loop back
     * into writes.
     */
    private void writeWithoutHooks(HttpRequest request, HttpResponse response, boolean apiMapped) {
        super.writeResponse(request, response, apiMapped);
    }

    @Override
    boolean isResponseStarted() {
        // A claim held by writes counts as started, so callers checking this see a pending hook
        // write as already answered.
        return writes.isClaimed() || super.isResponseStarted();
    }

    @Override
    public void writeResponse(HttpRequest request, HttpResponse response, boolean apiMapped) {
        writes.writeResponse(request, response, apiMapped);
    }

    @Override
    public void writeDataPlanePreflightResponse(HttpRequest request) {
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
        // the failure response is only written if no response has started yet
        writes.failUnanswered(throwable, (request, message) -> {
            // Uses the base check rather than this class's override, which also returns true while
            // writes is claimed, so only a response the base writer has itself started suppresses
            // the failure response.
            if (!super.isResponseStarted()) {
                // The failure response skips the hooks and is written with apiMapped false.
                writeWithoutHooks(request, ControlPlaneFailureResponse.dataPlaneFailureResponse(message), false);
            }
        });
    }

}
