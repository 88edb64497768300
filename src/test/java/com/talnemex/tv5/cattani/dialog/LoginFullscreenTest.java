package com.talnemex.tv5.cattani.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.fragments.FragmentProfile;
import com.talnemex.utils.PreferenceUtil;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sign-in by phone number and SMS code on the login page the profile gate opens: the phone is
 * checked as it is typed, a code is requested, a wrong code is refused with its message, the right
 * one signs the user in and the profile page follows; the code sent by SMS is filled in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFullscreenTest {
    private static final String PHONE = "79161234567";

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    /** The login page the profile gate opens. */
    private static Fragment openLogin() throws Exception {
        AppRun.start();
        final Bundle extras = new Bundle();
        extras.putString("success_action", "action_show_profile");
        AppRun.send("launch_profile", extras);
        final FragmentActivity details = AppRun.next();
        MainLooper.await(() -> AppRun.page(details) instanceof LoginFullscreen
                && !AppRun.page(details).getLoaderManager().hasRunningLoaders());
        return AppRun.page(details);
    }

    @Test
    public void profileGateSignsInByPhoneAndSmsCode() throws Exception {
        final Fragment login = openLogin();
        final FragmentActivity details = login.getActivity();
        final View root = login.getView();
        final EditText phone = root.findViewById(R.id.phone);
        final EditText pass = root.findViewById(R.id.pass);
        final View positive = root.findViewById(R.id.positive);
        final TextView status = root.findViewById(R.id.status);

        // asking for a code by SMS: an empty or short number is refused
        root.findViewById(R.id.request_password_message).performClick();
        assertFalse(pass.isShown());
        phone.setText(LoginFullscreen.FORMAT);
        assertFalse(positive.isEnabled());
        phone.setText("+7(916)12");
        assertEquals("+7(916)12_-__-__", phone.getText().toString());
        assertFalse(positive.isEnabled());
        phone.setText(LoginFullscreen.phoneToEdit(PHONE));
        assertTrue(positive.isEnabled());
        positive.performClick();
        MainLooper.await(() -> mBackend.server().smsCodeFor(PHONE) != null && pass.isShown() && !login.getLoaderManager().hasRunningLoaders());
        final String code = mBackend.server().smsCodeFor(PHONE);

        // a wrong code shows its error and signs no one in
        pass.setText(code.equals("1111") ? "2222" : "1111");
        positive.performClick();
        final String wrong = RuntimeEnvironment.getApplication().getString(R.string.incorrect_phone_or_pass);
        MainLooper.await(() -> wrong.equals(status.getText().toString()));
        assertFalse(AuthManager.getInstance().isAuthorized());

        // the right one stores the tokens and goes on to the profile page
        pass.setText(code);
        positive.performClick();
        MainLooper.await(() -> AuthManager.getInstance().isAuthorized() && details.isFinishing());
        assertTrue(PreferenceUtil.hasKey("access_token"));
        assertEquals(PHONE, PreferenceUtil.getString("last_login"));
        final FragmentActivity profile = AppRun.next();
        MainLooper.await(() -> AppRun.page(profile) instanceof FragmentProfile);
    }

    @Test
    public void theCodeSentBySmsIsFilledIn() throws Exception {
        final View root = openLogin().getView();
        final EditText pass = root.findViewById(R.id.pass);
        root.findViewById(R.id.request_password_message).performClick();
        ((EditText) root.findViewById(R.id.phone)).setText(LoginFullscreen.phoneToEdit(PHONE));
        root.findViewById(R.id.positive).performClick();
        MainLooper.await(() -> mBackend.server().smsCodeFor(PHONE) != null && pass.isShown());
        final String code = mBackend.server().smsCodeFor(PHONE);

        // the operator's SMS reaches the phone, as its network delivers it
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {sms("5100", "Код для входа: " + code)}));
        MainLooper.await(() -> code.equals(pass.getText().toString()));
    }

    /** A GSM SMS-DELIVER from a short number, its text in UCS-2. */
    private static byte[] sms(String sender, String text) {
        final ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // no service centre address; the message type; the sender's digits, two a byte, low first
        pdu.writeBytes(new byte[] {0, 4, (byte) sender.length(), (byte) 0x81});
        for (int i = 0; i < sender.length(); i += 2) {
            final int high = i + 1 < sender.length() ? sender.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | sender.charAt(i) - '0');
        }
        // protocol; UCS-2; the time stamp; the text's length and the text
        pdu.writeBytes(new byte[] {0, 8, 0x62, 0x21, 0x71, 0x21, 0x43, 0, 0});
        final byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }
}
