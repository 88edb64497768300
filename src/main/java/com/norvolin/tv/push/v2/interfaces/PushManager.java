/*
 * Turns incoming push payloads into a system notification and, when that notification is tapped,
 * hands the payload to a registered handler. handlePushMessage pulls a text out of the Bundle,
 * builds a notification whose launch intent carries the whole Bundle, and sends a "received"
 * analytics action. ActivityTracker, registered on the Application, reads that Bundle from each
 * created activity's intent, sends "opened" and stores it as pending. On resume the payload is
 * delivered only if the activity's class was registered and a handler is set. All state lives in
 * one lazily created singleton.
 */
package com.norvolin.tv.push.v2.interfaces;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.talnemex.baselib.app.AbstractActivityLifecycleCallbacks;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.libcommonutils.notifications.NotificationsHelper;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.lifecycle.ActivityLifecycleCompat;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {
    private static final String MESSAGE = "message";
    private static final String NOTIFICATION = "notification";
    private static final String KEY_PUSH_DATA_BUNDLE = "key_push_data_bundle";
    /**
     * Fixed notification id: posting again with the same id replaces the shown push, so a new push
     * overwrites the previous one instead of stacking.
     */
    private static final int NOTIFICATION_SIGN = 369366801;
    private static final String OPENED = "opened";
    private static final String RECEIVED = "received";

    private static PushManager sInstance = null;

    private PushDataHandler mPushDataHandler;
    /**
     * Payload from the latest activity opened by a tapped notification, waiting for a registered
     * activity to resume; a newer payload overwrites it.
     */
    private Bundle mPendingPushData;
    /**
     * Matched by exact class through activity.getClass(), so a subclass of a registered activity
     * does not qualify.
     */
    private HashSet<Class<? extends Activity>> mHandlingActivities = new HashSet<>();

    private PushManager() {
    }

    /**
     * The analytics label for an opened push is the same text shown in the notification, and may
     * be null.
     */
    private static String getAnalyticsLabel(Bundle bundle) {
        return getMessageFromData(bundle);
    }

    public static PushManager getInstance() {
        if (sInstance == null) {
            sInstance = new PushManager();
        }
        return sInstance;
    }

    /**
     * Prefers a top-level "message" string; for example a Bundle holding only notification =
     * {"message":"Hi"} yields "Hi".
     */
    private static String getMessageFromData(Bundle bundle) {
        String message = bundle.getString(MESSAGE);
        if (message == null) {
            // Fall back to the message inside the "notification" JSON
            message = getMessageFromNotification(bundle);
        }
        return message;
    }

    /**
     * Returns null when the "notification" string is missing or empty, is not valid JSON, or lacks
     * a "message" key, since JSONObject.getString throws in that case.
     */
    private static String getMessageFromNotification(Bundle bundle) {
        final String messageJson = bundle.getString(NOTIFICATION);
        if (!TextUtils.isEmpty(messageJson)) {
            try {
                return new JSONObject(messageJson).getString(MESSAGE);
            } catch (JSONException e) {
                LogTv.e(e);
                return null;
            }
        }
        return null;
    }

    private void savePendingPushData(@NonNull Bundle pushData) {
        mPendingPushData = pushData;
    }

    /**
     * Delivers at most once: the payload is cleared after the handler runs, so a later resume does
     * nothing. If any condition fails the payload stays pending for a later resume.
     */
    private void tryHandlePendingPushData(Activity activity) {
        if (activity != null && mPushDataHandler != null && mPendingPushData != null && mHandlingActivities.contains(activity.getClass())) {
            mPushDataHandler.handlePushData(mPendingPushData);
            mPendingPushData = null;
        }
    }


    /**
     * Pushes with no message text are dropped: no notification and no analytics action.
     */
    public void handlePushMessage(Context context, Bundle data) {
        String message = getMessageFromData(data);
        if (message != null) {
            handlePushMessage(context, data, message);
        }
    }

    /**
     * Each call registers another tracker, so calling it twice would report every opened push
     * twice.
     */
    public void registerActivityLifecycleCallback(Application application) {
        ActivityLifecycleCompat.registerActivityLifecycleCallbacks(application, new ActivityTracker());
    }

    public void registerPushDataHandlingActivity(Class<? extends Activity> clazz) {
        mHandlingActivities.add(clazz);
    }

    public void setPushDataHandler(PushDataHandler pushDataHandler) {
        mPushDataHandler = pushDataHandler;
    }

    private void handlePushMessage(Context context, Bundle pushData, @NonNull String message) {
        LogTv.d(this, "Push message handled:", message);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the launcher activity instead
        // of stacking a new one; NEW_TASK lets it start from outside an existing task.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The whole push Bundle travels with the intent; ActivityTracker reads it back under this
        // key.
        launchIntent.putExtra(KEY_PUSH_DATA_BUNDLE, pushData);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every push reuse one PendingIntent whose
        // extras are replaced by the latest payload, and FLAG_ONE_SHOT lets it fire only once.
        NotificationCompat.Builder builder = NotificationsHelper
                .getInstance()
                .getDefaultBuilder(context)
                .setSmallIcon(R.drawable.push_notification_icon)
                .setContentTitle(context.getText(R.string.push_notification_title))
                .setContentText(message)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.push_notification_color))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(
                        PendingIntent.getActivity(
                                context,
                                0,
                                launchIntent,
                                PendingIntent.FLAG_ONE_SHOT
                                        | PendingIntent.FLAG_UPDATE_CURRENT)
                );

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the service is unavailable nothing is shown, but the "received" action is still sent.
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_SIGN, builder.build());
        }
        Analytics.sendAction("Push", RECEIVED, message, 0);
    }

    /**
     * Static, so it reaches the shared state only through getInstance.
     */
    private static class ActivityTracker extends AbstractActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            super.onActivityCreated(activity, savedInstanceState);
            Intent intent = activity.getIntent();
            if (intent != null) {
                // Only activities launched from the push notification carry this extra; for all
                // others nothing happens.
                Bundle data = intent.getBundleExtra(KEY_PUSH_DATA_BUNDLE);
                if (data != null) {
                    Analytics.sendAction("Push", OPENED, getAnalyticsLabel(data), 0);
                    getInstance().savePendingPushData(data);
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            getInstance().tryHandlePendingPushData(activity);
        }
    }
}
