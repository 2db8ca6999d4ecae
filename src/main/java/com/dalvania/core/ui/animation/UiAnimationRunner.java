/*
 * Plays an eased animation by calling a frame callback with values from 0 to 1 on one shared
 * daemon scheduler thread. run turns a Spec into a step count and schedules a fixed-rate task that
 * passes step/steps through Easing. It returns a Handle that stops the task, and the task also
 * cancels itself after the last step.
 */
package com.dalvania.core.ui.animation;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class UiAnimationRunner {

    public record Spec(
            double durationSeconds,
            @Nullable String timing,
            long initialDelayMillis,
            long frameMillis
    ) {
        /**
         * The step count is duration divided by frame length, rounded, and at least 1. For
         * example, 0.5 s at 16 ms gives 500 / 16 = 31.25, so 31 frames.
         */
        public int steps() {
            if (durationSeconds <= 0D) {
                return 1;
            }
            double frameSeconds = Math.max(1L, frameMillis) / 1000.0D;
            return Math.max(1, (int) Math.round(durationSeconds / frameSeconds));
        }
    }

    public interface Handle {
        Handle EMPTY = () -> {
        };

        void cancel();
    }

    /**
     * All animations share this one thread, so frame callbacks run one at a time. The daemon flag
     * keeps the thread from holding the JVM open.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "EnsCore-UI-Animation");
        thread.setDaemon(true);
        return thread;
    });

    private UiAnimationRunner() {
    }

    @Nonnull
    public static Handle run(@Nonnull Spec spec, @Nonnull DoubleConsumer frame) {
        // A zero or negative duration reports the end value at once on the caller's thread and
        // schedules nothing.
        if (spec.durationSeconds() <= 0D) {
            frame.accept(1D);
            return Handle.EMPTY;
        }

        int steps = spec.steps();
        if (steps <= 0) {
            frame.accept(1D);
            return Handle.EMPTY;
        }

        RunningHandle handle = new RunningHandle();
        // The one-element array gives the lambda a counter it can change; only the scheduler
        // thread touches it.
        final int[] step = { 0 };
        // The period is at least 1 ms, as in steps(), because scheduleAtFixedRate rejects a zero
        // or negative period.
        ScheduledFuture<?> future = EXECUTOR.scheduleAtFixedRate(() -> {
            int currentStep = ++step[0];
            // The last step gives exactly 1, which Easing returns unchanged, so a completed
            // animation ends on 1.
            double linearProgress = Math.min(1D, currentStep / (double) steps);
            frame.accept(Easing.apply(spec.timing(), linearProgress));
            if (currentStep >= steps) {
                handle.cancel();
            }
        }, spec.initialDelayMillis(), Math.max(1L, spec.frameMillis()), TimeUnit.MILLISECONDS);
        handle.setFuture(future);
        return handle;
    }

    private static final class RunningHandle implements Handle {
        @Nullable
        private ScheduledFuture<?> future;
        private boolean cancelled;

        private synchronized void setFuture(@Nonnull ScheduledFuture<?> future) {
            // A cancel that came first (such as the last frame, run before this call) stops it now.
            if (cancelled) {
                future.cancel(false);
                return;
            }
            this.future = future;
        }

        @Override
        public synchronized void cancel() {
            cancelled = true;
            ScheduledFuture<?> current = future;
            if (current != null) {
                current.cancel(false);
                future = null;
            }
        }
    }
}
