package com.talnemex.tv5.mts.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.view.SurfaceView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talnemex.MainLooper;
import com.talnemex.baselib.parcelables.ParcelableCollection;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.tv5.fragment.FragmentPlayer;
import com.torbedor.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The player page with details (fr_tag_player_with_details) as a user reaches it: from a link of
 * the app, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerPageTest {

    private BackendServer mServer;
    private Application mApp;
    private boolean mStarted;

    @Before
    public void setUp() throws Exception {
        mServer = BackendServer.start(18080);
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // the sign-in of a test ends with it (the app keeps its tokens in static preferences)
        UserAuthProvider.getInstance().clear();
        mServer.stop();
    }

    /** Opens the link as the system does and starts each activity the app starts until the player page shows. */
    private FragmentPageWithPlayer open(String link) throws Exception {
        final ShadowApplication app = shadowOf(mApp);
        if (!mStarted) {
            mStarted = true;
            launch(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
            MainLooper.await(() -> app.peekNextStartedActivity() != null);
            launch(app.getNextStartedActivity());
        }
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(mApp.getPackageName()));
        final FragmentPageWithPlayer[] page = new FragmentPageWithPlayer[1];
        for (int i = 0; i < 1000 && page[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent next = app.getNextStartedActivity();
            if (next != null) {
                final Activity activity = launch(next);
                if (activity instanceof FragmentActivity) {
                    for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                        if (f instanceof FragmentPageWithPlayer) {
                            page[0] = (FragmentPageWithPlayer) f;
                        }
                    }
                }
            } else {
                Thread.sleep(10);
            }
        }
        assertTrue(page[0] != null);
        surfaceCreated(page[0]);
        return page[0];
    }

    /** The system creates the player's video surface once the page is laid out. */
    private static void surfaceCreated(FragmentPageWithPlayer page) {
        final SurfaceView video = page.getPlayer().getView().findViewById(com.talnemex.tv5.R.id.video);
        final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            intent.setComponent(intent.resolveActivity(mApp.getPackageManager()));
        }
        final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts shown on the page's screen. */
    private static String texts(FragmentPageWithPlayer page) {
        final StringBuilder texts = new StringBuilder();
        collect(page.getActivity().getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void channelLinkPlaysTheChannelWithItsGallery() throws Exception {
        final int[] gallery = new int[1];
        TvLocalBroadcastManager.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                gallery[0] = ParcelableCollection.getParcelableArrayList(intent.getExtras(), "items").size();
            }
        }, new IntentFilter("FragmentPlayerNavigation.ACTION_ITEMS_LOADED"));
        final FragmentPageWithPlayer page = open("tv5://channel/ch-news/play");
        final FragmentPlayer player = page.getPlayer();
        MainLooper.await(player::isPlaying);
        assertTrue(texts(page).contains("Talnemex Новости\n(0)\nКруглосуточный информационный канал."));
        MainLooper.await(() -> gallery[0] == 7);
    }

    /** The page tag of the next activity the app starts. */
    private String nextPage() throws InterruptedException {
        final ShadowApplication app = shadowOf(mApp);
        MainLooper.await(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity().getStringExtra("key_page_tag");
    }

    private static View playIcon(FragmentPageWithPlayer page) {
        return page.getView().findViewById(com.talnemex.tv5.R.id.play_icon);
    }

}
