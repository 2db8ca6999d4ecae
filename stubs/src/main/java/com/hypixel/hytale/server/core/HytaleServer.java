// Stand-in for the Hytale server API (not the real server): the server's shared scheduler (daemon threads).
package com.hypixel.hytale.server.core;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public final class HytaleServer {
    private static final AtomicInteger THREADS = new AtomicInteger();

    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = new ScheduledThreadPoolExecutor(2, r -> {
        Thread t = new Thread(r, "HytaleServer-Scheduler-" + THREADS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private HytaleServer() {}
}
