package com.talnemex.tv5.cattani;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import com.talnemex.MainLooper;
import com.talnemex.tv5.R;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.auth.ProfileManager;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.cattani.mvp.items.PageItem;
import com.talnemex.tv5.cattani.utils.MenuPagesManager;
import com.talnemex.tv5.deeplink.Deeplink;
import com.talnemex.tv5.mts.mvp.fragment.SegmentsListFragment;
import com.talnemex.tv5.mts.mvp.activities.LauncherActivity;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.torbedor.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The app as a user reaches it in the tests: the launcher, the activities the app starts (built as
 * they are started), pages and dialogs opened by their broadcast tags.
 */
public final class AppRun {
    private static FragmentActivity sCurrent;
    private static final Map<Class<?>, ActivityController<? extends FragmentActivity>> sRunning = new HashMap<>();

    private AppRun() {
    }

    /** Launcher to the main activity, signed out first (an earlier test may have left the app's singletons signed in). */
    public static FragmentActivity start() throws Exception {
        signOut();
        return launch();
    }

    /** Signs the app out, so a test after one that signed in starts anonymous. */
    public static void signOut() {
        ProfileManager.getInstance().setCurrentProfile(null);
        UserAuthProvider.getInstance().clear();
    }

    /** Launcher to the main activity, as the user left the app (signed in or not). */
    public static FragmentActivity launch() throws Exception {
        sCurrent = null;
        sRunning.clear();
        // The menu pages are kept for the life of the process (MenuPagesManager); a test's new
        // application registers the first of them as its start page again, as that one start did.
        final List<PageItem> pages = MenuPagesManager.INSTANCE.getCachedPages();
        for (int i = 0; pages != null && i < pages.size(); i++) {
            if ("main_page".equals(pages.get(i).getAction())) {
                MenuPagesManager.INSTANCE.updateRootPage(pages.get(i));
            }
        }
        Robolectric.buildActivity(LauncherActivity.class).setup();
        return next();
    }

    /** Waits until the main activity's home page shows its segments; returns the activity. */
    public static FragmentActivity home(FragmentActivity main) throws Exception {
        // the first start of a run loads and sets up much, so it may take longer than one wait
        for (int i = 0; i < 2 && !homeShown(main); i++) {
            try {
                MainLooper.await(() -> homeShown(main));
            } catch (AssertionError e) {
                // waits once more below
            }
        }
        MainLooper.await(() -> homeShown(main));
        return main;
    }

    private static boolean homeShown(FragmentActivity main) {
        final SegmentsListFragment page = page(main, SegmentsListFragment.class);
        final RecyclerView list = page == null ? null : page.getView().findViewById(R.id.list);
        return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= 3;
    }

