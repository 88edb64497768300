/*
 * Drives the HUD mini player through HudPlayerService under Robolectric without a GUI. The service
 * is bound to HudPlayer by hand, the HUD shows a VOD stream with its UI hidden, and the service's
 * foreground notification serves as the observable output. The test waits for a Pause action and
 * fires it to get Play, then fires the second action. Afterward the HUD is inactive, the
 * foreground is stopped, the HudState stream reads CLOSED, OPENED, CLOSED, and the VOD's duration
 * is saved for resuming.
 */
package com.talnemex.libhud;

import static com.talnemex.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;

import com.talnemex.TestApplication;
import com.talnemex.libmediaplayercommon.base.player.StreamSource;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class HudPlayerTest {

    @Test
    public void miniPlayerPlaysAndItsNotificationPausesAndCloses() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The service is created but not started, because the test calls onStartCommand itself
        // with the notification's intents.
        final HudPlayerService service = Robolectric.buildService(HudPlayerService.class).create().get();
        // the system's binding of the service HudPlayer binds
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HudPlayerService.class),
                service.onBind(new Intent(app, HudPlayerService.class)));
        // Every HudState emitted after subscribing is recorded in order.
        final List<HudState> states = new ArrayList<>();
        HudPlayer.INSTANCE.observeHudState().subscribe(states::add);

        // no GUI: in Robolectric a TextureView never gets a surface
        HudPlayer.INSTANCE.showHUD(new HudContext(new StreamSource("http://127.0.0.1:18080/media/movies/movie-1/index.m3u8", 0, null, "movie-1"))
                .setUiMode(HudContext.HudUiMode.Hide)
                .needMinimizeApplicationOnHudStart(false)
                .setTitle("Movie")
                .setVodDuration(3_600_000));
        // Waits until the foreground notification's first action reads Pause, which here marks
        // that playback is running.
        await(() -> {
            final Notification n = shadowOf(service).getLastForegroundNotification();
            return n != null && n.actions != null && app.getString(R.string.cast_pause).contentEquals(n.actions[0].title);
        });
        assertTrue(HudPlayer.INSTANCE.isHudActive());
        final Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Movie", playing.extras.getString(Notification.EXTRA_TITLE));

        // Fires the first action's saved intent straight into the service, pausing playback.
        service.onStartCommand(shadowOf(playing.actions[0].actionIntent).getSavedIntent(), 0, 1);
        // After the pause, the same action slot reads Play.
        await(() -> app.getString(R.string.cast_play).contentEquals(shadowOf(service).getLastForegroundNotification().actions[0].title));

        // The second action is taken from the notification captured while playing, and firing it
        // closes the HUD.
        service.onStartCommand(shadowOf(playing.actions[1].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(HudPlayer.INSTANCE.isHudActive());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(List.of(HudState.CLOSED, HudState.OPENED, HudState.CLOSED), states);
        // the position of a VOD is kept for resuming it
        assertNotNull(PlayerPreferencesHelper.getVodPosition("movie-1", -1, 0));
        // Index 1 of the saved pair is the duration, which here equals the setVodDuration value.
        assertEquals(3_600_000, PlayerPreferencesHelper.getVodPosition("movie-1", -1, 0)[1]);
    }
}
