package com.talnemex.tv5.mts.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.view.SurfaceView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talnemex.MainLooper;
import com.talnemex.baselib.parcelables.ParcelableCollection;
import com.talnemex.libcommonutils.time.DateFormatHelper;
import com.talnemex.libhud.HudPlayer;
import com.talnemex.libhud.HudPlayerService;
import com.talnemex.libmediaplayercommon.base.player.PlayerTrackInfo;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.cattani.fragments.Session;
import com.talnemex.tv5.cattani.mvp.interactors.GetEventsInteractor;
import com.talnemex.tv5.data.Event;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.tv5.fragment.FragmentPlayer;
import com.torbedor.backend.BackendServerRule;
import com.torbedor.backend.PaidBilling;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * The player page with details (fr_tag_player_with_details) as a user reaches it: from a link of
 * the app, against the backend replacement; the mini-player takes the film over and hands it back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerPageTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();
    private Application mApp;
    private boolean mStarted;
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // the sign-in of a test ends with it (the app keeps its tokens in static preferences)
        UserAuthProvider.getInstance().clear();
        // the screens close as the system closes them: a page left resumed keeps its local receivers
        // on the app's one broadcast manager and plays again on the next test's stream broadcast
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            mScreens.get(i).pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the link as the system does and starts each activity the app starts until the player page shows. */
    private FragmentPageWithPlayer open(String link) throws Exception {
        startApp();
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(mApp.getPackageName()));
        return follow();
    }

    private void startApp() throws Exception {
        final ShadowApplication app = shadowOf(mApp);
        if (!mStarted) {
            mStarted = true;
            launch(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
            MainLooper.await(() -> app.peekNextStartedActivity() != null);
            launch(app.getNextStartedActivity());
        }
    }

    /** Starts each activity the app starts until the player page shows. */
    private FragmentPageWithPlayer follow() throws Exception {
        final ShadowApplication app = shadowOf(mApp);
        FragmentPageWithPlayer page = null;
        for (int i = 0; i < 3000 && page == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent next = app.getNextStartedActivity();
            if (next != null) {
                launch(next);
            } else {
                Thread.sleep(10);
            }
            final Activity top = mScreens.get(mScreens.size() - 1).get();
            if (top instanceof FragmentActivity) {
                for (Fragment f : ((FragmentActivity) top).getSupportFragmentManager().getFragments()) {
                    if (f instanceof FragmentPageWithPlayer) {
                        page = (FragmentPageWithPlayer) f;
                    }
                }
            }
        }
        assertTrue(page != null);
        surfaceCreated(page);
        return page;
    }

    /** The system creates the player's video surface once the page is laid out. */
    public static void surfaceCreated(FragmentPageWithPlayer page) {
        final SurfaceView video = page.getPlayer().getView().findViewById(com.talnemex.tv5.R.id.video);
        final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            intent.setComponent(intent.resolveActivity(mApp.getPackageManager()));
        }
        final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // a singleTop activity on top gets the intent as a new intent, as the system delivers it
        final ActivityController<? extends Activity> top = mScreens.isEmpty() ? null : mScreens.get(mScreens.size() - 1);
        if (top != null && AppRun.takesAsNewIntent(top.get(), intent)) {
            return top.pause().newIntent(intent).resume().get();
        }
        final ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        mScreens.add(screen);
        return screen.get();
    }

    /** The texts shown on the page's screen. */
    private static String texts(FragmentPageWithPlayer page) {
        final StringBuilder texts = new StringBuilder();
        collect(page.getActivity().getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void channelLinkPlaysTheChannelWithItsGallery() throws Exception {
        final int[] gallery = new int[1];
        final BroadcastReceiver galleryShown = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                gallery[0] = ParcelableCollection.getParcelableArrayList(intent.getExtras(), "items").size();
            }
        };
        TvLocalBroadcastManager.getInstance().registerReceiver(galleryShown, new IntentFilter("FragmentPlayerNavigation.ACTION_ITEMS_LOADED"));
        final FragmentPageWithPlayer page = open("tv5://channel/ch-news/play");
        final FragmentPlayer player = page.getPlayer();
        MainLooper.await(player::isPlaying);
        MainLooper.await(() -> texts(page).contains("Talnemex Новости\n(0)\nКруглосуточный информационный канал."));
        MainLooper.await(() -> gallery[0] == 7);
        TvLocalBroadcastManager.getInstance().unregisterReceiver(galleryShown);
    }

    @Test
    public void movieLinkShowsItsDetailsAndPlaysUnderTheControls() throws Exception {
        final FragmentPageWithPlayer page = open("tv5://movie/mv-3/play");
        final FragmentPlayer player = page.getPlayer();
        MainLooper.await(player::isPlaying);
        MainLooper.await(() -> texts(page).contains("Осенний экспресс\nAutumn Express\n(2210)\n2020, Россия, Talnemex Studio, 6+\n"
                + "Комедия\nДва незнакомца опаздывают на один и тот же поезд и решают догнать его на попутках.\n"
                + "Режиссёр\nВера Крылова\nВ ролях\nПётр Жуков, Анна Ветрова"));
        player.onControlsPause();
        MainLooper.await(player::isPaused);
        player.onControlsPlay();
        MainLooper.await(player::isPlaying);
        player.onSeekTo(600_000);
        MainLooper.await(() -> player.getCurrentPosition() >= 600_000);
    }

    @Test
    public void movieDetailsShowTheCatalogueRatingInStars() throws Exception {
        final FragmentPageWithPlayer page = open("tv5://movie/mv-3");
        MainLooper.await(() -> texts(page).contains("(2210)"));
        // 6.8 of 10 in the catalogue: three and a half of the five stars
        final RatingBar stars = page.getView().findViewById(com.talnemex.tv5.cattani.R.id.rating_bar);
        assertEquals(3.5f, stars.getRating(), 0f);
    }

    @Test
    public void fullScreenMenuChoosesTheQualityTheSoundAndTheSubtitles() throws Exception {
        final FragmentPageWithPlayer page = open("tv5://movie/mv-3/play");
        final FragmentPlayer player = page.getPlayer();
        MainLooper.await(player::isPlaying);
        final Activity screen = page.getActivity();
        player.showControl(true);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(com.talnemex.tv5.R.id.fullscreen).performClick();
        MainLooper.await(player::isExpanded);

        choose(screen, com.talnemex.tv5.R.id.menu_select_bandwidth, com.talnemex.tv5.R.id.bandwidths_radio_group, "360p");
        assertEquals("360p", playing(player, PlayerTrackInfo.MEDIA_TRACK_TYPE_VIDEO).getName());
        choose(screen, com.talnemex.tv5.R.id.menu_select_audio, com.talnemex.tv5.R.id.audio_languages, "Английский");
        assertEquals("eng", playing(player, PlayerTrackInfo.MEDIA_TRACK_TYPE_AUDIO).getLanguage());
        assertEquals("und", playing(player, PlayerTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT).getLanguage());

        // the subtitles show the cue of the position (the backend's cues run from 2 to 8 s of each 10 s)
        player.onSeekTo(62_000);
        choose(screen, com.talnemex.tv5.R.id.menu_select_audio, com.talnemex.tv5.R.id.subtitles_languages, "Русский");
        final TextView subtitles = screen.findViewById(com.talnemex.tv5.R.id.subtitle_text_view);
        MainLooper.await(() -> "Реплика 7".contentEquals(subtitles.getText()));
        choose(screen, com.talnemex.tv5.R.id.menu_select_audio, com.talnemex.tv5.R.id.subtitles_languages, "Выключить");
        MainLooper.await(() -> subtitles.getText().length() == 0);

        // the choices hold for the next playback
        player.releasePlayerByUser();
        MainLooper.await(() -> playIcon(page).getVisibility() == View.VISIBLE);
        playIcon(page).performClick();
        MainLooper.await(player::isPlaying);
        assertEquals("360p", playing(player, PlayerTrackInfo.MEDIA_TRACK_TYPE_VIDEO).getName());
        assertEquals("eng", playing(player, PlayerTrackInfo.MEDIA_TRACK_TYPE_AUDIO).getLanguage());
    }

    /** Plays the film on its page and hands it over to the mini-player; the app steps aside to the home screen. */
    private FragmentPageWithPlayer toMiniPlayer() throws Exception {
        final HudPlayerService service = Robolectric.buildService(HudPlayerService.class).create().get();
        // the system's binding of the service, and the overlay permission the user gave
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, HudPlayerService.class),
                service.onBind(new Intent(mApp, HudPlayerService.class)));
        ShadowSettings.setCanDrawOverlays(true);
        final FragmentPageWithPlayer page = open("tv5://movie/mv-3/play");
        final FragmentPlayer player = page.getPlayer();
        MainLooper.await(player::isPlaying);
        final Activity screen = page.getActivity();
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(screen).getOptionsMenu().findItem(com.talnemex.tv5.R.id.menu_hud));
        MainLooper.await(() -> HudPlayer.INSTANCE.isHudActive() && !player.isPlaying());
        assertTrue(shadowOf(mApp).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        return page;
    }

    @Test
    public void miniPlayerTakesThePlaybackOverFromThePage() throws Exception {
        toMiniPlayer();
        HudPlayer.INSTANCE.closeHudAndReleasePlayer();
    }

    @Test
    public void backFromTheMiniPlayerTheFilmGoesOnInItsPage() throws Exception {
        final FragmentPageWithPlayer page = toMiniPlayer();
        // the system gives the mini-player's window its video surface
        final TextureView video = ((ShadowWindowManagerImpl) Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE))).getViews()
                .stream().map(window -> find(window, TextureView.class)).filter(Objects::nonNull).findFirst().get();
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        // the mini-player plays on for ten minutes, then its return button is pressed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        HudPlayer.INSTANCE.returnToPlayback();
        assertEquals(page.getActivity(), launch(shadowOf(mApp).getNextStartedActivity()));
        MainLooper.await(() -> page.getPlayer().isPlaying() && page.getPlayer().getCurrentPosition() >= 600_000);
    }

    /** Opens the full screen menu's item and checks the choice with this text in the group. */
    private static void choose(Activity screen, int item, int group, String choice) {
        final MenuItem menuItem = shadowOf(screen).getOptionsMenu().findItem(item);
        assertTrue(menuItem.isVisible());
        assertTrue(screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem));
        shadowOf(Looper.getMainLooper()).idle();
        final RadioButton button = (RadioButton) Session.withText(screen.findViewById(group), choice);
        assertTrue(choice, button != null);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type, the view itself or one inside it. */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The track of this type the page's player plays. */
    private static PlayerTrackInfo playing(FragmentPlayer player, int type) throws ReflectiveOperationException {
        final java.lang.reflect.Field field = FragmentPlayer.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        PlayerTrackInfo playing = null;
        for (PlayerTrackInfo track : ((TalneMexMediaPlayer) field.get(player)).getTracks()) {
            if (track.getTrackType() == type && track.isPlayback()) {
                playing = track;
            }
        }
        return playing;
    }

    @Test
    public void pastProgrammePlaysWhereTheChannelKeepsItsCatchUp() throws Exception {
        startApp();
        final FragmentPageWithPlayer news = showProgrammeOfYesterday("ch-news", "1001");
        playIcon(news).performClick();
        MainLooper.await(news.getPlayer()::isPlaying);
    }

    /** A programme of the day before, chosen in the TV guide: the player page with the channel and the event. */
    private FragmentPageWithPlayer showProgrammeOfYesterday(String channelId, String epgId) throws Exception {
        final long now = System.currentTimeMillis();
        // asked as the guide asks, and awaited on the main looper: the first call may wait there for the config
        final AtomicReference<List<Event>> events = new AtomicReference<>();
        GetEventsInteractor.interact(List.of(epgId), DateFormatHelper.formatDateString(new Date(now - 24 * 3600_000L)),
                DateFormatHelper.formatDateString(new Date(now - 12 * 3600_000L))).subscribe(events::set);
        MainLooper.await(() -> events.get() != null);
        TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent("fr_tag_player_with_details")
                .putExtra("item", AppRun.<Parcelable>item(27, "channel", channelId)).putExtra("event", events.get().get(0)));
        return follow();
    }

    @Test
    public void pausedFilmKeepsItsStreamAskedFor() throws Exception {
        startApp();
        TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent("fr_tag_player_with_details").putExtra("item", AppRun.<Parcelable>item(27, "movie", "mv-3")));
        // a rated film passes the age gate first
        MainLooper.await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final FragmentPageWithPlayer page = follow();
        MainLooper.await(() -> playIcon(page).isShown());
        playIcon(page).performClick();
        final FragmentPlayer player = page.getPlayer();
        MainLooper.await(player::isPlaying);
        player.onControlsPause();
        MainLooper.await(player::isPaused);
        // while paused the stream is asked for every 10 s, so the server keeps it
        final int asked = mBackend.server().pings().size();
        MainLooper.await(() -> mBackend.server().pings().size() > asked);
        assertTrue(mBackend.server().pings().get(asked).get("path").startsWith("/media/movies/mv-3/"));
    }

    @Test
    public void episodeLinkPlaysTheNextEpisodeWhenOneEnds() throws Exception {
        final FragmentPageWithPlayer page = open("tv5://serial/sr-3/ss-3-1/ep-3-1-1/play");
        final FragmentPlayer player = page.getPlayer();
        MainLooper.await(player::isPlaying);
        MainLooper.await(() -> texts(page).contains("Мост через пролив"));
        player.onCompletion(null);
        MainLooper.await(() -> player.isPlaying() && texts(page).contains("Тоннель под горой"));
    }

    @Test
    public void trailerOfTheMoviePlaysFromItsButton() throws Exception {
        final FragmentPageWithPlayer page = open("tv5://movie/mv-3");
        final View trailer = page.getView().findViewById(com.talnemex.tv5.cattani.R.id.trailer_button);
        MainLooper.await(() -> trailer.getVisibility() == View.VISIBLE);
        trailer.performClick();
        MainLooper.await(page.getPlayer()::isPlaying);
        assertEquals(View.GONE, trailer.getVisibility());
        page.getPlayer().releasePlayerByUser();
        MainLooper.await(() -> trailer.getVisibility() == View.VISIBLE);
    }

    @Test
    public void voteOfferShowsAfterTheRunsAndWatchesItsParametersAskFor() throws Exception {
        // a built-in hardware player, as chosen in Settings: its watches count
        PlayerUtils.setPlayerType(PlayerUtils.PLAYER_TYPE_NATIVE_MEDIACODEC);
        final FragmentPageWithPlayer page = open("tv5://movie/mv-3");
        // the backend's vote_params: 5 runs; 3 watches of 5 s, stopped by the user. The screens under
        // the film's page are paused, as the system pauses them (the launcher has finished)
        for (int i = 0; i < mScreens.size() - 1; i++) {
            mScreens.get(i).pause();
        }
        for (int run = 2; run <= 5; run++) {
            mScreens.get(mScreens.size() - 1).pause();
            // away for longer than a quick return (1.5 s)
            final long back = System.currentTimeMillis() + 1600;
            AppRun.await(() -> System.currentTimeMillis() > back);
            mScreens.get(mScreens.size() - 1).resume();
        }
        for (int watch = 1; watch <= 3; watch++) {
            assertEquals(View.GONE, voteOffer(page).getVisibility());
            MainLooper.await(() -> playIcon(page).getVisibility() == View.VISIBLE);
            playIcon(page).performClick();
            MainLooper.await(page.getPlayer()::isPlaying);
            // the app times a watch by the wall clock
            final long end = System.currentTimeMillis() + 5100;
            AppRun.await(() -> System.currentTimeMillis() > end);
            page.getPlayer().releasePlayerByUser();
        }
        MainLooper.await(() -> voteOffer(page).getVisibility() == View.VISIBLE);
    }

    private static View voteOffer(FragmentPageWithPlayer page) {
        return page.getView().findViewById(com.talnemex.tv5.cattani.R.id.vote_offer);
    }

    /** The page tag of the next activity the app starts. */
    private String nextPage() throws InterruptedException {
        final ShadowApplication app = shadowOf(mApp);
        MainLooper.await(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity().getStringExtra("key_page_tag");
    }

    @Test
    public void streamErrorsOpenLoginThenThePlansAndReleaseAnAutoplay() throws Exception {
        final FragmentPageWithPlayer page = open("tv5://movie/mv-1/play");
        final FragmentPlayer player = page.getPlayer();
        // autoplay of content that needs a login: released without a screen
        MainLooper.await(() -> autoplayAnswered(page));
        MainLooper.await(() -> !player.isPlaying() && playIcon(page).getVisibility() == View.VISIBLE);
        assertEquals(null, shadowOf(mApp).peekNextStartedActivity());

        // play pressed without a login and without the network's number: the login screen
        playIcon(page).performClick();
        assertEquals("action_show_login", nextPage());

        // with the network's number the quick login passes, and the unpaid movie opens its plans
        mBackend.server().setNetworkMsisdnForTests("+79990001122");
        playIcon(page).performClick();
        assertEquals("action_plans_for_content", nextPage());
        assertTrue(!player.isPlaying());
    }

    @Test
    public void tooManyStreamsOfTheAccountStopPlaybackWithItsMessage() throws Exception {
        final FragmentPageWithPlayer page = open("tv5://movie/mv-3");
        // the account plays on three other devices, then signs in here
        mBackend.server().setNetworkMsisdnForTests("+79990003344");
        for (String device : new String[] {"tv-1", "tv-2", "tv-3"}) {
            watchOn(device);
        }
        AppRun.signIn(mBackend.server(), "+79990003344");
        playIcon(page).performClick();
        MainLooper.await(() -> "Превышено число одновременных просмотров".equals(ShadowToast.getTextOfLatestToast()));
        MainLooper.await(() -> !page.getPlayer().isPlaying() && playIcon(page).getVisibility() == View.VISIBLE);
    }

    @Test
    public void watchProgressIsReadBackWhenTheFilmIsOpenedAgain() throws Exception {
        startApp();
        AppRun.signIn(mBackend.server(), "+79990007788");
        // an earlier showing of the film on this account stopped 20 minutes in: its heartbeat left the position
        final JSONObject earlier = new JSONObject(call("GET", "v1/movies/mv-3/stream", "Bearer " + UserAuthProvider.getInstance().getAccessToken()));
        final String heartbeat = earlier.getJSONObject("meta").getJSONObject("services").getJSONObject("heartbeat").getString("href");
        call("GET", heartbeat.replace("http://127.0.0.1:18080/", "") + "&action=watch&timestamp=1200000", null);

        final FragmentPlayer player = open("tv5://movie/mv-3/play").getPlayer();
        MainLooper.await(() -> player.isPlaying() && player.getCurrentPosition() >= 1_200_000);
    }

    @Test
    public void pendingRentIsPolledUntilItsPaymentGoesThrough() throws Exception {
        startApp();
        AppRun.signIn(mBackend.server(), "+79990009900");
        // the rent paid from the phone's account waits for the operator
        call("POST", "v1/user/purchases?rent_id=rent-mv-10-tvod-hd&payment_method=mobile", "Bearer " + UserAuthProvider.getInstance().getAccessToken());
        final FragmentPageWithPlayer page = open("tv5://movie/mv-10");
        MainLooper.await(() -> currentPurchase(page) != null);
        PaidBilling.set(mBackend.server(), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        MainLooper.await(() -> texts(page).contains("Взято напрокат, осталось"));
    }

    private static Object currentPurchase(FragmentPageWithPlayer page) {
        try {
            final java.lang.reflect.Field purchase = FragmentPageWithPlayer.class.getDeclaredField("mCurrentPurchase");
            purchase.setAccessible(true);
            return purchase.get(page);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Another device of the network's account signs in and starts a film, as the backend sees it. */
    private static void watchOn(String device) throws Exception {
        final String hello = new JSONObject(call("GET", "v1/msisdn", null)).getString("hello_token");
        final String token = new JSONObject(call("POST", "oauth/token?grant_type=mobile_network&device_id=" + device
                + "&hello_token=" + hello, "Basic dHY6dHY=")).getString("access_token");
        call("GET", "v1/movies/mv-6/stream", "Bearer " + token);
    }

    private static String call(String method, String pathAndQuery, String authorization) throws Exception {
        final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/" + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void rentIsOfferedAfterTheDrmCheckOnlyAndTheTestPlayerOpensUntilItHasPassed() throws Exception {
        final FragmentPageWithPlayer page = open("tv5://movie/mv-10");
        MainLooper.await(() -> rentCost(page) != null && rentCost(page).isShown());
        AppRun.signIn(mBackend.server(), "+79990005566");

        // the check has not passed: the dialog offers it, and taking it opens the test player
        rentCost(page).performClick();
        MainLooper.await(() -> ShadowDialog.getShownDialogs().size() == 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("test_player", nextPage());
        assertTrue(!PreferenceUtil.getBool(ConfigManager.PLAYER_CHECK_PASSED, false));

        // going on anyway counts as passed: the payment methods of the rent open, then at once
        rentCost(page).performClick();
        MainLooper.await(() -> ShadowDialog.getShownDialogs().size() == 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("action_payment_methods", nextPage());
        rentCost(page).performClick();
        assertEquals("action_payment_methods", nextPage());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    private static View rentCost(FragmentPageWithPlayer page) {
        return page.getView().findViewById(com.talnemex.tv5.R.id.cost);
    }

    private static View playIcon(FragmentPageWithPlayer page) {
        return page.getView().findViewById(com.talnemex.tv5.R.id.play_icon);
    }

    /**
     * The page asked for its autoplay stream and handled the answer (the play icon shows before
     * either: a click then would count as the autoplay, or come before the item is loaded).
     */
    private static boolean autoplayAnswered(FragmentPageWithPlayer page) {
        try {
            final java.lang.reflect.Field pending = FragmentPageWithPlayer.class.getDeclaredField("mAutoplayStreamRequested");
            pending.setAccessible(true);
            return page.getArguments().getBoolean("autoplay_requested_key") && !pending.getBoolean(page);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

}
