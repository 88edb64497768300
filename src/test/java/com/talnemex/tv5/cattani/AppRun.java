package com.talnemex.tv5.cattani;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.auth.ProfileManager;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.mts.mvp.activities.LauncherActivity;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.torbedor.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * The app as a user reaches it in the tests of accounts and profiles: the launcher, the activities
 * the app starts (built as they are started), pages and dialogs opened by their broadcast tags.
 */
public final class AppRun {
    private static FragmentActivity sCurrent;
    private static final Map<Class<?>, ActivityController<? extends FragmentActivity>> sRunning = new HashMap<>();

    private AppRun() {
    }

    /** Launcher to the main activity. Clears what an earlier test left in the app's singletons. */
    public static FragmentActivity start() throws Exception {
        ProfileManager.getInstance().setCurrentProfile(null);
        UserAuthProvider.getInstance().clear();
        sCurrent = null;
        sRunning.clear();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        return next();
    }

    /** Closes the activities the app started, so no screen outlives its test. */
    public static void stop() {
        for (ActivityController<? extends FragmentActivity> running : sRunning.values()) {
            running.pause().stop().destroy();
        }
        sRunning.clear();
    }

    /** The next activity the app starts, built and resumed. */
    public static FragmentActivity next() throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        MainLooper.await(() -> app.peekNextStartedActivity() != null);
        return build(app.getNextStartedActivity());
    }

    /**
     * A started activity, built; one started with CLEAR_TOP whose class is already running gets
     * the intent as a new intent instead, as the system would deliver it.
     */
    @SuppressWarnings("unchecked")
    private static FragmentActivity build(Intent started) throws ClassNotFoundException {
        final Class<? extends FragmentActivity> type =
                (Class<? extends FragmentActivity>) Class.forName(started.getComponent().getClassName());
        final ActivityController<? extends FragmentActivity> running = sRunning.get(type);
        if (running != null && (started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && !running.get().isFinishing()) {
            running.pause().newIntent(started).resume();
        } else {
            sRunning.put(type, Robolectric.buildActivity(type, started).setup());
        }
        sCurrent = sRunning.get(type).get();
        return sCurrent;
    }

    /** The activity the app started last. */
    public static FragmentActivity current() {
        return sCurrent;
    }

    /**
     * Waits until a fragment of the type is shown (a page, a dialog or a page inside a page) in
     * the activity the app started last, building activities as the app starts them.
     */
    public static <T extends Fragment> T shown(Class<T> type) throws Exception {
        return shown(type, f -> true);
    }

    /** As {@link #shown(Class)}, for a fragment that also passes the check. */
    public static <T extends Fragment> T shown(Class<T> type, Predicate<T> check) throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent started = app.peekNextStartedActivity();
            if (started != null) {
                app.getNextStartedActivity();
                if (started.getComponent() != null) {
                    build(started);
                }
            }
            final T found = sCurrent == null ? null : find(sCurrent.getSupportFragmentManager(), type);
            if (found != null && (found.isResumed() || found.getView() != null) && check.test(found)) {
                return found;
            }
            Thread.sleep(10);
        }
        fail(type.getSimpleName() + " not shown");
        return null;
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.isAdded() && !f.isRemoving()) {
                return type.cast(f);
            }
            final T inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    public static void send(String action, Bundle extras) {
        final Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    /** Runs a blocking call of the app off the main thread while the main looper keeps turning. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        final Thread thread = new Thread(() -> {
            try {
                result.set(call.call());
            } catch (Throwable t) {
                result.set(t);
            }
        });
        thread.start();
        MainLooper.await(() -> !thread.isAlive());
        if (result.get() instanceof Throwable) {
            throw new AssertionError((Throwable) result.get());
        }
        @SuppressWarnings("unchecked") final T value = (T) result.get();
        return value;
    }

    /** The page shown in an activity's container. */
    public static Fragment page(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(com.talnemex.tv5.R.id.container);
    }

    /** Signs in as the mobile network's phone (the app's quick login), then leaves the network without one. */
    public static void signIn(BackendServer server, String phone) throws Exception {
        server.setNetworkMsisdnForTests(phone);
        UserAuthProvider.getInstance().quickAutoLogin().subscribe(LogErrorSubscriber.<Boolean>empty());
        MainLooper.await(() -> AuthManager.getInstance().isAuthorized());
        server.setNetworkMsisdnForTests("");
    }

    /** A plain call to the backend replacement, as another client would make it; the HTTP status. */
    public static int call(String method, String pathAndQuery, String authorization) throws Exception {
        final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/" + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        final int status = c.getResponseCode();
        c.disconnect();
        return status;
    }
}
