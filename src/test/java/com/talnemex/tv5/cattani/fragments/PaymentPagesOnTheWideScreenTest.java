/*
 * Runs the payment methods page under a 1280x720 dp landscape mdpi configuration. It checks that
 * the top of the title line in the window is at or below the bottom of the action bar. The main
 * looper is idled first so that pending work runs before positions are read.
 */
package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.talnemex.tv5.cattani.R;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A payment page on the wide screen the program starts on: its content below the action bar that overlays it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PaymentPagesOnTheWideScreenTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void theFirstLineShowsBelowTheActionBar() throws Exception {
        final Session session = Session.atPaymentMethods(mBackend.server(), "+79160001104");
        shadowOf(Looper.getMainLooper()).idle();
        final View first = Session.withText(session.top.getWindow().getDecorView(), Session.string(R.string.choose_payment_method));
        final View bar = session.top.findViewById(androidx.appcompat.R.id.action_bar);
        assertTrue(top(first) >= top(bar) + bar.getHeight());
    }

    /**
     * Returns the Y coordinate within the window, so views in different parents can be compared.
     */
    private static int top(View view) {
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }
}
