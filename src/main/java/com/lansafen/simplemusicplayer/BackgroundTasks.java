/*
 * Runs submitted jobs on a fixed pool of three daemon threads named smp-worker-N, with N counting
 * up. Extra jobs queue until a thread is free, and the daemon flag keeps the pool from holding the
 * JVM open at exit.
 */
package com.lansafen.simplemusicplayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared daemon-thread pool for small background jobs.
 */
public final class BackgroundTasks {

    private static final int POOL_SIZE = 3;

    private static final AtomicInteger THREAD_ID = new AtomicInteger();

    private static final ExecutorService POOL = Executors.newFixedThreadPool(POOL_SIZE, r -> {
        Thread t = new Thread(r, "smp-worker-" + THREAD_ID.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    public static void run(Runnable task) {
        POOL.execute(task);
    }

    private BackgroundTasks() {}
}
