/*
 * Drives the promo code dialog against the test backend: open() signs in a fixed phone number,
 * sends the app's action_promo_code broadcast and waits for the dialog, and each test then types
 * into the code field and presses OK or the keyboard's Done. The server answers asynchronously, so
 * every check on the status text or button label goes through MainLooper.await instead of
 * asserting at once. When OK's label turns into the go_to string, the code has been accepted, and
 * the next OK press or Done opens the plan.
 */
package com.talnemex.tv5.cattani.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.fragments.FragmentPlanDetails;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The promo code dialog: an empty or unknown code shows the server's error, a valid one shows its
 * message and then opens the plan it gives.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogPromoCodeTest {
    /**
     * The status view is compared with this text exactly, so it must match the backend's error
     * message character for character, or both waits that use it never succeed.
     */
    private static final String NOT_FOUND = "Промокод не найден или уже использован";

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void codeIsSentAndAValidOneOpensItsPlan() throws Exception {
        final DialogPromoCode promo = open();
        final AlertDialog dialog = (AlertDialog) promo.getDialog();
        final EditText code = dialog.findViewById(R.id.promoCode);
        final TextView status = dialog.findViewById(R.id.status);
        final Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // empty: OK stays off; sent from the keyboard it gets the server's error
        assertFalse(ok.isEnabled());
        // Done on the keyboard sends the code even while OK is disabled, which is how an empty
        // code reaches the server at all.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        MainLooper.await(() -> NOT_FOUND.equals(status.getText().toString()));

        // Clearing the status first gives the next wait something to detect: the earlier error
        // would otherwise satisfy the await before the second request has returned.
        status.setText("");
        code.setText("NOPE");
        assertTrue(ok.isEnabled());
        ok.performClick();
        MainLooper.await(() -> NOT_FOUND.equals(status.getText().toString()));

        code.setText("WELCOME30");
        ok.performClick();
        // OK relabelled to go_to marks the accepted code; from then on OK navigates to the plan
        // instead of sending the code again.
        MainLooper.await(() -> promo.getString(R.string.go_to).equals(ok.getText().toString()));
        assertTrue(status.getText().length() > 0);
        assertFalse(NOT_FOUND.equals(status.getText().toString()));
        ok.performClick();
        final FragmentPlanDetails plan = AppRun.shown(FragmentPlanDetails.class);
        // The plan page gets a PlansGroup under "item"; the id of its first plan is the plan the
        // test backend ties to this code.
        assertEquals("plan-cinema", ((com.talnemex.tv5.cattani.data.PlansGroup) plan.getArguments().getParcelable("item")).getPlans().get(0).getId());
    }

    @Test
    public void doneOnTheKeyboardAfterAValidCodeOpensItsPlan() throws Exception {
        final DialogPromoCode promo = open();
        final AlertDialog dialog = (AlertDialog) promo.getDialog();
        final EditText code = dialog.findViewById(R.id.promoCode);
        final Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        code.setText("WELCOME30");
        ok.performClick();
        MainLooper.await(() -> promo.getString(R.string.go_to).equals(ok.getText().toString()));
        // After an accepted code, Done takes the same path as a second OK press and must open the
        // same plan.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        final FragmentPlanDetails plan = AppRun.shown(FragmentPlanDetails.class);
        assertEquals("plan-cinema", ((com.talnemex.tv5.cattani.data.PlansGroup) plan.getArguments().getParcelable("item")).getPlans().get(0).getId());
    }

    /** Signed in, the promo code dialog opened through the app's own broadcast. */
    private DialogPromoCode open() throws Exception {
        AppRun.start();
        AppRun.signIn(mBackend.server(), "79160000002");
        AppRun.send("action_promo_code", null);
        return AppRun.shown(DialogPromoCode.class);
    }
}
