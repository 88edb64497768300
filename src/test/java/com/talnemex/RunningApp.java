package com.talnemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talnemex.tv5.mts.mvp.activities.LauncherActivity;
import com.talnemex.utils.TvLocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app as a user runs it (against the backend replacement the test starts): launched from its
 * launcher, each activity it starts is built in turn; the local broadcasts of chosen actions are
 * recorded as they are sent.
 */
public final class RunningApp {

    public final List<Intent> broadcasts = new ArrayList<>();
    private Activity mTop;

    /** Starts the app from its launcher up to the main activity. */
    public static RunningApp launch() throws Exception {
        final RunningApp app = new RunningApp();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        app.awaitStarted();
        return app;
    }

    /** Records, ahead of the app's own receivers, the broadcasts of these actions (copies). */
    public RunningApp record(String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        TvLocalBroadcastManager.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(new Intent(intent));
            }
        }, filter, 1000);
        return this;
    }

    public Intent lastBroadcast(String action) throws InterruptedException {
        MainLooper.await(() -> broadcasts.stream().anyMatch(i -> action.equals(i.getAction())));
        Intent last = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /** Builds the next activity the app starts, waiting for it. */
    public Activity awaitStarted() throws Exception {
        MainLooper.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        final Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        mTop = Robolectric.buildActivity(type, next).setup().get();
        return mTop;
    }

    /** The page shown in the container of the last built activity once it is of the given type. */
    public <T extends Fragment> T awaitPage(Class<T> type) throws InterruptedException {
        MainLooper.await(() -> type.isInstance(page()));
        return type.cast(page());
    }

    private Fragment page() {
        return mTop instanceof FragmentActivity
                ? ((FragmentActivity) mTop).getSupportFragmentManager().findFragmentById(com.talnemex.tv5.R.id.container)
                : null;
    }
}
