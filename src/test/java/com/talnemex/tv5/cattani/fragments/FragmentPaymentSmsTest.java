/*
 * Starts at the payment methods of an account, picks SMS payment, then chooses an operator from
 * the list. A phone number is entered on the SMS page and pay is pressed, and the page must show
 * its waiting message with the sms_sent text.
 */
package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.R;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Paying a rent from a mobile phone: the operators of the config, then the SMS confirmation page;
 * the stand-in leaves the purchase pending while the page waits for the SMS confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentPaymentSmsTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void theOperatorConfirmsBySmsAndThePurchaseIsPending() throws Exception {
        final Session session = Session.atPaymentMethods(mBackend.server(), "+79160001108");
        Session.click(Session.withText(AppRun.layout(session.top), Session.string(R.string.payment_sms)));
        session.awaitPage(FragmentPaymentOperators.class);
        // Waits for an operator entry to appear, so the list is loaded before a different operator
        // is clicked.
        MainLooper.await(() -> Session.withText(AppRun.layout(session.top), "Оператор «Синий»") != null);
        Session.click(Session.withText(AppRun.layout(session.top), "Оператор «Красный»"));

        final FragmentPaymentSms sms = session.awaitPage(FragmentPaymentSms.class);
        final EditText phone = sms.getView().findViewById(R.id.phone_edit_text);
        // The number is typed in formatted form, with brackets and dashes, and the pay button must
        // accept it.
        phone.setText("+7(916)000-11-08");
        final View pay = sms.getView().findViewById(R.id.pay_button);
        assertTrue(pay.isEnabled());
        pay.performClick();
        final TextView waiting = sms.getView().findViewById(R.id.loading_message);
        // The loading message becomes visible only once the payment has been sent. Its text then
        // has to be sms_sent, the state in which the page waits for confirmation.
        MainLooper.await(() -> waiting.isShown());
        assertEquals(Session.string(R.string.sms_sent), waiting.getText().toString());
    }
}
