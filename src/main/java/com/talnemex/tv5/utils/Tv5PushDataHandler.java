/*
 * Handles an incoming push bundle by showing an alert on the last started activity, with an
 * optional notification sound. When the bundle carries a non-empty id, the dialog's action button
 * downloads push content from a subclass-supplied URL, with this object as the download listener.
 * The downloaded JSON is parsed into a page whose action either opens a URL (deeplink first,
 * otherwise a local web-target broadcast) or is passed to the subclass's openContent. Bundles
 * without a message are ignored.
 */
package com.talnemex.tv5.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.norvolin.tv.push.v2.interfaces.PushDataHandler;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.libbugsnag.AppBugsnag;
import com.talnemex.libmediaplayercommon.base.player.utils.BundleDeserializer;
import com.talnemex.tv5.R;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.app.parsers.JsonParser;
import com.talnemex.tv5.data.BannerActionTv5;
import com.talnemex.tv5.data.pages.PagePushNotification;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.http.OnDataLoadReadyListener;
import com.talnemex.utils.http.tasks.HttpTaskDownload;
import com.talnemex.utils.http.tasks.HttpTaskDownloadCompression;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public abstract class Tv5PushDataHandler implements PushDataHandler, OnDataLoadReadyListener {

    /**
     * Keys read from the push bundle and from the action's data bundle.
     */
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_PUSH_ID = "id";
    private static final String KEY_SOUND = "sound";
    private static final String KEY_BROWSER_URL = "url";
    private static final String KEY_BROWSER_TYPE = "default_browser";
    private static final String KEY_ACTION_TITLE = "action_key";

    @Override
    public void handlePushData(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        if (!hasMessage(bundle)) {
            return;
        }
        showDialogInternal(bundle);
    }

    /**
     * By the key of the push-notification, returns a link to the page.
     * @param pushId key of the push-notification
     * @return page link
     */
    protected abstract String getPushContentUrl(String pushId);

    /**
     * Invokes by the way of opening the content
     * @param contentType : resource type of the action
     * @param contentName : action id of the content
     */
    protected abstract void openContent(String contentType, String contentName);

    @Override
    public void onDownloadComplete(int statusCode, HttpResponse response, InputStream data, Bundle extra) {
        // Only an HTTP 200 response with a body is parsed; any other result is dropped silently.
        if (statusCode == 200 && data != null) {
            JsonParser<PagePushNotification> parser = new JsonParser<>(PagePushNotification.class);
            // Registers a deserializer so Bundle-typed fields in the JSON can be decoded.
            parser.registerTypeAdapter(Bundle.class, new BundleDeserializer());
            PagePushNotification pagePush = parser.parse(data);
            if (pagePush != null) {
                doActionOnPushContent(pagePush.getPushAction());
            }
        }
    }

    private void doActionOnPushContent(BannerActionTv5 action) {
        if (action == null) {
            return;
        }
        String resource = action.getResource();
        String id = action.getActionId();
        // Resource "url" is handled here; every other resource type goes to the subclass. With no
        // started activity, a "url" action does nothing.
        if ("url".equals(resource)) {
            Activity currentActivity = LastStartedActivityLink.getActivity();
            if (currentActivity != null) {
                // A deeplink is tried first; the action's data bundle is opened as a web page only
                // when no deeplink was launched.
                if (!UrlContentHelper.INSTANCE.launchDeeplinkIfPossible(currentActivity, id)) {
                    openURL(action.getData());
                }
            }
        } else {
            openContent(resource, id);
        }
    }

    protected boolean hasMessage(Bundle bundle) {
        return bundle.getString(KEY_MESSAGE) != null;
    }

    protected void openWebPage(String url, String title, boolean openExternal) {
        // The page is not opened directly: an intent carrying target, title and browser flag is
        // sent over the local broadcast manager.
        Intent intent = new Intent(".handle_web_target");
        intent.putExtra("target", url);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra(KEY_BROWSER_TYPE, openExternal);
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    private void openURL(Bundle bundle) {
        String url = bundle.getString(KEY_BROWSER_URL);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!url.startsWith("https://") && !url.startsWith("http://") && !url.startsWith("market://")) {
            url = "http://" + url;
        }
        // Market links always open externally, whatever the default_browser value says.
        boolean openExternal =
                "true".equalsIgnoreCase(bundle.getString(KEY_BROWSER_TYPE))
                        || url.startsWith("market://");
        openWebPage(url, bundle.getString("title"), openExternal);
    }

    private void doAction(final Bundle bundle) {
        String pushId = bundle.getString(KEY_PUSH_ID);
        // An empty or missing id means no request is made.
        if (!TextUtils.isEmpty(pushId)) {
            ApplicationBase app = TvApplication.getInstance();
            Uri.Builder urlBuilder = Uri.parse(getPushContentUrl(pushId)).buildUpon();
            HttpTaskDownload downloadTask = new HttpTaskDownloadCompression(urlBuilder.build().toString(), null);
            downloadTask.setOnReadyListener(this);
            // The download runs on the application executor and reports back through
            // onDownloadComplete.
            app.getExecutor().submit(downloadTask);
        }
    }

    protected void showDialogInternal(final Bundle bundle) {
        try {
            String message = getMessage(bundle);
            // Guards direct callers of this protected method, which may skip the hasMessage check.
            if (message == null) {
                return;
            }
            String actionTitle = bundle.getString(KEY_ACTION_TITLE);
            Activity currentActivity = LastStartedActivityLink.getActivity();
            if (currentActivity != null) {
                createDialog(currentActivity, bundle, message, actionTitle).show();
                // A missing sound key reads as false, so the sound plays only when it is set
                // explicitly, and only after the dialog was shown.
                if (bundle.getBoolean(KEY_SOUND)) {
                    Ringtone r = RingtoneManager.getRingtone(currentActivity, Settings.System.DEFAULT_NOTIFICATION_URI);
                    if (r != null) {
                        r.play();
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure while building or showing the dialog is reported instead of propagating
            // to the push framework.
            AppBugsnag.bugsnagNotify(t, null);
        }
    }

    private AlertDialog createDialog(Activity activity, final Bundle bundle, String message, String actionTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setTitle(R.string.app_name);
        // Falls back to the platform's "OK" label when the bundle has no action title.
        if (actionTitle == null) {
            actionTitle = activity.getString(android.R.string.ok);
        }
        // With an id the dialog has Cancel plus an action button that starts the download; without
        // one it has a single dismiss button with the action title.
        if (hasActions(bundle)) {
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(actionTitle,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doAction(bundle);
                        }
                    }
            );
        } else {
            builder.setNegativeButton(actionTitle, null);
        }
        return builder.create();
    }

    private String getMessage(Bundle bundle) {
        return bundle.getString(KEY_MESSAGE);
    }

    /**
     * Uses the same id key as doAction, so the action button appears only when doAction would
     * actually start a download.
     */
    private boolean hasActions(Bundle bundle) {
        String actionId = bundle.getString(KEY_PUSH_ID);
        return !TextUtils.isEmpty(actionId);
    }
}