    /** The controller of a started activity (to pause and resume it). */
    public static ActivityController<? extends FragmentActivity> controller(FragmentActivity activity) {
        return sRunning.get(activity.getClass());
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
     * A started activity, built; one started with CLEAR_TOP whose class is already running, or one
     * the manifest makes singleTop that is on top, gets the intent as a new intent instead, as the
     * system would deliver it.
     */
    @SuppressWarnings("unchecked")
    private static FragmentActivity build(Intent started) throws Exception {
        final Class<? extends FragmentActivity> type =
                (Class<? extends FragmentActivity>) Class.forName(started.getComponent().getClassName());
        final ActivityController<? extends FragmentActivity> running = sRunning.get(type);
        if (running != null && ((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || takesAsNewIntent(sCurrent, started))
                && !running.get().isFinishing()) {
            running.pause().newIntent(started).resume();
        } else {
            sRunning.put(type, Robolectric.buildActivity(type, started).setup());
        }
        sCurrent = sRunning.get(type).get();
        return sCurrent;
    }

    /** Whether the system hands the start to the activity on top as a new intent: the manifest makes its class singleTop. */
    public static boolean takesAsNewIntent(Activity top, Intent started) throws Exception {
        return top != null && top.getClass().getName().equals(started.getComponent().getClassName())
                && top.getPackageManager().getActivityInfo(started.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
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
        send(intent);
    }

    /** Runs one of the app's loaders off the main thread and returns its result. */
    public static Bundle load(int loaderId, Bundle args) throws InterruptedException {
        final Bundle[] result = new Bundle[1];
        final Thread loading = new Thread(() -> result[0] = TvApplication.getInstance()
                .getBundleFromLoader(loaderId, args, RuntimeEnvironment.getApplication()).toBlocking().first());
        loading.start();
        MainLooper.await(() -> !loading.isAlive());
        return result[0];
    }

    /** The catalogue's item as the app's lists hand it to its pages (loader 27: movies and channels, 26: series). */
    public static <T extends Parcelable> T item(int loader, String type, String id) throws InterruptedException {
        final Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("id", id);
        return load(loader, args).getParcelable("item");
    }

    public static void send(Intent intent) {
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    /** Opens the deeplink and returns the activity the page starts. */
    public static FragmentActivity openLink(String link) throws Exception {
        Deeplink.INSTANCE.launch(Uri.parse("tv5://" + link), TvLocalBroadcastManager.getInstance());
        return next();
    }

    public static ShadowApplication application() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Records, ahead of the app's own receivers, the local broadcasts of these actions (copies) in the list returned. */
    public static List<Intent> record(String... actions) {
        final List<Intent> recorded = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        TvLocalBroadcastManager.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recorded.add(new Intent(intent));
            }
        }, filter, 1000);
        return recorded;
    }

    /** The last recorded broadcast of the action, once there is one. */
    public static Intent lastBroadcast(List<Intent> recorded, String action) throws InterruptedException {
        MainLooper.await(() -> recorded.stream().anyMatch(i -> action.equals(i.getAction())));
        Intent last = null;
        for (Intent intent : recorded) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /**
     * Like MainLooper.await, but lets the main looper's clock run too (100 ms a round, at most 30 s of real time), so posted
     * delayed work (row notifications, scroll animations) happens as on a device.
     */
    public static void await(BooleanSupplier condition) {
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
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The page shown in an activity's container if it is of the type and has its view, else null. */
    public static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        final Fragment page = page(activity);
        return type.isInstance(page) && page.getView() != null ? type.cast(page) : null;
    }

    /** Lays the activity's window out on a tall phone screen, so lists create their rows (long lists whole). */
    public static View layout(Activity activity) {
        return layout(activity.getWindow().getDecorView());
    }

    /** Lays a window's root view out on a tall phone screen. */
    public static View layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 6000);
        return root;
    }

    /** The names on the item cards a list lays out, in order. */
    public static List<String> names(RecyclerView list) {
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView name = list.getChildAt(i).findViewById(R.id.name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** Signs in as the mobile network's phone (the app's quick login), then leaves the network without one. */
    public static void signIn(BackendServer server, String phone) throws Exception {
        server.setNetworkMsisdnForTests(phone);
        UserAuthProvider.getInstance().quickAutoLogin().subscribe(LogErrorSubscriber.<Boolean>empty());
        MainLooper.await(() -> AuthManager.getInstance().isAuthorized());
        server.setNetworkMsisdnForTests("");
    }

    /** Watches a free movie up to a position, as the player's heartbeat reports it. */
    public static void watch(BackendServer server, String type, String id, long positionMs, long durationMs) throws Exception {
        final String authorization = "Bearer " + UserAuthProvider.getInstance().getAccessToken();
        final HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "v1/" + type + "/" + id + "/stream?protocol=hls").openConnection();
        c.setRequestProperty("Authorization", authorization);
        final String stream;
        try (InputStream in = c.getInputStream()) {
            stream = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        final String href = new JsonParser().parse(stream).getAsJsonObject().getAsJsonObject("meta")
                .getAsJsonObject("services").getAsJsonObject("heartbeat").get("href").getAsString();
        final String beat = href.replaceAll("\\{[^}]*\\}", "");
        call("GET", beat.substring(server.baseUrl().length()) + (beat.contains("?") ? "&" : "?")
                + "action=watch&timestamp=" + positionMs + "&duration=" + durationMs, authorization);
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
