package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.mts.mvp.activities.LauncherActivity;
import com.talnemex.utils.LogErrorSubscriber;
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

/** Rating a movie by a signed-in user: the rating chosen is sent, and the next rate dialog of the movie shows it. */
@RunWith(RobolectricTestRunner.class)
public class DialogRateTest {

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
    public void ratingIsSentAndShownAgain() throws Exception {
        final FragmentActivity main = startMain();
        // Ratings are kept per user: signed in through the operator's network, as a phone is.
        mServer.setNetworkMsisdnForTests("+79161234567");
        UserAuthProvider.getInstance().quickAutoLogin().subscribe(LogErrorSubscriber.empty());
        MainLooper.await(() -> UserAuthProvider.getInstance().isAuthorized());

        final DialogRate first = show(main);
        ratingBar(first).setRating(4);
        ((AlertDialog) first.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.await(() -> main.getSupportFragmentManager().findFragmentByTag(DialogRate.TAG) == null);
        Thread.sleep(500);

        final DialogRate second = show(main);
        MainLooper.await(() -> ratingBar(second).getRating() == 4f);
    }

    private static DialogRate show(FragmentActivity main) throws InterruptedException {
        final DialogRate dialog = DialogRate.newInstance("mv-3", 102);
        dialog.show(main.getSupportFragmentManager(), DialogRate.TAG);
        MainLooper.await(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        return dialog;
    }

    /** The dialog's one row, as its list lays it out now. */
    private static RatingBar ratingBar(DialogRate dialog) {
        final ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        return list.getAdapter().getView(0, null, list).findViewById(R.id.dialog_rate_rate);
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
