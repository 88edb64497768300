/*
 * One test walks TalneMexMediaStorageService through a download. It creates the service, takes it
 * from its LocalBinder and sets a listener that records calls. It then shows the foreground
 * notification and prepares and downloads movie-1, idling the main looper after each step. Finally
 * it checks the stored track and the notification, and removes the download.
 */
package com.talnemex.libtvmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.talnemex.TestApplication;
import com.talnemex.libmediaplayercommon.base.player.StorageTrackInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class TalneMexMediaStorageServiceTest {

    @Test
    public void boundServiceDownloadsReportsProgressAndRemovesTheDownload() {
        final TalneMexMediaStorageService created = Robolectric.buildService(TalneMexMediaStorageService.class).create().get();
        // onBind returns a LocalBinder whose getService hands back the service the test drives.
        final TalneMexMediaStorageService service =
                ((TalneMexMediaStorageService.LocalBinder) created.onBind(new Intent())).getService();
        final List<String> calls = new ArrayList<>();
        service.setDownloadListener(new TalneMexMediaStorageService.DownloadListener() {
            @Override public void onPrepared() { calls.add("prepared"); }
            @Override public void onProgress(int percent) { calls.add("progress " + percent); }
            @Override public void onError(int what, int extra) { calls.add("error " + what); }
        });
        service.setNotificationTitle("Movie", "Download");
        // Shows the foreground notification that updateNotification later changes and the test
        // reads back.
        service.showNotification();

        // Nothing is stored for movie-1 before the download.
        assertFalse(service.isExistDownload("movie-1"));
        service.setDataSourceAndPrepareAcync("movie-1", "http://127.0.0.1:18080/media/movies/movie-1/index.m3u8");
        // Runs the preparation posted to the main looper, so onPrepared has fired before the
        // download starts.
        shadowOf(Looper.getMainLooper()).idle();
        service.startDownload(30, 1024);
        shadowOf(Looper.getMainLooper()).idle();
        service.updateNotification(30, 100);

        // The listener must get exactly prepared, then progress 100, in that order, with no error
        // call.
        assertEquals(List.of("prepared", "progress 100"), calls);
        assertTrue(service.isExistDownload("movie-1"));
        final StorageTrackInfo[] stored = service.getStorageTrackById("movie-1");
        assertEquals(1, stored.length);
        assertEquals("movie-1", stored[0].getId());
        // The last foreground notification keeps the title from setNotificationTitle and shows
        // progress 30 of 100 from updateNotification.
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Movie", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(30, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        service.removeDownload("movie-1");
        service.resetDownload();
        assertFalse(service.isExistDownload("movie-1"));
        // After removing and resetting, the track is gone and the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
