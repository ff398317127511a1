package org.mockserver.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks off the event loop, so that slow work such as response hooks never blocks it.
 */
public class Scheduler {

    private final ExecutorService executor = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public void submit(Runnable task) {
        executor.submit(task);
    }

    /**
     * Stops taking tasks and waits a little for those already taken to finish.
     */
    public void shutdown() throws InterruptedException {
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.SECONDS);
    }
}
