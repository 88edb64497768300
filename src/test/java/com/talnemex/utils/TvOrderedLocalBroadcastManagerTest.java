/*
 * Checks the ordered delivery of TvOrderedLocalBroadcastManager through its
 * TvLocalBroadcastManager type. Receivers registered with a priority get a broadcast from the
 * highest priority down; one that calls setBroadcastAborted stops delivery to the rest, and
 * unregistering it restores the full order. A receiver with a negative priority is expected to run
 * on another thread with the intent's extras intact, so that test waits on a latch instead of
 * asserting right after sendBroadcast.
 */
package com.talnemex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

import com.talnemex.TestApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class TvOrderedLocalBroadcastManagerTest {

    private TvLocalBroadcastManager mManager;
    private final List<String> mCalls = new ArrayList<>();

    @Before
    public void setUp() {
        mManager = TvOrderedLocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The first test checks mCalls straight after sendBroadcast, so it relies on positive-priority
     * receivers being called before sendBroadcast returns.
     */
    private BroadcastReceiver recorder(final String name, final boolean abort) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCalls.add(name);
                if (abort) {
                    TvOrderedLocalBroadcastManager.setBroadcastAborted(this, intent);
                }
            }
        };
    }

    @Test
    public void higherPriorityFirstAndAbortStopsTheRest() {
        // Registered out of order (1, 5, 3), so the expected high, mid, low order shows sorting by
        // priority rather than by registration.
        mManager.registerReceiver(recorder("low", false), new IntentFilter("order"), 1);
        mManager.registerReceiver(recorder("high", false), new IntentFilter("order"), 5);
        mManager.registerReceiver(recorder("mid", false), new IntentFilter("order"), 3);
        mManager.sendBroadcast(new Intent("order"));
        assertEquals(List.of("high", "mid", "low"), mCalls);

        mCalls.clear();
        final BroadcastReceiver gate = recorder("gate", true);
        // Priority 10 puts gate ahead of the other three, and its abort leaves only gate in the
        // calls.
        mManager.registerReceiver(gate, new IntentFilter("order"), 10);
        mManager.sendBroadcast(new Intent("order"));
        assertEquals(List.of("gate"), mCalls);

        mCalls.clear();
        // Once gate is unregistered, the same action reaches the other three again, so the abort
        // held only for the broadcast it was called in.
        mManager.unregisterReceiver(gate);
        mManager.sendBroadcast(new Intent("order"));
        assertEquals(List.of("high", "mid", "low"), mCalls);
    }

    @Test
    public void negativePriorityGetsItsOwnCopyOffTheCallingThread() throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        final Thread caller = Thread.currentThread();
        final List<Object> seen = new ArrayList<>();
        mManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // True when the receiver runs on a thread other than the one that called
                // sendBroadcast.
                seen.add(Thread.currentThread() != caller);
                seen.add(intent.getStringExtra("key"));
                latch.countDown();
            }
        }, new IntentFilter("async"), -1);
        final Intent intent = new Intent("async").putExtra("key", "value");
        mManager.sendBroadcast(intent);
        // Delivery is asynchronous, so the list is read only after countDown; if nothing arrives,
        // the test fails after five seconds instead of hanging.
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(true, "value"), seen);
    }
}
