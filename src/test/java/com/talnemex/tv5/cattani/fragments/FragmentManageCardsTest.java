/*
 * Opens the card page of an account with purchases through the manage_cards action. It then
 * removes the shown card, confirms the alert, and checks that the empty-list text replaces the
 * card.
 */
package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.R;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Card management: the saved cards of the account, one removed. */
@RunWith(RobolectricTestRunner.class)
public class FragmentManageCardsTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void aSavedCardIsRemoved() throws Exception {
        final Session session = Session.withPurchases(mBackend.server(), "+79160001109");
        AppRun.send("manage_cards", null);
        final FragmentManageCards page = session.awaitPage(FragmentManageCards.class);
        // The cards load asynchronously, so the card's text must be on screen before the remove
        // button is used.
        MainLooper.await(() -> Session.withText(AppRun.layout(session.top), "Карта 4242") != null);
        page.getView().findViewById(R.id.remove_btn).performClick();
        MainLooper.await(() -> Session.alert() != null);
        Session.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The card text disappearing shows the removal took effect, and only then is the empty
        // text checked.
        MainLooper.await(() -> Session.withText(AppRun.layout(session.top), "Карта 4242") == null);
        assertTrue(Session.texts(AppRun.layout(session.top)).contains(Session.string(R.string.cards_empty)));
    }
}
