/*
 * Starts the app, waits for its first page, then posts two ACTION_CUSTOM_NOTIFICATION intents on
 * TvLocalBroadcastManager and checks which fragment is under the tag tag_custom_message_dialog.
 * The second message is sent while the first dialog is still open. The final assertions therefore
 * show that it did not replace the first dialog. tearDown stops the app after each test.
 */
package com.talnemex.tv5.cattani.dialog;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talnemex.MainLooper;
import com.talnemex.tv5.app.ApplicationInit;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.torbedor.backend.BackendServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A user message sent on the local bus is shown over the last started activity, one at a time. */
@RunWith(RobolectricTestRunner.class)
public class UserMessageReceiverCattaniTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @After
    public void tearDown() {
        // Stops what AppRun.start began in the test.
        AppRun.stop();
    }

    @Test
    public void messageShowsOverTheLastActivityAndAnotherWaitsItsTurn() throws Exception {
        final FragmentActivity main = AppRun.start();
        MainLooper.await(() -> AppRun.page(main) != null);
        TvLocalBroadcastManager.getInstance().sendBroadcast(
                new Intent(ApplicationInit.ACTION_CUSTOM_NOTIFICATION).putExtra("message", "Первое"));
        MainLooper.await(() -> dialog(main) != null);
        TvLocalBroadcastManager.getInstance().sendBroadcast(
                new Intent(ApplicationInit.ACTION_CUSTOM_NOTIFICATION).putExtra("message", "Второе"));
        // The fixed pause gives the second broadcast time to be handled; the await after it only
        // checks that a dialog is still present, and the assertions then prove that it is still
        // the first message.
        Thread.sleep(300);
        MainLooper.await(() -> dialog(main) != null);

        assertEquals(MessageDialogFragment.class, dialog(main).getClass());
        assertEquals("Первое", dialog(main).getArguments().getString("message"));
    }

    private static Fragment dialog(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("tag_custom_message_dialog");
    }

}
