/*
 * Sets up the media player library when the receiver fires. It registers Bugsnag providers for the
 * current player and DRM player types. On API 14 and above it selects the native player class,
 * falling back to the default player, and refreshes the native player's DNS servers. It then makes
 * sure the private player folder exists. Its static helpers forward only exceptions whose text
 * mentions mediaplayer to Bugsnag, and delete plain files from that folder.
 */
package com.talnemex.libtvmediaplayer;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.mediaplayer.MediaPlayerNative;
import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.libbugsnag.AppBugsnag;
import com.talnemex.libbugsnag.BugsnagBase;
import com.talnemex.libmediaplayercommon.MediaPlayerCreationHelper;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils;
import com.talnemex.utils.LogTv;

import java.io.File;

public class LibraryInit extends BroadcastReceiver {
    private static final String TAG = "TvMediaPlayer";
    private static final String FILES = "files";

    private void addPlayerInfoToBugsnag() {
        // Each provider reads its type inside getValue, so the value comes from PlayerUtils
        // whenever it is asked for rather than being fixed at registration.
        AppBugsnag.addProvider(new BugsnagBase.BeforeNotifyInfoProvider("player_type") {
            @Override
            public Object getValue() {
                return PlayerUtils.getPlayerType();
            }
        });

        AppBugsnag.addProvider(new BugsnagBase.BeforeNotifyInfoProvider("drm_player_type") {
            @Override
            public Object getValue() {
                return PlayerUtils.getDRMPlayerType();
            }
        });
    }

    /**
     * Null throwables are dropped, and so is any throwable whose toString lacks the lowercase text
     * mediaplayer. Example: an exception class in the com.mediaplayer package has that text in its
     * name and passes. The force flag picks the forced Bugsnag path over the normal one.
     */
    public static void bugsnagNotify(Throwable e, String report, BugsnagBase.Severity severity, boolean force) {
        if (e == null)
            return;

        final String msg =e.toString();
        if (!TextUtils.isEmpty(msg) && msg.contains("mediaplayer")) {

            if (force)
                AppBugsnag.bugsnagForceNotify(e, report, severity);
            else
                AppBugsnag.bugsnagNotify(e, report, severity);
        }
    }

    /**
     * Uses the normal, unforced Bugsnag path.
     */
    public static void bugsnagNotify(Throwable e, String report, BugsnagBase.Severity severity) {
        bugsnagNotify(e, report, severity, false);
    }

    public static void clearFilesDir() {
        Application application = ApplicationBase.getInstance();
        // Only direct plain files are deleted; subfolders and their contents are left in place.
        File dir = application.getDir(FILES, Application.MODE_PRIVATE);
        if (!dir.exists()) {
            return;
        }

        File[] files = dir.listFiles();

        for (File file: files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    private void createPlayerFolder() {
        Application application = ApplicationBase.getInstance();
        File filesDir = application.getDir(FILES, Application.MODE_PRIVATE);
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }
        LogTv.d(this, "Player internal folder is " + filesDir.getAbsolutePath());
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        LogTv.d(TAG, ">>onReceive");
        addPlayerInfoToBugsnag();
        // Player class selection and the DNS update run only on API 14 and above; the folder step
        // below runs on every level.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            // Fall back to the default player if the native one cannot be set up.
            try {
                // Catching Throwable rather than Exception also covers Errors raised while loading
                // or registering the native class, so the default player is still set.
                MediaPlayerCreationHelper.setMediaPlayerClass(TalneMexMediaPlayerNative.class);
            } catch (Throwable e) {
                LogTv.e(this, e);
                MediaPlayerCreationHelper.setMediaPlayerClass(TalneMexMediaPlayer.class);
            }

            // Runs whichever player class ended up selected.
            MediaPlayerNative.updateDNSServers(context);
        }

        createPlayerFolder();

        LogTv.d(TAG, "<<onReceive");
    }
}
