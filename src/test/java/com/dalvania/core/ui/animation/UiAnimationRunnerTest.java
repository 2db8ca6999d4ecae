/*
 * Checks easing curves looked up by name and by type, and that UiAnimationRunner.run feeds eased
 * progress values to a callback, ending at exactly 1.
 */
package com.dalvania.core.ui.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class UiAnimationRunnerTest {
    @Test
    void easeInIsQuadratic() {
        // At t = 0.5, ease-in quad gives 0.25, cubic gives 0.125, and ease-out gives 1 - (1 -
        // 0.5)^2 = 0.75. Both "EaseIn" after normalize and "ease-in-quad" select the quadratic
        // curve.
        assertEquals(0.25, Easing.apply(Easing.normalize("EaseIn"), 0.5), 1e-6);
        assertEquals(0.25, Easing.apply("ease-in-quad", 0.5), 1e-6);
        assertEquals(0.125, Easing.apply(Easing.Type.IN_CUBIC, 0.5), 1e-6);
        assertEquals(0.75, Easing.apply(Easing.Type.OUT, 0.5), 1e-6);
    }

    @Test
    void runnerDeliversEasedFramesEndingAtOne() throws InterruptedException {
        List<Double> frames = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(2);
        // Frames may arrive off the test thread, so the list is copy-on-write and the latch waits
        // up to 2 s for two calls. The first frame is ease-in of 0.5 and the last is 1.
        UiAnimationRunner.run(new UiAnimationRunner.Spec(0.1, "EaseIn", 20, 50), value -> {
            frames.add(value);
            done.countDown();
        });
        assertTrue(done.await(2, TimeUnit.SECONDS));
        assertEquals(0.25, frames.get(0), 1e-6);
        assertEquals(1.0, frames.get(1), 1e-9);

        List<Double> instant = new CopyOnWriteArrayList<>();
        // With zero values the single frame of 1.0 is already there when run returns, since it is
        // checked without waiting.
        UiAnimationRunner.run(new UiAnimationRunner.Spec(0, "EaseIn", 0, 50), instant::add);
        assertEquals(List.of(1.0), instant);
    }
}
