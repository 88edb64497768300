package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.R;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Paying a rent by card with no saved card: the new-card page asks for the purchase, the stand-in
 * answers 402 with the web page to pay on, and the page's outcome (failed: nothing is paid) ends
 * the purchase with the app's message.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentPaymentNewCardTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void aNewCardIsPaidOnTheRedirectPageWhichFails() throws Exception {
        final Session session = Session.atPaymentMethods(mBackend.server(), "+79160001107");
        Session.click(Session.withText(AppRun.layout(session.top), Session.string(R.string.payment_card)));
        final FragmentPaymentNewCard page = session.awaitPage(FragmentPaymentNewCard.class);
        final WebView web = page.getView().findViewById(R.id.web_view);
        MainLooper.await(() -> shadowOf(web).getLastLoadedUrl() != null);
        final String form = shadowOf(web).getLastLoadedUrl();
        assertEquals(mBackend.server().baseUrl() + "web/card_payment?rent_id=rent-mv-4-tvod-hd", form);

        // the form is sent; the stand-in's payment page ends where the app reads the outcome
        final HttpURLConnection sent = (HttpURLConnection) new URL(new URL(form), "payment_result?card=4242").openConnection();
        sent.setInstanceFollowRedirects(false);
        final String outcome = sent.getHeaderField("Location");
        assertTrue(outcome, outcome.endsWith("card_payment_status=failed"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, outcome));
        assertEquals(Session.string(R.string.payment_error), ShadowToast.getTextOfLatestToast());
        assertTrue(session.top.isFinishing());
    }
}
