/*
 * Exercises MessagingService's handling of incoming push data and of token changes under
 * Robolectric. setUp builds the service and fetches the notification manager. It also installs a
 * data handler that collects each handed-over Bundle into mHandled, and registers Activity as the
 * activity that handles opened pushes. receive turns alternating key and value strings into a
 * RemoteMessage and passes it straight to onMessageReceived, and onlyNotification checks that
 * exactly one notification is active. The token test replaces the token provider and registration
 * callback, then checks what onNewToken registers.
 */
package com.talnemex.push.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.norvolin.tv.push.v2.interfaces.PushManager;
import com.norvolin.tv.push.v2.interfaces.PushTokenManager;
import com.talnemex.TestApplication;
import com.talnemex.libapplication.ApplicationBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rx.Single;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MessagingServiceTest {

    private MessagingService mService;
    private NotificationManager mNotifications;
    /**
     * Bundles handed to the push data handler, in order; it stays empty until a notification is
     * opened.
     */
    private final List<Bundle> mHandled = new ArrayList<>();

    @Before
    public void setUp() {
        mService = Robolectric.setupService(MessagingService.class);
        mNotifications = (NotificationManager) ApplicationBase.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        PushManager.getInstance().setPushDataHandler(mHandled::add);
        // Registering plain Activity lets the test open the notification's intent with a bare
        // Activity and still have its data reach the handler.
        PushManager.getInstance().registerPushDataHandlingActivity(Activity.class);
    }

    private void receive(String... keysAndValues) {
        final RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // keysAndValues is read two at a time, so it must have an even length; with an odd count
        // the last key reads past the end of the array and throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        mService.onMessageReceived(message.build());
    }

    private Notification onlyNotification() {
        // Fails unless exactly one notification is active, so a later post must replace the
        // earlier one rather than add to it.
        final Notification[] active = shadowOf(mNotifications).getAllNotifications().toArray(new Notification[0]);
        assertEquals(1, active.length);
        return active[0];
    }

    @Test
    public void anOpenedMessageReachesTheDataHandler() {
        receive("message", "A new film", "id", "push-7");

        final Notification notification = onlyNotification();
        assertEquals("A new film", shadowOf(notification).getContentText().toString());
        // Posting the notification does not call the data handler; only opening it does.
        assertTrue(mHandled.isEmpty());

        // The intent saved in the notification's content PendingIntent is started as an activity,
        // as a tap on the notification would start it.
        final Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(Activity.class, opened).setup();
        assertEquals(1, mHandled.size());
        assertEquals("push-7", mHandled.get(0).getString("id"));
    }

    @Test
    public void theTextComesFromTheMessageOrTheNotificationJson() {
        receive("notification", "{\"message\":\"From the notification\"}");
        assertEquals("From the notification", shadowOf(onlyNotification()).getContentText().toString());

        // Still exactly one notification after this second message, and a top-level "message" wins
        // over the one nested in the notification JSON.
        receive("message", "Top level", "notification", "{\"message\":\"Nested\"}");
        assertEquals("Top level", shadowOf(onlyNotification()).getContentText().toString());
    }

    @Test
    public void aMessageWithoutTextIsDropped() {
        // Neither a top-level "message" nor one in the notification JSON, so nothing is posted
        // even though an id is present.
        receive("id", "push-8", "notification", "{\"title\":\"no text\"}");
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aNewTokenIsRegistered() throws Exception {
        final BlockingQueue<String> registered = new LinkedBlockingQueue<>();
        // A one-element array lets the provider lambda return the token changed later in the test.
        final String[] current = {"token-1"};
        PushTokenManager.getInstance().setPushTokenProvider(() -> Single.just(current[0]));
        PushTokenManager.getInstance().setPushTokenRegistrationCallback(registered::add);
        // Setting the callback registers the provider's current token on its own, within 5 s.
        assertEquals("token-1", registered.poll(5, TimeUnit.SECONDS));

        current[0] = "token-2";
        mService.onNewToken("token-2");
        assertEquals("token-2", registered.poll(5, TimeUnit.SECONDS));
        assertEquals("token-2", PushTokenManager.getInstance().getLastRegisteredToken());
        // No further registration arrives within 200 ms, so onNewToken registered its token once.
        assertNull(registered.poll(200, TimeUnit.MILLISECONDS));
    }
}
