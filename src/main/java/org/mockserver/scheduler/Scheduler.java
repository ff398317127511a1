/*
 * Runs submitted tasks on a fixed pool of two threads; extra tasks queue, and shutdown refuses new
 * ones while queued ones still run.
 */
package org.mockserver.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks, such as response hooks, off the event loop.
 */
public class Scheduler {

    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    public void submit(Runnable task) {
        executor.submit(task);
    }

    public void shutdown() {
        executor.shutdown();
    }
}
