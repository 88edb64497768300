/*
 * Starts the app's main activity against the rule's backend and drives the settings, FAQ, feedback
 * and generic web pages through local broadcasts or their static show methods, stopping the app
 * after each test. Preference clicks are checked by the intents they start, read from the
 * Robolectric application shadow. Feedback is checked by the log upload that the backend records
 * under the hash in the page's URL. Clearing the history is checked against the watch-progress
 * cache. Helpers find a preference's row index in the screen's root adapter, find the web view
 * fragment in an activity, and poll the progress cache until it reaches the state a test expects.
 */
package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.loaders.WatchProgressPreloadCache;
import com.talnemex.tv5.cattani.activity.WebViewActivity;
import com.talnemex.tv5.mts.activity.ActivityPlayerTest;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.torbedor.backend.BackendServerRule;
import com.torbedor.mts.MtsAboutActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** The settings page, the FAQ page and web pages (feedback among them), opened from the main activity by their tags. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSettingsTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();
    /**
     * Records the activities started through the application, which click and nextStarted read.
     */
    private final ShadowApplication mApp = shadowOf(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // Stops the app so the next test starts its launcher afresh.
        AppRun.stop();
    }

    @Test
    public void settingsKeepTheirDefaultsAndOpenTheirEntries() throws Exception {
        final FragmentActivity main = startMain();
        final String region = main.getString(R.string.region);
        // The stored default for the region key is auto right after startup, before the settings
        // page is opened.
        assertEquals("auto", PreferenceManager.getDefaultSharedPreferences(main).getString(region, null));

        TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent("action_show_settings"));
        MainLooper.await(() -> AppRun.page(main) instanceof FragmentSettings);
        final FragmentSettings settings = (FragmentSettings) AppRun.page(main);
        final ListPreference regionPref = (ListPreference) settings.findPreference(region);
        // The check on the preference object runs only if the screen has a region entry; the
        // stored value above is checked either way.
        if (regionPref != null) {
            assertEquals("auto", regionPref.getValue());
        }

        // click looks the preference up by the string it is given, calls its click listener, then
        // waits until an activity has been started.
        click(settings, main.getString(R.string.test_drm));
        assertEquals(ActivityPlayerTest.class.getName(), nextStarted().getComponent().getClassName());

        click(settings, main.getString(R.string.feedback));
        final Intent feedback = nextStarted();
        assertEquals(WebViewActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("action_feedback", feedback.getAction());

        // About is opened through the screen's item click at the row index of its key, not through
        // a click listener.
        settings.getPreferenceScreen().onItemClick(null, null, indexOf(settings, "about_app"), 0);
        assertEquals(MtsAboutActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void sentFeedbackFormUploadsTheLog() throws Exception {
        startMain();
        AppRun.signIn(mBackend.server(), "+79990004456");
        FragmentFeedback.show();
        final WebView web = AppRun.shown(FragmentFeedback.class).getView().findViewById(R.id.webView);
        MainLooper.await(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The rep_hash query parameter of the loaded page is the value that the backend's log
        // upload is matched on below.
        final String hash = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("rep_hash");

        // the form sent as the page sends it; the web view is led on where the answer leads
        final HttpURLConnection form = (HttpURLConnection) new URL(mBackend.server().baseUrl() + "web/feedback").openConnection();
        // Redirects aren't followed, so the Location header of the form's answer can be handed to
        // the web view's client the way the page itself would navigate.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        // The text field is URL-encoded as UTF-8, as a browser form post would send it.
        form.getOutputStream().write(("text=" + URLEncoder.encode("Нет звука", "UTF-8")).getBytes(StandardCharsets.UTF_8));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, form.getHeaderField("Location"));
        // The upload happens asynchronously after the redirect is handled, so the test waits for
        // one carrying the same hash.
        MainLooper.await(() -> mBackend.server().logUploads().stream().anyMatch(upload -> hash.equals(upload.get("hash"))));
    }

    @Test
    public void clearingTheWatchHistoryEmptiesTheProgressCacheAndTheHistory() throws Exception {
        final FragmentActivity main = startMain();
        AppRun.signIn(mBackend.server(), "+79990004455");
        // Records 600 000 of 6 000 000 ms watched for mv-3.
        AppRun.watch(mBackend.server(), "movies", "mv-3", 600_000, 6_000_000);
        // Waits until the cache holds mv-3, then checks that its entry under progresses is 600
        // 000.
        assertEquals(600_000, loadProgressesUntil("mv-3", true).getBundle("progresses").getLong("mv-3"));

        TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent("action_show_settings"));
        MainLooper.await(() -> AppRun.page(main) instanceof FragmentSettings);
        final FragmentSettings settings = (FragmentSettings) AppRun.page(main);
        settings.getPreferenceScreen().onItemClick(null, null, indexOf(settings, "clear_watch_history"), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cache is awaited until it empties, and the toast text is checked after that.
        MainLooper.await(() -> cached("mv-3") == null);
        assertEquals(main.getString(R.string.watch_history_cleared), ShadowToast.getTextOfLatestToast());

        // the backend forgets it too (the calls go on their own thread): loaded again, nothing comes back
        assertEquals(null, loadProgressesUntil("mv-3", false));
    }

    /**
     * Loads the watch progress as the app does after a sign-in until the item is cached (or not), and returns what is
     * cached of it. The home page's rows ask the progress of their items on the sign-in too, on their own thread, and
     * put all they hold into the same cache: their answer, made before the watch (0, not cached), may land after a load.
     */
    private static Bundle loadProgressesUntil(String id, boolean cached) throws Exception {
        // The loop is capped at 30 s; if the wanted state never comes, the last result is returned
        // and the caller's assertion fails on it.
        final long end = System.currentTimeMillis() + 30_000;
        Bundle progress;
        do {
            // Each pass reloads on a worker thread, as the app would, then reads the cache on the
            // test's thread.
            AppRun.offMain(() -> { WatchProgressPreloadCache.loadProgresses(); return null; });
            progress = cached(id);
        } while ((progress != null) != cached && System.currentTimeMillis() < end);
        return progress;
    }

    /**
     * Asks the cache for one id in the form getData takes, a string list under ids; the callers
     * treat null as nothing cached for it.
     */
    private static Bundle cached(String id) {
        final Bundle ids = new Bundle();
        ids.putStringArrayList("ids", new java.util.ArrayList<>(java.util.Collections.singletonList(id)));
        return WatchProgressPreloadCache.getInstance().getData(ids);
    }

    @Test
    public void faqLoadsTheConfigUrl() throws Exception {
        final FragmentActivity main = startMain();
        TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent("action_faq"));
        MainLooper.await(() -> AppRun.page(main) instanceof FragmentFaq && AppRun.page(main).getView() != null);
        final WebView web = AppRun.page(main).getView().findViewById(R.id.web_view);
        // The config URL carries platforms=general,android, with the comma encoded as %2C.
        assertEquals(mBackend.server().baseUrl() + "web/faq?platforms=general%2Candroid", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void webViewPageOpensItsActivityAndLoadsTheUrl() throws Exception {
        startMain();
        final String url = mBackend.server().baseUrl() + "web/faq";
        FragmentWebView.show(url);
        // FragmentWebView.show starts a WebViewActivity, which AppRun.next returns.
        final FragmentActivity activity = AppRun.next();
        assertEquals(WebViewActivity.class, activity.getClass());
        MainLooper.await(() -> webPage(activity) != null && webPage(activity).getView() != null);
        final WebView web = webPage(activity).getView().findViewById(R.id.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Returns the first FragmentWebView among the activity's fragments, or null while none is
     * attached yet.
     */
    private static Fragment webPage(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentWebView) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Gives the position of the preference with this key in the root adapter, the index that
     * onItemClick takes; a missing key fails the test with the key as its message.
     */
    private static int indexOf(FragmentSettings settings, String key) {
        final android.widget.ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                return i;
            }
        }
        throw new AssertionError(key);
    }

    private void click(FragmentSettings settings, String key) throws InterruptedException {
        final Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        // Waits without consuming the intent: peek leaves it for nextStarted to take.
        MainLooper.await(() -> mApp.peekNextStartedActivity() != null);
    }

    private Intent nextStarted() {
        // Takes the intent off the queue, so each check sees the next start in turn.
        return mApp.getNextStartedActivity();
    }

    /** The launcher, then the main activity it starts, with its first page up. */
    private static FragmentActivity startMain() throws Exception {
        // AppRun.start returns the main activity, whose first page may not have a view yet, so the
        // helper waits for one.
        final FragmentActivity main = AppRun.start();
        MainLooper.await(() -> AppRun.page(main) != null && AppRun.page(main).getView() != null);
        return main;
    }
}
