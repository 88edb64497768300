package com.talnemex.tv5.cattani.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talnemex.MainLooper;
import com.talnemex.tv5.R;
import com.talnemex.tv5.app.ApplicationInit;
import com.talnemex.tv5.mts.mvp.activities.LauncherActivity;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.torbedor.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** A user message sent on the local bus is shown over the last started activity, one at a time. */
@RunWith(RobolectricTestRunner.class)
public class UserMessageReceiverCattaniTest {

    private BackendServer mServer;
    private final java.util.List<ActivityController<?>> mControllers = new java.util.ArrayList<>();
    private final ShadowApplication mApp = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        mServer = BackendServer.start(18080);
    }

    @After
    public void tearDown() {
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            mControllers.get(i).pause().stop().destroy();
        }
        mServer.stop();
    }

    @Test
    public void messageShowsOverTheLastActivityAndAnotherWaitsItsTurn() throws Exception {
        final FragmentActivity main = startMain();
        TvLocalBroadcastManager.getInstance().sendBroadcast(
                new Intent(ApplicationInit.ACTION_CUSTOM_NOTIFICATION).putExtra("message", "Первое"));
        MainLooper.await(() -> dialog(main) != null);
        TvLocalBroadcastManager.getInstance().sendBroadcast(
                new Intent(ApplicationInit.ACTION_CUSTOM_NOTIFICATION).putExtra("message", "Второе"));
        Thread.sleep(300);
        MainLooper.await(() -> dialog(main) != null);

        assertEquals(MessageDialogFragment.class, dialog(main).getClass());
        assertEquals("Первое", dialog(main).getArguments().getString("message"));
    }

    private static Fragment dialog(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("tag_custom_message_dialog");
    }

    private FragmentActivity startMain() throws Exception {
        final Activity launcher = build(LauncherActivity.class, null);
        MainLooper.await(() -> mApp.peekNextStartedActivity() != null);
        final Intent started = mApp.getNextStartedActivity();
        @SuppressWarnings("unchecked")
        final Class<? extends FragmentActivity> type =
                (Class<? extends FragmentActivity>) Class.forName(started.getComponent().getClassName());
        final FragmentActivity main = build(type, started);
        MainLooper.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    /** Builds the activity up to resumed; tearDown closes it again, so no screen outlives its test. */
    private <T extends android.app.Activity> T build(Class<T> type, Intent intent) {
        final ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }
}
