/*
 * Drives the app the way a user would. The launcher starts, the main screen it opens is built, and
 * then the DRM test player is asked for and played. Each activity is built by hand from the intent
 * the app recorded as started, because Robolectric only queues started intents. `build` registers
 * every controller so `tearDown` can close them. The test checks the rent gate before and after
 * the check-passed preference is written.
 */
package com.talnemex.tv5.mts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.fragment.app.FragmentActivity;

import com.talnemex.MainLooper;
import com.talnemex.tv5.R;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.data.Rent;
import com.talnemex.tv5.mts.fragment.FragmentPageWithPlayer;
import com.talnemex.tv5.mts.mvp.activities.LauncherActivity;
import com.talnemex.utils.PreferenceUtil;
import com.torbedor.backend.BackendServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

/**
 * The playback test: the test content of the DRM config plays for 10 s, then "player check passed"
 * is stored, and the DRM check before a rent lets it through.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityPlayerTestTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();
    /**
     * Controllers in the order they were built, so the screen opened last sits at the end.
     */
    private final java.util.List<ActivityController<?>> mControllers = new java.util.ArrayList<>();
    private final ShadowApplication mApp = shadowOf(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // Walks backwards so the newest screen is paused, stopped and destroyed before the screens
        // under it.
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            mControllers.get(i).pause().stop().destroy();
        }
    }

    @Test
    public void testContentPlaysAndThePassOpensTheDrmCheck() throws Exception {
        final FragmentActivity main = startMain();
        // Precondition: before any playback check, the rent check for an empty rent answers false.
        assertFalse(ConfigManager.getInstance().checkRent(Rent.EMPTY).toBlocking().first());

        ConfigManager.getInstance().showTestPlayer(main).subscribe();
        // The start is only recorded on the shadow application, so wait until an intent is queued.
        MainLooper.await(() -> mApp.peekNextStartedActivity() != null);
        // Unlike the peek above, this call removes the intent from the queue, so later waits see
        // only newer starts.
        final Intent intent = mApp.getNextStartedActivity();
        assertEquals(ActivityPlayerTest.class.getName(), intent.getComponent().getClassName());
        assertEquals("mv-3", intent.getStringExtra("id"));

        // Built from the captured intent so its extras, such as the id "mv-3", reach the activity.
        final ActivityPlayerTest test = build(ActivityPlayerTest.class, intent);
        final FragmentPageWithPlayer page =
                (FragmentPageWithPlayer) test.getSupportFragmentManager().findFragmentByTag("test_player");
        // The page creates its player and the player's view asynchronously, so both are awaited
        // before the surface is touched.
        MainLooper.await(() -> page.getPlayer() != null && page.getPlayer().getView() != null);
        // The system creates the player's video surface once the page is laid out.
        final SurfaceView video = page.getPlayer().getView().findViewById(R.id.video);
        final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        // Robolectric never creates the surface itself, so every registered callback gets
        // surfaceCreated by hand; without this the player would not start.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // At most 400 rounds of 250 ms of looper time, 100 s in all, which is well past the 10 s
        // play. The loop ends as soon as the flag is stored.
        for (int i = 0; i < 400 && !PreferenceUtil.getBool(ConfigManager.PLAYER_CHECK_PASSED, false); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // Real time for the player's background threads, which the idled looper does not run.
            Thread.sleep(20);
        }
        assertTrue(PreferenceUtil.getBool(ConfigManager.PLAYER_CHECK_PASSED, false));
        assertTrue(test.getSupportFragmentManager().findFragmentByTag("tag_custom_message_dialog") != null);
        // After the pass, the same empty-rent check now answers true.
        assertTrue(ConfigManager.getInstance().checkRent(Rent.EMPTY).toBlocking().first());
    }

    private FragmentActivity startMain() throws Exception {
        final Activity launcher = build(LauncherActivity.class, null);
        MainLooper.await(() -> mApp.peekNextStartedActivity() != null);
        final Intent started = mApp.getNextStartedActivity();
        @SuppressWarnings("unchecked")
        final Class<? extends FragmentActivity> type =
                (Class<? extends FragmentActivity>) Class.forName(started.getComponent().getClassName());
        final FragmentActivity main = build(type, started);
        // The main screen counts as ready once a fragment sits in its container.
        MainLooper.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    /** Builds the activity up to resumed; tearDown closes it again, so no screen outlives its test. */
    private <T extends android.app.Activity> T build(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        final ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }
}
