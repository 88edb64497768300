package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.R;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The payment methods of a rent (those it allows), paid from the account: the billing stand-in
 * answers 201 with a pending purchase, which the page polls every 3 s until its attempts run out.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void theAccountPaymentStaysPendingUntilThePollingEnds() throws Exception {
        final Session session = Session.atPaymentMethods(mBackend.server(), "+79160001103");
        final View root = AppRun.layout(session.top);
        assertTrue(Session.texts(root).toString(), Session.texts(root).contains(Session.string(R.string.payment_card)));
        assertTrue(Session.texts(root).contains(Session.string(R.string.payment_sms)));
        Session.click(Session.withText(root, Session.string(R.string.payment_mts_account)));
        MainLooper.await(() -> Session.alert() != null);
        Session.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Session.runClockUntil(() -> Session.alertSays(R.string.purchase_error));
    }
}
