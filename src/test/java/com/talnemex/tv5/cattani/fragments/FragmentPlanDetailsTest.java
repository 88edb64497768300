/*
 * Signs in, opens plan details through action_plan_details_action with the plan id in a Bundle,
 * and checks the plan's texts. It then subscribes by clicking the cost and confirming. The pending
 * dialog must appear, and the clock runs until the error dialog replaces it. Dismissing that error
 * leaves the page showing the plan as processing with no cost view. alert, pendingShown and
 * errorShown read the latest shown dialog, and message pulls out its text.
 */
package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.R;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/**
 * Plan details (deeplink route plan/{id}: action_plan_details_action behind the login gate): the
 * plan with its price and contents; subscribing gets the billing stand-in's pending answer, which
 * the status checker polls until its period ends; the pending subscription then counts.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentPlanDetailsTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void subscribingStaysPendingUntilTheCheckerGivesUp() throws Exception {
        final Session session = Session.start(mBackend.server());
        session.logIn("+79160001101");
        final Bundle plan = new Bundle();
        plan.putString("id", "plan-base");
        AppRun.send("action_plan_details_action", plan);
        session.awaitPage(FragmentPlanDetails.class);

        // The cost view is null until the plan details page is present and laid out.
        MainLooper.await(() -> costView(session) != null);
        final View root = AppRun.layout(session.top);
        assertTrue(Session.texts(root).toString(), Session.texts(root).contains("Базовый пакет"));
        assertTrue(Session.texts(root).toString(), Session.texts(root).contains("Talnemex Кино"));

        // Clicking the price opens a confirmation alert, and its positive button sends the
        // subscription.
        costView(session).performClick();
        MainLooper.await(() -> alert() != null);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the stand-in answers 201 with a pending subscription: the pending dialog shows while
        // the checker polls every 3 s
        MainLooper.await(() -> pendingShown());
        // Runs the session's clock until the error dialog shows, instead of waiting out each
        // polling period in real time.
        Session.runClockUntil(FragmentPlanDetailsTest::errorShown);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.subscription_error), message(alert()));

        // the subscription still pending counts: its plan is shown alone, processing, with no price
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.await(() -> Session.withText(AppRun.layout(session.top), Session.string(R.string.processing)) != null);
        // A pending plan shows no price, so the cost view is gone.
        assertNull(costView(session));
    }

    /**
     * Returns null while FragmentPlanDetails is not the shown page, which makes it usable as an
     * await condition.
     */
    private static View costView(Session session) {
        if (session.page(FragmentPlanDetails.class) == null) {
            return null;
        }
        final View root = AppRun.layout(session.top);
        return root.findViewById(R.id.cost);
    }

    /**
     * Only the latest dialog is examined. A dismissed one, or one that is not an AlertDialog,
     * gives null.
     */
    private static AlertDialog alert() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static boolean pendingShown() {
        final AlertDialog dialog = alert();
        // The pending text is searched for in the whole decor view, not only in the message field.
        return dialog != null && Session.withText(dialog.getWindow().getDecorView(),
                RuntimeEnvironment.getApplication().getString(R.string.subscription_pending)) != null;
    }

    private static boolean errorShown() {
        final AlertDialog dialog = alert();
        return dialog != null && message(dialog).equals(RuntimeEnvironment.getApplication().getString(R.string.subscription_error));
    }

    private static String message(AlertDialog dialog) {
        final TextView message = dialog.findViewById(android.R.id.message);
        // A dialog without a message view fails here, with an assertion rather than a
        // NullPointerException.
        assertNotNull(message);
        return message.getText().toString();
    }
}
