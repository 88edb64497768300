package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.R;
import com.torbedor.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Paying a rent from a mobile phone: the operators of the config, then the SMS confirmation page;
 * the stand-in leaves the purchase pending while the page waits for the SMS confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentPaymentSmsTest {

    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void theOperatorConfirmsBySmsAndThePurchaseIsPending() throws Exception {
        final Session session = Session.atPaymentMethods(mServer, "+79160001108");
        Session.click(Session.withText(AppRun.layout(session.top), Session.string(R.string.payment_sms)));
        session.awaitPage(FragmentPaymentOperators.class);
        MainLooper.await(() -> Session.withText(AppRun.layout(session.top), "Оператор «Синий»") != null);
        Session.click(Session.withText(AppRun.layout(session.top), "Оператор «Красный»"));

        final FragmentPaymentSms sms = session.awaitPage(FragmentPaymentSms.class);
        final EditText phone = sms.getView().findViewById(R.id.phone_edit_text);
        phone.setText("+7(916)000-11-08");
        final View pay = sms.getView().findViewById(R.id.pay_button);
        assertTrue(pay.isEnabled());
        pay.performClick();
        final TextView waiting = sms.getView().findViewById(R.id.loading_message);
        MainLooper.await(() -> waiting.isShown());
        assertEquals(Session.string(R.string.sms_sent), waiting.getText().toString());
    }
}
