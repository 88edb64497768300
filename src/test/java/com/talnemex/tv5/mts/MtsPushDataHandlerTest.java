/*
 * Each test starts the app first. tap() builds a RemoteMessage from key/value pairs, hands it to
 * MessagingService and takes the saved intent of the notification it posts. It then builds the
 * activity that intent names and waits for a new AlertDialog. Tests click its buttons and check
 * the recorded broadcasts that open a movie, a series or a web page, or check that a message
 * without an id offers no action. The last test checks that a push token reaches the backend as a
 * registration.
 */
package com.talnemex.tv5.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.norvolin.tv.push.v2.interfaces.PushTokenManager;
import com.talnemex.MainLooper;
import com.talnemex.push.fcm.MessagingService;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.data.IContent;
import com.torbedor.backend.BackendServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import rx.Single;

/**
 * Push messages as the app gets them: delivered to the FCM service, shown as a notification whose
 * tap opens the app (launcher, then main activity), where MtsPushDataHandler shows the message; its action button loads
 * the push page from the config's push content URL and opens what it names.
 */
@RunWith(RobolectricTestRunner.class)
public class MtsPushDataHandlerTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();
    private List<Intent> mBroadcasts;

    @Before
    public void setUp() throws Exception {
        AppRun.launch();
    }

    /** Delivers the push, taps its notification and returns the message dialog then shown. */
    @SuppressWarnings("unchecked")
    private AlertDialog tap(String... keysAndValues) throws Exception {
        final RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Arguments alternate key and value, so they must come in pairs; an odd count would read
        // past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(MessagingService.class).onMessageReceived(message.build());
        final NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The PendingIntent's shadow gives back the intent it wraps; get(0) is this push's
        // notification because the previous tap cancelled all of them.
        final Intent opened = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Cleared so the next tap again finds only its own notification at index 0.
        notifications.cancelAll();
        // Kept so the wait below accepts only a dialog shown after this tap.
        final Dialog before = ShadowDialog.getLatestDialog();
        // the tap opens the launcher, which goes on to the main activity
        Robolectric.buildActivity((Class<? extends Activity>) Class.forName(opened.getComponent().getClassName()), opened).setup();
        AppRun.next();
        // The new dialog must also be an AlertDialog, since other dialogs may show on the way to
        // the message.
        MainLooper.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aTappedPushOpensItsContent() throws Exception {
        // Recording starts before the tap, so the broadcast sent by the button click is captured.
        mBroadcasts = AppRun.record("fr_tag_player_with_details");
        final AlertDialog dialog = tap("message", "Премьера: «Пятый ключ»", "id", "push-1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final IContent item = AppRun.lastBroadcast(mBroadcasts, "fr_tag_player_with_details").getParcelableExtra("item");
        // Push "push-1" is resolved through the push page to the movie "mv-4", which the player
        // broadcast carries.
        assertEquals("mv-4", item.getId());
    }

    @Test
    public void pushKindsOpenSeriesOrWebPagesOrOnlyShowTheMessage() throws Exception {
        mBroadcasts = AppRun.record("action_show_series", "web_view");
        tap("message", "Новые серии", "id", "push-2").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final IContent series = AppRun.lastBroadcast(mBroadcasts, "action_show_series").getParcelableExtra("item");
        assertEquals("sr-2", series.getId());

        // "push-3" resolves to a web page, sent as a "web_view" broadcast with the backend's
        // "web/faq" URL.
        tap("message", "Вопросы", "id", "push-3").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(mBackend.server().baseUrl() + "web/faq", AppRun.lastBroadcast(mBroadcasts, "web_view").getStringExtra("url"));

        // Cleared so the final check covers only the message without an id.
        mBroadcasts.clear();
        final AlertDialog plain = tap("message", "Только текст");
        // With no "id" there is nothing to open, so the positive button is not visible.
        assertTrue(plain.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() != android.view.View.VISIBLE);
        plain.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dismissal is asynchronous, so the test waits before checking that nothing was broadcast.
        MainLooper.await(() -> !plain.isShowing());
        assertTrue(mBroadcasts.isEmpty());
    }

    @Test
    public void theTokenIsRegisteredAtTheConfigsUrl() throws Exception {
        // Supplying a token provider sets off registration; the backend rule's server records each
        // registration, and the test polls until one appears.
        PushTokenManager.getInstance().setPushTokenProvider(() -> Single.just("token-42"));
        MainLooper.await(() -> !mBackend.server().pushRegistrations().isEmpty());
        final Map<String, String> registration = mBackend.server().pushRegistrations().get(0);
        assertEquals("token-42", registration.get("push_token"));
        assertEquals("1", registration.get("gcm"));
        assertTrue(!registration.get("device_id").isEmpty());
    }
}
