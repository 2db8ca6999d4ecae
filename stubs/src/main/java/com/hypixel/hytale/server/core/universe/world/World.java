// Stand-in for the Hytale server API (not the real server): a world: its entity store and its own thread, ticking every 50 ms once started.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class World {
    private final String name;
    private final EntityStore entityStore;
    private final ScheduledExecutorService thread;
    private volatile Thread worldThread;
    private ScheduledFuture<?> ticking;
    private final GameplayConfig gameplayConfig = new GameplayConfig();

    public World(String name) {
        this.name = name;
        this.entityStore = new EntityStore(this);
        this.thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "WorldThread - " + name);
            t.setDaemon(true);
            worldThread = t;
            return t;
        });
    }

    public String getName() { return name; }

    public EntityStore getEntityStore() { return entityStore; }

    /** Queues the task on the world thread; throws RejectedExecutionException once the world has shut down. */
    public void execute(Runnable task) {
        if (thread.isShutdown()) throw new RejectedExecutionException("world " + name + " has shut down");
        thread.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                System.out.println("[SEVERE] [World] task failed: " + e);
                e.printStackTrace(System.out);
            }
        });
    }

    public boolean isInThread() { return Thread.currentThread() == worldThread; }

    public void tick(float dt) { entityStore.getStore().tick(dt); }

    public synchronized void startTicking() {
        if (ticking == null) ticking = thread.scheduleAtFixedRate(() -> {
            try {
                tick(0.05f);
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopTicking() {
        if (ticking != null) ticking.cancel(false);
        ticking = null;
    }

    public void shutdown() {
        stopTicking();
        thread.shutdown();
    }

    public GameplayConfig getGameplayConfig() { return gameplayConfig; }

    public static class GameplayConfig {
        private final WorldConfig worldConfig = new WorldConfig();

        public WorldConfig getWorldConfig() { return worldConfig; }
    }

    public static class WorldConfig {
        public boolean isRootInteractionAllowed(RootInteraction root) { return true; }
    }
}
