package com.ixvonex.securedNetwork.universal.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

// Runs the plugin's tasks on background threads, on both platforms
public class Scheduler {

    // Threads of the plugin's tasks
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);

    // Runs the task as soon as a thread is free
    public void runAsync(Runnable task) {
        executor.execute(task);
    }

    // Runs the task after the delay
    // @param seconds - delay in seconds
    public void runLaterAsync(Runnable task, int seconds) {
        executor.schedule(task, seconds, TimeUnit.SECONDS);
    }

    // Stops the threads; waiting tasks do not run
    public void shutdown() {
        executor.shutdownNow();
    }
}
