/*
 * Claim-and-transform logic for a stream's writers: every write first takes a single claim, and a
 * data-plane response then runs through the composite hooks on the scheduler before the
 * transport's write callback sends it. The transport plugs in three callbacks: the write itself, a
 * way to add data-plane headers, and a check for a reply another path already started, such as a
 * deadline. markDataPlane and markGenerated must come before writeResponse for the hooks to run
 * and see the flag.
 */
package org.mockserver.responsewriter;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.mockserver.extension.DataPlaneHooks;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;
import org.mockserver.scheduler.Scheduler;

/**
 * Owns a stream's claim, so that at most one response is written on it, and runs data-plane
 * responses through the hooks.
 */
public final class TransformingWrites {

    public interface Write {
        void write(HttpRequest request, HttpResponse response, boolean apiMapped);
    }

    private final DataPlaneHooks hooks;
    private final Scheduler scheduler;
    private final MockServerLogger mockServerLogger;
    private final Write write;
    private final BiConsumer<HttpRequest, HttpResponse> addDataPlaneHeaders;
    /**
     * Lets a reply begun outside this class count as a taken claim.
     */
    private final BooleanSupplier answeredElsewhere;
    private final AtomicBoolean claimed = new AtomicBoolean();
    /**
     * Null until markDataPlane is called; while null, writes skip the hooks.
     */
    private volatile HttpRequest dataPlaneRequest;
    private volatile boolean generated;

    public TransformingWrites(DataPlaneHooks hooks, Scheduler scheduler, MockServerLogger mockServerLogger, Write write,
                              BiConsumer<HttpRequest, HttpResponse> addDataPlaneHeaders, BooleanSupplier answeredElsewhere) {
        this.hooks = hooks;
        this.scheduler = scheduler;
        this.mockServerLogger = mockServerLogger;
        this.write = write;
        this.addDataPlaneHeaders = addDataPlaneHeaders;
        this.answeredElsewhere = answeredElsewhere;
    }

    public void markDataPlane(HttpRequest request) {
        dataPlaneRequest = request;
    }

    public void markGenerated() {
        generated = true;
    }

    public boolean isClaimed() {
        return claimed.get() || answeredElsewhere.getAsBoolean();
    }

    public boolean claimForFailure() {
        // Takes the claim without logging a drop; false when another path already answered.
        return !answeredElsewhere.getAsBoolean() && claimed.compareAndSet(false, true);
    }

    private boolean claim() {
        boolean won = claimForFailure();
        if (!won) {
            mockServerLogger.info("dropped a response: the stream was already answered");
        }
        return won;
    }

    public void writeResponse(HttpRequest request, HttpResponse response, boolean apiMapped) {
        if (!claim()) {
            return;
        }
        if (dataPlaneRequest == null) {
            write.write(request, response, apiMapped);
            return;
        }
        // Headers go on before the hooks so the hooks see them, and generated is read now rather
        // than when the task runs.
        addDataPlaneHeaders.accept(request, response);
        boolean wasGenerated = generated;
        // hooks may be slow, so they run off the stream's event loop
        scheduler.submit(() -> {
            HttpResponse transformed = response;
            try {
                transformed = hooks.beforeResponse(request, response, wasGenerated);
            } catch (RuntimeException e) {
                // A hook exception still leads to a write, using the response object that was
                // given to the hooks.
                mockServerLogger.error("a response hook failed; the response is written as it was", e);
            }
            write.write(request, transformed, apiMapped);
        });
    }

    public void untransformed(Runnable untransformedWrite) {
        if (claim()) {
            untransformedWrite.run();
        }
    }

    public void writeUntransformed(HttpRequest request, HttpResponse response) {
        if (claim()) {
            // Goes to the write callback with apiMapped true and no hooks.
            write.write(request, response, true);
        }
    }

    public void failUnanswered(Throwable throwable, BiConsumer<HttpRequest, String> failureWrite) {
        mockServerLogger.error("handling a request failed", throwable);
        // Taking the claim here makes later writeResponse and writeUntransformed calls drop their
        // responses. failureWrite runs whether or not this call won, and it gets the data-plane
        // request (null for other requests) and the message, which may be null.
        claimForFailure();
        failureWrite.accept(dataPlaneRequest, throwable.getMessage());
    }
}
