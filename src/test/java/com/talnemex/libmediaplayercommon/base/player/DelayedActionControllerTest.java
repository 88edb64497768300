/*
 * Tests DelayedActionController on the Robolectric main looper, whose clock the test advances by
 * hand. The controller is built with a first delay and a minimum interval. It runs only the latest
 * task of a burst once the delay passes, spaces later runs by the interval, and drops a pending
 * task on clearTasks.
 */
package com.talnemex.libmediaplayercommon.base.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talnemex.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class DelayedActionControllerTest {

    /**
     * Names of the tasks in the order they ran.
     */
    private final List<String> mRuns = new ArrayList<>();

    private Runnable task(final String name) {
        return () -> mRuns.add(name);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aBurstRunsOnlyItsLastTaskAfterTheDelay() {
        // A 100 ms delay and a 1000 ms interval.
        final DelayedActionController controller = new DelayedActionController(100, 1000, TimeUnit.MILLISECONDS);
        controller.postTask(task("a"));
        controller.postTask(task("b"));
        controller.postTask(task("c"));
        // 99 ms is just short of the delay. The next millisecond runs only c, the last task
        // posted, and leaves nothing pending.
        idleFor(99);
        assertEquals(List.of(), mRuns);
        idleFor(1);
        assertEquals(List.of("c"), mRuns);
        assertFalse(controller.hasTasks());
    }

    @Test
    public void theNextTaskWaitsTheIntervalAndClearingDropsAPendingOne() {
        // as the player delivers video size changes: at once, but at most one per 2 s
        final DelayedActionController controller = new DelayedActionController(0, 2, TimeUnit.SECONDS);
        controller.postTask(task("a"));
        // With a zero delay, idleFor(0) runs a at once. Task b must then wait out the 2 s interval
        // from that run, so it runs at 1999 + 1 ms.
        idleFor(0);
        controller.postTask(task("b"));
        idleFor(1999);
        assertEquals(List.of("a"), mRuns);
        idleFor(1);
        assertEquals(List.of("a", "b"), mRuns);

        // Task c is posted right after b ran, so it waits on the interval, and clearTasks drops it
        // before it can run.
        controller.postTask(task("c"));
        controller.clearTasks();
        idleFor(5000);
        assertEquals(List.of("a", "b"), mRuns);
        assertFalse(controller.hasTasks());
    }
}
