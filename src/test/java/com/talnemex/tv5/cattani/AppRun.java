package com.talnemex.tv5.cattani;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.auth.ProfileManager;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.mts.mvp.activities.LauncherActivity;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.torbedor.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The app as a user reaches it in the tests of accounts and profiles: the launcher, the activities
 * the app starts (built as they are started), pages opened by their broadcast tags.
 */
public final class AppRun {
    private AppRun() {
    }

    /** Launcher to the main activity. Clears what an earlier test left in the app's singletons. */
    public static FragmentActivity start() throws Exception {
        ProfileManager.getInstance().setCurrentProfile(null);
        UserAuthProvider.getInstance().clear();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        return next();
    }

    /** The next activity the app starts, built and resumed. */
    @SuppressWarnings("unchecked")
    public static FragmentActivity next() throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        MainLooper.await(() -> app.peekNextStartedActivity() != null);
        final Intent started = app.getNextStartedActivity();
        final Class<? extends FragmentActivity> type =
                (Class<? extends FragmentActivity>) Class.forName(started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    public static void send(String action, Bundle extras) {
        final Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    /** The page shown in an activity's container. */
    public static Fragment page(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(com.talnemex.tv5.R.id.container);
    }

    /** Signs in as the mobile network's phone (the app's quick login), then leaves the network without one. */
    public static void signIn(BackendServer server, String phone) throws Exception {
        server.setNetworkMsisdnForTests(phone);
        UserAuthProvider.getInstance().quickAutoLogin().subscribe(com.talnemex.utils.LogErrorSubscriber.<Boolean>empty());
        MainLooper.await(() -> AuthManager.getInstance().isAuthorized());
        server.setNetworkMsisdnForTests("");
    }
}
