/*
 * Opens the player for a paid movie through fr_tag_player_with_details and presses play. That
 * leads to the purchase page listing the movie's plans and rents. Choosing an item first shows the
 * test-player dialog. Accepting it stores the "player check passed" preference and moves on to the
 * payment methods.
 */
package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.R;
import com.talnemex.tv5.fragment.FragmentPlayer;
import com.talnemex.utils.PreferenceUtil;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plans for a content: pressing play on a paid movie gets the stream's payment_required, which
 * opens the purchase activity with the plans and rents of the item.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentPlansByContentTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void paymentRequiredOpensThePlansAndRentsOfTheItem() throws Exception {
        final Session session = Session.start(mBackend.server());
        session.logIn("+79160001102");
        final Bundle movie = new Bundle();
        movie.putString("id", "mv-4");
        movie.putString("type", "movie");
        AppRun.send("fr_tag_player_with_details", movie);
        session.awaitPage(FragmentPlayer.class);
        // The play icon exists only after the player page and its view are created.
        MainLooper.await(() -> playIcon(session) != null);
        playIcon(session).performClick();

        session.awaitPage(FragmentPlansByContent.class);
        // The offers load asynchronously, and this text marks them as shown before the other
        // titles are checked.
        MainLooper.await(() -> Session.texts(AppRun.layout(session.top)).contains("Покупка HD"));
        final View root = AppRun.layout(session.top);
        assertTrue(Session.texts(root).contains("Кинозал"));
        assertTrue(Session.texts(root).contains("Аренда HD"));

        // a rent is refused until the player check has passed: the test-player dialog comes first,
        // and accepting it goes on to the payment methods
        assertFalse(PreferenceUtil.getBool("player check passed", false));
        // Session.near is given this row's text and R.id.cost, and the view it returns is clicked
        // to choose this offer.
        Session.near(Session.withText(root, "Покупка HD"), R.id.cost).performClick();
        MainLooper.await(() -> testPlayerDialog(session) != null);
        testPlayerDialog(session).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        session.awaitPage(FragmentPaymentMethods.class);
        // Accepting the dialog is what sets the preference that was false before.
        assertTrue(PreferenceUtil.getBool("player check passed", false));
    }

    /**
     * Returns null unless the fragment tagged test_player is a DialogFragment whose dialog is a
     * showing AlertDialog.
     */
    private static AlertDialog testPlayerDialog(Session session) {
        final Fragment dialog = session.top.getSupportFragmentManager().findFragmentByTag("test_player");
        return dialog instanceof DialogFragment && ((DialogFragment) dialog).getDialog() instanceof AlertDialog
                && ((DialogFragment) dialog).getDialog().isShowing() ? (AlertDialog) ((DialogFragment) dialog).getDialog() : null;
    }

    /**
     * Returns null while the player page or its view is not there yet, so it works as an await
     * condition.
     */
    private static View playIcon(Session session) {
        final FragmentPlayer player = session.page(FragmentPlayer.class);
        return player == null || player.getView() == null ? null : player.getView().findViewById(R.id.play_icon);
    }
}
