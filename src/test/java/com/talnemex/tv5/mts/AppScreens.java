package com.talnemex.tv5.mts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.MainLooper;
import com.talnemex.tv5.R;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.mts.mvp.activities.LauncherActivity;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.torbedor.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The app as a user reaches it in the tests of this package: its screens, broadcasts and sign-in. */
public final class AppScreens {

    private AppScreens() {
    }

    /** Launcher, then the main activity it starts, once its home page shows segments. */
    public static FragmentActivity startMain() throws Exception {
        return startMainController().get();
    }

    /** The same, with the controller of the main activity (to pause and resume it). */
    public static ActivityController<? extends FragmentActivity> startMainController() throws Exception {
        // The menu pages are kept for the life of the process (MenuPagesManager); a test's new
        // application registers the first of them as its start page again, as that one start did.
        final List<com.talnemex.tv5.cattani.mvp.items.PageItem> pages =
                com.talnemex.tv5.cattani.utils.MenuPagesManager.INSTANCE.getCachedPages();
        for (int i = 0; pages != null && i < pages.size(); i++) {
            if ("main_page".equals(pages.get(i).getAction())) {
                com.talnemex.tv5.cattani.utils.MenuPagesManager.INSTANCE.updateRootPage(pages.get(i));
            }
        }
        Robolectric.buildActivity(LauncherActivity.class).setup();
        final ActivityController<? extends FragmentActivity> controller = startNext();
        final FragmentActivity main = controller.get();
        // the first start of a run loads and sets up much, so it may take longer than one wait
        for (int i = 0; i < 2 && !homeShown(main); i++) {
            try {
                MainLooper.await(() -> homeShown(main));
            } catch (AssertionError e) {
                // waits once more below
            }
        }
        MainLooper.await(() -> homeShown(main));
        return controller;
    }

    private static boolean homeShown(FragmentActivity main) {
        final com.talnemex.tv5.mts.mvp.fragment.SegmentsListFragment page =
                page(main, com.talnemex.tv5.mts.mvp.fragment.SegmentsListFragment.class);
        final RecyclerView list = page == null ? null : page.getView().findViewById(R.id.list);
        return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= 3;
    }

    /** Builds and starts the activity the app asked for last. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends FragmentActivity> startNext() throws Exception {
        final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        MainLooper.await(() -> application.peekNextStartedActivity() != null);
        final Intent intent = application.getNextStartedActivity();
        final Class<? extends FragmentActivity> type =
                (Class<? extends FragmentActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    public static void send(Intent intent) {
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    /** Collects the local broadcasts of an action, ahead of the app's own receivers. */
    public static List<Intent> catchBroadcasts(String action) {
        final List<Intent> caught = new ArrayList<>();
        TvLocalBroadcastManager.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                caught.add(new Intent(intent));
            }
        }, new IntentFilter(action), 1000);
        return caught;
    }

    /** Lays the activity's window out on a tall phone screen, so long lists show whole. */
    public static void layout(Activity activity) {
        layout(activity.getWindow().getDecorView());
    }

    /** Lays a window's root view out on a tall phone screen. */
    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 6000);
    }

    public static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        return null;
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

    /** Registers a user with the backend and signs the app in with the code it sent. */
    public static void signIn(BackendServer server, String phone) throws Exception {
        call(server, "POST", "v1/users?msisdn=" + phone, null);
        final Bundle args = new Bundle();
        args.putString("login", phone);
        args.putString("password", server.smsCodeFor(phone));
        final Thread thread = new Thread(() -> UserAuthProvider.getInstance().authorizeSync(args));
        thread.start();
        MainLooper.await(() -> !thread.isAlive());
    }

    /** Signs the app out, so the tests after one that signed in start anonymous. */
    public static void signOut() {
        UserAuthProvider.getInstance().clear();
    }

    /** Watches a free movie up to a position, as the player's heartbeat reports it. */
    public static void watch(BackendServer server, String type, String id, long positionMs, long durationMs) throws Exception {
        final String token = UserAuthProvider.getInstance().getAccessToken();
        final String stream = call(server, "GET", "v1/" + type + "/" + id + "/stream?protocol=hls", token);
        final String href = new com.google.gson.JsonParser().parse(stream).getAsJsonObject().getAsJsonObject("meta")
                .getAsJsonObject("services").getAsJsonObject("heartbeat").get("href").getAsString();
        final String beat = href.replaceAll("\\{[^}]*\\}", "");
        call(server, "GET", beat.substring(server.baseUrl().length()) + (beat.contains("?") ? "&" : "?")
                + "action=watch&timestamp=" + positionMs + "&duration=" + durationMs, token);
    }

    private static String call(BackendServer server, String method, String path, String token) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if ("POST".equals(method)) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new byte[0]);
            }
        }
        final int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
