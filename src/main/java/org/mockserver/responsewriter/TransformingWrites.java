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
 * responses through the hooks before they are written.
 */
public final class TransformingWrites {

    /**
     * The plain write that puts a response on the stream.
     */
    public interface Write {
        void write(HttpRequest request, HttpResponse response, boolean apiMapped);
    }

    private final DataPlaneHooks hooks;
    private final Scheduler scheduler;
    private final MockServerLogger mockServerLogger;
    private final Write write;
    private final BiConsumer<HttpRequest, HttpResponse> dataPlaneHeaders;
    private final BooleanSupplier answeredElsewhere;
    private final AtomicBoolean claimed = new AtomicBoolean();
    private volatile HttpRequest dataPlaneRequest;
    private volatile boolean generated;

    public TransformingWrites(DataPlaneHooks hooks, Scheduler scheduler, MockServerLogger mockServerLogger, Write write,
                              BiConsumer<HttpRequest, HttpResponse> dataPlaneHeaders, BooleanSupplier answeredElsewhere) {
        this.hooks = hooks;
        this.scheduler = scheduler;
        this.mockServerLogger = mockServerLogger;
        this.write = write;
        this.dataPlaneHeaders = dataPlaneHeaders;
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

    /**
     * Takes the claim if it is free; true when this call won it.
     */
    public boolean claimForFailure() {
        return !answeredElsewhere.getAsBoolean() && claimed.compareAndSet(false, true);
    }

    private boolean claim(HttpResponse response) {
        if (claimForFailure()) {
            return true;
        }
        mockServerLogger.info("dropped response with status " + response.getStatusCode() + ": the stream was already answered");
        return false;
    }

    public void writeResponse(HttpRequest request, HttpResponse response, boolean apiMapped) {
        if (!claim(response)) {
            return;
        }
        if (dataPlaneRequest == null) {
            write.write(request, response, apiMapped);
            return;
        }
        dataPlaneHeaders.accept(request, response);
        boolean wasGenerated = generated;
        // hooks may be slow, so they run off the stream's event loop
        scheduler.submit(() -> {
            HttpResponse transformed = response;
            try {
                transformed = hooks.beforeResponse(request, response, wasGenerated);
            } catch (RuntimeException e) {
                mockServerLogger.error("response hook failed, writing the response as it was", e);
            }
            write.write(request, transformed, apiMapped);
        });
    }

    public void untransformed(Runnable untransformedWrite) {
        if (claimForFailure()) {
            untransformedWrite.run();
        }
    }

    /**
     * Writes an answer of the control plane's API, without the hooks.
     */
    public void writeUntransformed(HttpRequest request, HttpResponse response) {
        if (claim(response)) {
            write.write(request, response, true);
        }
    }

    /**
     * Hands the data-plane request (null if none) and the failure's message to the failure writer,
     * which checks itself that nothing was written yet.
     */
    public void failUnanswered(Throwable throwable, BiConsumer<HttpRequest, String> failureWrite) {
        mockServerLogger.error("request failed before it was answered", throwable);
        claimForFailure();
        failureWrite.accept(dataPlaneRequest, throwable.getMessage());
    }
}
