package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talnemex.tv5.R;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.deeplink.Deeplink;
import com.talnemex.utils.TvLocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the app as the launcher does, then opens pages as the user does, by deeplink or page tag. */
final class PagesRun {

    private PagesRun() {
    }

    static ShadowApplication application() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Launcher → main activity with its home page. */
    static FragmentActivity startMain() throws Exception {
        return AppRun.start();
    }

    /** Opens the deeplink and returns the activity the page starts. */
    static FragmentActivity openLink(String link) throws Exception {
        Deeplink.INSTANCE.launch(Uri.parse("tv5://" + link), TvLocalBroadcastManager.getInstance());
        return nextActivity();
    }

    /** Broadcasts the page intent and returns the activity the page starts. */
    static FragmentActivity open(Intent page) throws Exception {
        TvLocalBroadcastManager.getInstance().sendBroadcast(page);
        return nextActivity();
    }

    static FragmentActivity nextActivity() throws Exception {
        return AppRun.next();
    }

    /**
     * Like MainLooper.await, but lets the main looper's clock run too (100 ms a round, at most 30 s of real time), so posted
     * delayed work (row notifications, scroll animations) happens as on a device.
     */
    static void await(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    static Fragment page(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Lays the window out at a phone size so lists create their rows. */
    static void layout(Activity activity) {
        final View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}
