package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.R;
import com.torbedor.backend.BackendServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rating a movie by a signed-in user: the rating chosen is sent, and the next rate dialog of the movie shows it. */
@RunWith(RobolectricTestRunner.class)
public class DialogRateTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @After
    public void tearDown() {
        AppRun.stop();
    }

    @Test
    public void ratingIsSentAndShownAgain() throws Exception {
        final FragmentActivity main = AppRun.start();
        MainLooper.await(() -> AppRun.page(main) != null);
        // Ratings are kept per user: signed in through the operator's network, as a phone is.
        AppRun.signIn(mBackend.server(), "+79161234567");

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
}
