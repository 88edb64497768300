package com.talnemex.libcommonutils.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.talnemex.libcommonutils.R;

/**
 * This is common utility to work with notifications.
 */
public class NotificationsHelper {

    private static String COMMON_CHANNEL_ID = "common_channel";

    private static NotificationsHelper instance;

    /**
     * Lazily creates one shared instance on first call. The helper keeps no state of its own.
     */
    public static NotificationsHelper getInstance() {
        if (instance == null) {
            instance = new NotificationsHelper();
        }
        return instance;
    }


    public void createCommonChannel(Context appContext) {
        // The channel's visible name is the app name.
        createNotificationChannel(appContext, COMMON_CHANNEL_ID, appContext.getString(R.string.app_name));
    }

    public void createNotificationChannel(Context appContext, String channelId, String channelName) {
        createNotificationChannel(appContext, channelId, channelName, "");
    }

    /**
     * Builds on the common channel. On API 26+ createCommonChannel must have run first, or the
     * system drops the notification.
     */
    public NotificationCompat.Builder getDefaultBuilder(Context appContext) {
        return new NotificationCompat.Builder(appContext, COMMON_CHANNEL_ID);
    }


    /**
     * Creates notification channel with specified id, name and description.
     *
     * @param appContext         app context
     * @param channelId          channel id
     * @param channelName        channel name
     * @param channelDescription channel description
     */
    public void createNotificationChannel(Context appContext, String channelId, String channelName, String channelDescription) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calling again with an existing id updates the name and description but keeps the
            // importance already set.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            // Register the channel with the system
            NotificationManager notificationManager = appContext.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
