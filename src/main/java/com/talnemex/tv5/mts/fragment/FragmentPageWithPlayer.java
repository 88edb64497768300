/*
 * Runs a content page that pairs a child player fragment with a details fragment for a movie, an
 * episode or a TV channel, and keeps both in step with the selected item. The item comes from
 * fragment arguments, saved state, a loader result or local navigation broadcasts; setCurrentItem
 * stores it in a wrapper, and resetItem then refreshes titles, favorites, the player and the
 * details page. onLoadFinished picks a branch by loader id, and each branch can start further
 * loads such as rents, purchases, plans, series, season, progress or current events. A stream
 * request in loadStream ends in a local broadcast, which a receiver registered in onAttach passes
 * back to the player through onStreamLoaded.
 */
package com.talnemex.tv5.mts.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;

import com.torbedor.tv.mts.R;
import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.baselib.mediacontent.MultiMedia;
import com.talnemex.baselib.mediacontent.StreamWithMeta;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.baselib.parcelables.ParcelableCollection;
import com.talnemex.baselib.recievers.BaseReciever;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.libdeviceutils.DeviceType;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils;
import com.talnemex.libtvmediaplayer.PlayerTestMode;
import com.talnemex.tv5.activity.ActivityMainBase;
import com.talnemex.tv5.app.ApplicationInit;
import com.talnemex.tv5.app.recievers.BaseReceiverTv5;
import com.talnemex.tv5.cast.MediaRouteManager;
import com.talnemex.tv5.cattani.ApplicationCattani;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.api.Api;
import com.talnemex.tv5.cattani.api.dto.ContentDto;
import com.talnemex.tv5.cattani.api.dto.core.MetaDto;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.cattani.data.BaseDataImages;
import com.talnemex.tv5.cattani.data.BaseDataRated;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.cattani.data.Episode;
import com.talnemex.tv5.cattani.data.ExtraVideoData;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Meta;
import com.talnemex.tv5.cattani.data.Movie;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.PrerollImage;
import com.talnemex.tv5.cattani.data.Purchase;
import com.talnemex.tv5.cattani.data.Rent;
import com.talnemex.tv5.cattani.data.Season;
import com.talnemex.tv5.cattani.data.Series;
import com.talnemex.tv5.cattani.data.Services;
import com.talnemex.tv5.cattani.data.Stream;
import com.talnemex.tv5.cattani.data.Studio;
import com.talnemex.tv5.cattani.dialog.LoginFullscreen;
import com.talnemex.tv5.cattani.fragments.FragmentDetails;
import com.talnemex.tv5.cattani.fragments.FragmentListPlayerControl;
import com.talnemex.tv5.cattani.fragments.FragmentPlayerCattani;
import com.talnemex.tv5.cattani.fragments.TimeShiftControls;
import com.talnemex.tv5.cattani.fragments.behave.FragmentFavoritesChecker;
import com.talnemex.tv5.cattani.loaders.WatchProgressPreloadCache;
import com.talnemex.tv5.cattani.utils.AnalyticsUtils;
import com.talnemex.tv5.cattani.utils.ClickThroughToPlayerFragment;
import com.talnemex.tv5.cattani.utils.ExtraVideosHelper;
import com.talnemex.tv5.cattani.utils.StreamUtils;
import com.talnemex.tv5.data.BaseData;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.data.services.AnalyticsV2;
import com.talnemex.tv5.data.services.Heartbeat;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.tv5.fragment.FragmentPlayer;
import com.talnemex.tv5.fragment.player.FragmentPlayerControlPort;
import com.talnemex.tv5.fragment.player.fragments.BaseHidablePlayerControl;
import com.talnemex.tv5.fragment.player.fragments.BasePlayerTutorialControl;
import com.talnemex.tv5.fragment.player.fragments.VodControls;
import com.talnemex.tv5.utils.CurrentEventsHelper;
import com.talnemex.tv5.utils.FragmentHelper;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.widgets.AspectFrameLayout;
import com.talnemex.widgets.IImageBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import moe.banana.jsonapi2.ItemResponse;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Provides ability to play item content.
 */
public class FragmentPageWithPlayer extends BasePageFragment implements FragmentPlayer.Callback,
        FragmentPlayerControlPort.Callback, ClickThroughToPlayerFragment.PlayerTouchReceivingFragment, ActivityMainBase.OnBackPressedListener,
        FragmentPlayerCattani.PlayerCattaniCallback {

    /**
     * Tag for adding the details fragment to the child fragment manager and finding it again, so a
     * recreated page reuses the restored instance.
     */
    private static final String FR_TAG_DETAILS = "fr_tag_details";

    /**
     * Argument keys read when an episode is opened by id; if either value is missing, the series
     * and season ids are fetched from the content API first.
     */
    private static final String SERIAL_ID_KEY = "serial_id";
    private static final String SEASON_ID_KEY = "season_id";
    /**
     * Flag stored inside the arguments bundle once autoplay has started, so rebuilding the view
     * does not trigger autoplay a second time.
     */
    private static final String AUTOPLAY_REQUESTED_KEY = "autoplay_requested_key";

    /**
     * Delay between purchase reloads while the current purchase is pending or processing: 10 *
     * 1000 = 10,000 ms.
     */
    private static final int PURCHASES_REQUEST_INTERVAL_MS = 10 * 1000;

    /**
     * Child player fragment, found by the tag "fr_tag_player" or created in onViewCreated; it is
     * null before onViewCreated has run.
     */
    private FragmentPlayerCattani mPlayerFragment;
    private View mMainView;
    private View mLoading;

    private Menu mMenu;

    /**
     * Holds the selected item; its getters return Channel.EMPTY or a given default when no item is
     * set, so callers can ask for id and type without a null check.
     */
    private ContentItemWrapper mContentItem = new ContentItemWrapper();
    /**
     * Item whose stream loadStream requests; setCurrentItem and onPlayerReleased set it to the
     * selected item, and onTrailerClick swaps in the trailer.
     */
    private IContent mCurrentPlaybackItem;
    /**
     * Category of the item list; it is sent with navigation broadcasts and used as the id filter
     * of the channel list load.
     */
    private IContent mCurrentItemsCategory;
    /**
     * Id from the arguments when the page opens without a full item; loadStream and onStreamLoaded
     * use it while no item is set, and the episode list result selects the entry with this id.
     */
    private String mId;
    private String mCollectionId;
    private int mCollectionTotalCount;
    /**
     * URL and content encoding of the last successful stream response, handed to the player in
     * onStreamLoaded.
     */
    private String mStreamUrl;
    private String mContentEncoding;
    /**
     * Heartbeat and analytics service data from the stream meta, passed to the player together
     * with the stream.
     */
    private Heartbeat mHeartbeat;
    private AnalyticsV2 mAnalytics;
    private Season mSeason;
    private Series mSeries;
    /**
     * Navigation list around the current item; null means there is no list.
     */
    private ArrayList<IContent> mItems;
    /**
     * Rents of the current movie; null means not loaded yet and an empty list means loaded with
     * none, and these two cases lead to different loads.
     */
    private ArrayList<Rent> mRents;
    private ArrayList<Plan> mPlans;
    /**
     * Purchase chosen by getCurrentPurchase; saved across rotation and passed to the details page.
     */
    private Purchase mCurrentPurchase;
    private ArrayList<com.talnemex.tv5.cattani.data.Subscription> mSubscriptions;
    /**
     * Rent the user tried before logging in; it is kept until the next purchases result, which
     * retries it when no purchase is found, and is then cleared.
     */
    private Rent mRentToTry;
    /**
     * Program event shown on a channel; an event that is not current turns the stream request into
     * a start and end window and switches titles and details to the event.
     */
    private Event mEvent;
    private ArrayList<Event> mCurrentEvents;
    /**
     * Watch progress keyed by item id, filled by the progress branch and updated with the player
     * position before the list controls are built.
     */
    private Bundle mProgresses;
    /**
     * True from the moment autoplay posts a silent load until the next stream response has been
     * handled; while set, authentication and payment errors stop playback instead of opening login
     * or payment.
     */
    private boolean mAutoplayStreamRequested;
    /**
     * Index of the current item in mItems; onCompletion moves it forward and list results
     * recompute it.
     */
    private int mSelectedItemIndex;
    /**
     * First trailer of the current item, or null; cleared on each item change and then reloaded
     * asynchronously.
     */
    private ExtraVideoData mTrailerData;
    private boolean mShowFavoritesGallery;
    /**
     * Pending content request that resolves an episode's series and season ids; unsubscribed when
     * its result arrives or when the view is destroyed.
     */
    private Subscription mEpisodeSubscription;

    /**
     * Quality value passed to the port controls: 1 after HLS is enabled, 0 otherwise, first read
     * from the stored "videoQuality" preference.
     */
    private int mQuality = 0;

    private View mDetailsContainer;
    private Fragment mDetailsFragment;
    private AspectFrameLayout mPlayerContainer;

    /**
     * Top padding of the main view in the collapsed layout, remembered before expanding sets it to
     * zero and restored on collapse.
     */
    private int mPortraitTopPadding;

    /**
     * Analytics category and title handed to the player; updateTitleFromItem computes them.
     */
    protected String mAnalyticCategory;
    protected String mAnalyticTitle;

    /**
     * Reloads the user's purchases; posted at once when rents exist, posted again with a delay
     * while a purchase is pending or processing, and removed in onPause.
     */
    private Runnable mPurchasesRequestRunnable = new Runnable() {
        @Override
        public void run() {
            loadUserPurchases();
        }
    };

    // pause VOD (or release live playback) when headphones are unplugged
    private BroadcastReceiver headphonePlugActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_HEADSET_PLUG)) {
                // An unplug sends 0 in "state"; -1 is read when the extra is missing, so only an
                // explicit unplug during playback acts.
                int state = intent.getIntExtra("state", -1);
                LogTv.d(FragmentPageWithPlayer.this, "is headphone plug out", state == 0);
                if (state == 0 && mPlayerFragment != null && mPlayerFragment.isPlaying()) {
                    // With no item set the else branch runs too, so the player is released rather
                    // than paused.
                    if (mContentItem.hasItem() && !mContentItem.isItemTypeOf(IBase.TYPE_CHANNEL)) {
                        mPlayerFragment.onControlsPause();
                    } else {
                        mPlayerFragment.releasePlayer();
                    }
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // update content when user in app and decides to change current item to continue watching
        final IntentFilter selectionFilter = new IntentFilter("player_item_selected");
        // The navigation action shares this receiver, so both broadcasts take the same path.
        selectionFilter.addAction("FragmentPlayerNavigation.ACTION_NAVIGATE_TO");
        registerLocal(new BaseReciever() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int selectedIndex = intent.getIntExtra("selected", 0);

                ArrayList<IContent> items;
                // Items in the intent replace the current list; without them the existing mItems
                // is used, and with neither the broadcast is ignored.
                if (intent.hasExtra("items")) {
                    items = ParcelableCollection.getParcelableArrayList(intent.getExtras(), "items");
                } else {
                    items = mItems;
                }
                if (items == null || items.isEmpty()) {
                    return;
                }

                // An out-of-range index is clamped to the first item, e.g. "selected" 5 with three
                // items plays index 0; a missing extra also reads as 0.
                if (selectedIndex < 0 || selectedIndex >= items.size()) {
                    selectedIndex = 0;
                }

                final IContent item = items.get(selectedIndex);
                // Choosing the item already shown only hides the player controls; a different id
                // clears the event and stores the list and index before switching.
                if (!TextUtils.equals(item.getId(), mContentItem.getId())) {
                    mEvent = null;
                    mItems = items;
                    mSelectedItemIndex = selectedIndex;

                    setCurrentItem(item);

                    // For a movie, cached plans and subscriptions are dropped; with purchases on,
                    // rents and purchase are reloaded, otherwise plans and subscriptions are
                    // requested directly.
                    if (mContentItem.isItemTypeOf(IBase.TYPE_MOVIE)) {
                        boolean isPurchasesOn = getActivity().getResources().getBoolean(R.bool.purchases_on);
                        mSubscriptions = null;
                        mPlans = null;
                        if (isPurchasesOn) {
                            mRents = null;
                            mCurrentPurchase = null;
                            loadItemRents();
                        } else {
                            loadPlansAndSubscriptionsForContent();
                        }
                    }

                    // resetItem changes views and child fragments, so it is run on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetItem();
                        }
                    });
                } else if (mPlayerFragment != null){
                    mPlayerFragment.hideControl();
                }
            }
        }, selectionFilter);

        // Receives the broadcast that loadStream sends after a successful stream response and
        // completes it through onStreamLoaded.
        final IntentFilter streamsFilter = new IntentFilter(ApplicationInit.ACTION_STREAMS_FRAGMENT);
        registerLocal(new BaseReciever() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The timestamp extra is present only when a resume position was found; otherwise
                // it reads as null and no start time reaches the player.
                final Integer timestamp = (Integer) intent.getSerializableExtra("timestamp");
                final ArrayList<PrerollImage> prerollImages = intent.getParcelableArrayListExtra("preroll");
                // The work is posted to mHandler, so the player is updated after the receiver has
                // returned.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onStreamLoaded(timestamp, prerollImages);
                    }
                });
            }
        }, streamsFilter);

        // Reacts to a finished login with one of two follow-ups taken from the broadcast extras.
        registerLocal(new BaseReceiverTv5() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    // try rent
                    if (extras.containsKey("rent")) {
                        // A saved rent reloads content; the purchases result then retries the rent
                        // when the user does not own the item yet.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRentToTry = extras.getParcelable("rent");
                                loadContent();
                            }
                        });
                    } else if (extras.getBoolean("force_start")) {
                        // Without a rent, a "force_start" flag restarts the stream the login
                        // interrupted; startLoginWorkflow sets this flag.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mPlayerFragment.loadStream();
                            }
                        });
                    }
                }
            }
        }, new IntentFilter(ApplicationInit.ACTION_LOGIN_COMPLETE));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Initialize with item from arguments, it can be changed by received intent action.
         * Reading from intent helps us to update flowed item when user in app and decides to choose new item to play.
         */
        Bundle arguments = getArguments();
        // Argument values are read first; saved state below overrides the item, rents, plans and
        // purchase after rotation.
        if (arguments != null) {
            mSeries = arguments.getParcelable("series");
            mSeason = arguments.getParcelable("season");
            mItems = ParcelableCollection.getParcelableArrayList(arguments, "items");
            // An empty list is treated as no list, so later checks for mItems == null cover both
            // cases.
            if (mItems != null && mItems.isEmpty()) {
                mItems = null;
            }
            mShowFavoritesGallery = arguments.getBoolean("favorites_gallery");
            mEvent = arguments.getParcelable("event");
            mCurrentEvents = arguments.getParcelableArrayList("events");
            mCurrentItemsCategory = arguments.getParcelable("category");
            mCollectionId = arguments.getString("collection_id");
            mCollectionTotalCount = arguments.getInt("total");
            // Without a list the single "item" argument is used; with a list the entry at
            // "selected" is taken, and an index outside the list leaves no item set.
            if (mItems == null || mItems.isEmpty()) {
                setCurrentItem((IContent) arguments.getParcelable("item"));
            } else {
                mSelectedItemIndex = arguments.getInt("selected");
                if (mSelectedItemIndex >= 0 && mSelectedItemIndex < mItems.size()) {
                    setCurrentItem(mItems.get(mSelectedItemIndex));
                }
            }
        }

        /*
         * Read state on rotation
         */
        if (savedInstanceState != null) {
            // Saved state wins over arguments, so the page shows the item it showed before
            // rotation even if navigation had changed it.
            setCurrentItem((IContent) savedInstanceState.getParcelable("item"));
            mRents = savedInstanceState.getParcelableArrayList("rents");
            mPlans = savedInstanceState.getParcelableArrayList("plans");
            mCurrentPurchase = savedInstanceState.<Purchase>getParcelable("purchased");
        }

        // The favorites checker is a child fragment without a container, found by tag, so after
        // recreation the restored instance is kept instead of adding a second one.
        if (getChildFragmentManager().findFragmentByTag("fr_tag_favorites_checker") == null) {
            final FragmentFavoritesChecker frFavoritesChecker = FragmentFavoritesChecker.newInstance(getFavoritesCheckItem());
            getChildFragmentManager().beginTransaction().add(frFavoritesChecker, "fr_tag_favorites_checker").commit();
        }

        // Gallery lists are loaded only when no list came with the arguments; channels use all
        // channels unless favorites were requested.
        if (mShowFavoritesGallery) {
            loadFavoritesForTypeIfNeed();
        }
        loadAllChannelsForGalleryIfNeeded();
        // The stored quality falls back to the default_quality integer resource.
        mQuality = PreferenceUtil.getInt("videoQuality", getActivity().getResources().getInteger(com.talnemex.tv5.R.integer.default_quality));

        // Posted so the navigation broadcast is sent after the current lifecycle call has
        // finished.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateNavigation();
            }
        });

        // Only the episode type leads to a load here: its series and season are needed for titles,
        // analytics and favorites.
        if (mContentItem.hasItem()) {
            if (mContentItem.isItemTypeOf(IBase.TYPE_EPISODE) || mContentItem.isItemTypeOf(IBase.TYPE_MOVIE)) {
                if (mContentItem.isItemTypeOf(IBase.TYPE_EPISODE)) {
                    loadSeriesAndSeason();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LogTv.d("FragmentPageWithPlayer", "onResume");

        // loadContent runs on every resume, so rents, purchases, plans and progress are requested
        // again whenever the page returns to the foreground.
        loadContent();

        // Registered here and unregistered in onPause, so each registration is paired with exactly
        // one unregistration.
        getActivity().registerReceiver(headphonePlugActionReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public void onPause() {
        // Stops purchase polling while paused; a later resume starts it again through loadContent
        // when rents are known.
        if (getActivity().getResources().getBoolean(R.bool.purchases_on)) {
            mHandler.removeCallbacks(mPurchasesRequestRunnable);
        }

        getActivity().unregisterReceiver(headphonePlugActionReceiver);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads these four values back; the raw currentItem is stored, so null is saved
        // when no item is set.
        outState.putParcelable("item", mContentItem.currentItem);
        outState.putParcelableArrayList("rents", mRents);
        outState.putParcelableArrayList("plans", mPlans);
        outState.putParcelable("purchased", mCurrentPurchase);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        mMenu = menu;
        // The share menu is skipped when the same ApplicationCattani check that locks fullscreen
        // on autoplay holds.
        if (!ApplicationCattani.getInstance().isYandexAuto()) {
            inflater.inflate(com.talnemex.tv5.R.menu.share, mMenu);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sharing is sent as a local broadcast built by createShareIntent; the superclass still
        // receives the selection.
        if (item.getItemId() == com.talnemex.tv5.R.id.menu_share) {
            sendLocalBroadcast(createShareIntent());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps references to the player container, main view, details container and loading view;
        // showLoading toggles the main and loading views against each other.
        View v = inflater.inflate(R.layout.fragment_player_page, container, false);

        mPlayerContainer = (AspectFrameLayout) v.findViewById(R.id.player_container);
        mMainView = v.findViewById(R.id.player_page_main);
        mDetailsContainer = v.findViewById(R.id.details_container);
        mLoading = v.findViewById(R.id.loading);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Missing arguments are replaced by Bundle.EMPTY so the getters below return their
        // defaults.
        final Bundle args = getArguments() == null ? Bundle.EMPTY : getArguments();

        if (mContentItem.hasItem()) {
            sendReferrerAnalytics(args.getString("REFERRER"));

            updateTitleFromItem();

            // Rents are requested only when none were restored from saved state.
            if (getActivity().getResources().getBoolean(R.bool.purchases_on)
                    && mContentItem.isItemTypeOf(IBase.TYPE_MOVIE)
                    && mRents == null) {
                loadItemRents();
            }
            IContent currentItem = mContentItem.getCurrentItem();
            // A movie or channel without a description, or a movie with no genres on either the
            // item or its meta, is cleared and fetched again by id and type.
            if (((mContentItem.isItemTypeOf(IBase.TYPE_MOVIE))
                    || (mContentItem.isItemTypeOf(IBase.TYPE_CHANNEL)))
                    && (TextUtils.isEmpty(currentItem.getDescription()))) {
                requestCurrentItem();
            } else if ((mContentItem.isItemTypeOf(IBase.TYPE_MOVIE))
                    && (currentItem.getGenres().isEmpty())
                    && (((Movie) currentItem).getMetaInfo().getGenres().isEmpty())) {
                requestCurrentItem();
            }
        } else if (getArguments() != null) {
            requestContentForItem(getArguments());
        }

        // Current events are loaded for the list's channels unless the arguments already carried
        // them.
        if (mItems != null && mCurrentEvents == null) {
            loadCast(mItems);
        }

        // After recreation the restored player fragment is reused; only a newly created one
        // receives title, analytics, provider, studio and duration arguments.
        mPlayerFragment = (FragmentPlayerCattani) getChildFragmentManager().findFragmentByTag("fr_tag_player");
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        mDetailsFragment = getChildFragmentManager().findFragmentByTag(FR_TAG_DETAILS);

        if (mPlayerFragment == null) {
            mPlayerFragment = FragmentPlayerCattani.newInstance(false, args.getBoolean("extra_hud", false), false);

            if (mContentItem.hasItem()) {
                mPlayerFragment.setTitleArgument(mTitle);
                mPlayerFragment.setAnalyticTitleArgument(mAnalyticTitle);
                mPlayerFragment.setCategoryArgument(mAnalyticCategory);

                // The content provider id is passed only when it is not empty, and the studio only
                // when it is neither null nor Studio.EMPTY.
                if(mContentItem.isItemTypeOf(IBase.TYPE_MOVIE)) {
                    final String contentProviderId = ((BaseDataRated)mContentItem.getCurrentItem()).getContentProviderId();
                    if (!TextUtils.isEmpty(contentProviderId)) {
                        mPlayerFragment.setContentProviderIdArgument(contentProviderId);
                    }
                    final Studio studio = ((BaseDataRated) mContentItem.getCurrentItem()).getStudio();
                    if(studio != null && !Studio.EMPTY.equals(studio)) {
                        mPlayerFragment.setStudioArgument(studio);
                    }
                }

                if ((mContentItem.isItemTypeOf(IBase.TYPE_EPISODE))
                        || (mContentItem.isItemTypeOf(IBase.TYPE_MOVIE))) {
                    final MultiMedia multiMedia = mContentItem.getItemAs(MultiMedia.class, Episode.EMPTY);
                    // Durations are held in seconds and the player takes milliseconds, e.g. 5400 s
                    // becomes 5,400,000 ms; a non-MultiMedia item falls back to Episode.EMPTY.
                    mPlayerFragment.setDurationArgument(multiMedia.getDuration() * 1000); // to milliseconds
                }
            }

            transaction.add(R.id.player_container, mPlayerFragment, "fr_tag_player");
        }

        if (mDetailsFragment == null) {
            mDetailsFragment = createDetailsFragment();
            if (mDetailsFragment != null) {
                transaction.add(R.id.details_container, mDetailsFragment, FR_TAG_DETAILS);
            }
        }

        // The silent load this may trigger is posted to mHandler, so it runs after this method and
        // its transaction commit.
        loadStreamForAutoplayIfNeeded();

        transaction.commit();
    }

    @Override
    public void onDestroyView() {
        // Stops a pending episode id request so its callback cannot start an episode load after
        // the view is gone.
        unsubscribeEpisodeSubscription();

        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle result) {
        // A null result skips every branch and goes straight to the superclass.
        if (result != null) {
            boolean isPurchasesOn = getActivity().getResources().getBoolean(R.bool.purchases_on);

            // The branch is chosen by loader id; each stores its result and starts the next load
            // or a UI refresh.
            final int mainLoaderId = loader.getId();
            final Meta meta = result.getParcelable("meta");
            // Item branch: stores the item and checks autoplay; a result without an item finishes
            // the activity because the page has nothing to show.
            if (mainLoaderId == 27) {
                setCurrentItem((IContent) result.getParcelable("item"));

                loadStreamForAutoplayIfNeeded();

                if (mContentItem.hasItem()) {
                    if (mContentItem.isItemTypeOf(IBase.TYPE_CHANNEL)) {
                        // For a channel, the gallery list (favorites or all channels) is requested
                        // and the item reset, both on the handler.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mShowFavoritesGallery) {
                                    loadFavoritesForTypeIfNeed();
                                } else {
                                    loadAllChannelsForGalleryIfNeeded();
                                }
                                resetItem();
                            }
                        });
                    } else if (mContentItem.isItemTypeOf(IBase.TYPE_MOVIE)) {
                        // For a movie, a one-item navigation list is broadcast; with purchases on,
                        // the reset and a rents reload follow on the handler, otherwise no reset
                        // is posted here.
                        if (isPurchasesOn) {
                            updateNavigationItem();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mShowFavoritesGallery) {
                                        loadFavoritesForTypeIfNeed();
                                    }
                                    resetItem();
                                    loadItemRents();
                                }
                            });
                        } else {
                            updateNavigationItem();
                        }
                    } else {
                        postResetItem();
                    }
                } else {
                    Activity activity = getActivity();
                    if (activity != null
                            && !activity.isFinishing()) {
                        activity.finish();
                    }
                }
            } else if (mainLoaderId == 1) {
                mItems = result.getParcelableArrayList("items");
                if (mItems != null) {
                    for (int index = 0; index < mItems.size(); ++index) {
                        if (TextUtils.equals(mItems.get(index).getId(), mContentItem.getId())) {
                            mSelectedItemIndex = index;
                            break;
                        }
                    }
                    updateNavigation();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadCast(mItems);
                        }
                    });
                }
            } else if (mainLoaderId == 61) {
                mItems = result.getParcelableArrayList("items");
                if (mItems != null) {
                    for (int index = 0; index < mItems.size(); ++index) {
                        if (TextUtils.equals(mItems.get(index).getId(), mContentItem.getId())) {
                            mSelectedItemIndex = index;
                            break;
                        }
                    }
                    updateNavigation();

                    // This list branch loads current events only when the result's type is
                    // "channels".
                    String type = result.getString("type");
                    if (TextUtils.equals(type, "channels")) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadCast(mItems);
                            }
                        });
                    }
                }
            } else if (mainLoaderId == 7) {
                mCurrentEvents = BasePageFragment.getArrayListFromPage(result, "items");
                updateNavigation();
                boolean temporaryResult = result.getBoolean("is_temporary_result", false);
                // A temporary events result returns before super.onLoadFinished, so the superclass
                // only sees the final result.
                if (temporaryResult) {
                    return;
                }
            } else if (mainLoaderId == 35) {
                mSeason = result.getParcelable("item");
            } else if (mainLoaderId == 26) {
                // Arrival of the series triggers a reset so titles, analytics and favorites can
                // use it.
                mSeries = result.getParcelable("item");
                postResetItem();
            } else if (mainLoaderId == 31) {
                // Progress branch: progress and duration stay 0 when no bundle came back; the
                // duration is converted from seconds to milliseconds only for episodes and movies.
                mProgresses = result.getParcelable("progresses");
                int progress = 0;
                int duration = 0;
                if(mProgresses != null) {
                    progress = (int) WatchProgressPreloadCache.getProgress(mProgresses, mContentItem.getId());
                    if ((mContentItem.isItemTypeOf(IBase.TYPE_EPISODE))
                            || (mContentItem.isItemTypeOf(IBase.TYPE_MOVIE))) {
                        final MultiMedia multiMedia = mContentItem.getItemAs(MultiMedia.class, Episode.EMPTY);
                        duration = multiMedia.getDuration() * 1000; // to milliseconds
                    }
                }
                mPlayerFragment.onProgressLoaded(progress, duration);
            } else if (mainLoaderId == 45) {
                mRents = result.getParcelableArrayList("items");
                // A null list becomes empty so later checks read it as loaded with none.
                if (mRents == null) {
                    mRents = new ArrayList<>();
                }
                // Rents exist: with purchases on and an authorized user, purchases are reloaded at
                // once; otherwise the details page is rebuilt to show the rents. No rents fall
                // back to plans and subscriptions.
                if (!mRents.isEmpty()) {
                    if (isPurchasesOn && AuthManager.getInstance().isAuthorized()) {
                        mHandler.post(mPurchasesRequestRunnable);
                    } else {
                        postRecreateDetails();
                    }
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadPlansAndSubscriptionsForContent();
                        }
                    });
                }
            } else if (mainLoaderId == 56) {
                // Plans and subscriptions both come in this result and the details page is rebuilt
                // with them.
                mPlans = result.getParcelableArrayList("item_plans");
                mSubscriptions = result.getParcelableArrayList("subscriptions");
                postRecreateDetails();
            } else if (mainLoaderId == 46) {
                // Purchases branch: a matching purchase is passed to setCurrentPurchase; none
                // clears the purchase, rebuilds the details page and retries a rent saved before
                // login.
                Purchase currentPurchase = getCurrentPurchase(result.<Purchase>getParcelableArrayList("items"));
                if (currentPurchase != null) {
                    setCurrentPurchase(currentPurchase);
                } else {
                    mCurrentPurchase = null;
                    postRecreateDetails();
                    if(mRentToTry != null) {
                        if(mContentItem != null && mContentItem.getCurrentItem() instanceof BaseData) {
                            FragmentDetails.tryBuyRent((BaseData) mContentItem.getCurrentItem(), mRentToTry, this);
                        }
                    }
                }
                // The saved rent is tried at most once and dropped on either path.
                mRentToTry = null;
            } else if (mainLoaderId == 15) {
                // Episode list branch: the first entry whose id equals mId becomes current and the
                // autoplay check runs for it; series and season then load.
                mItems = result.getParcelableArrayList("items");
                if (mItems != null) {
                    for (int index = 0; index < mItems.size(); ++index) {
                        if (TextUtils.equals(mItems.get(index).getId(), mId) == false) {
                            continue;
                        }

                        mSelectedItemIndex = index;

                        setCurrentItem(mItems.get(index));

                        loadStreamForAutoplayIfNeeded();

                        break;
                    }
                    updateNavigation();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadSeriesAndSeason();
                        }
                    });
                }
            }
        }

        // Reached by every branch except the temporary events result.
        super.onLoadFinished(loader, result);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The play button offset is read again because a dimension resource can differ per
        // configuration.
        mPlayerFragment.setPlayButtonOffset(getResources().getDimensionPixelOffset(R.dimen.play_button_margin_bottom));
    }

    /**
     * Requests only what is still missing; when the item is not an Episode, the ids of
     * Episode.EMPTY are used.
     */
    protected void loadSeriesAndSeason() {
        Episode episode = mContentItem.getItemAs(Episode.class, Episode.EMPTY);
        if (mSeries == null) {
            Bundle args = new Bundle();
            args.putString("id", episode.getSeriesId());
            getLoaderManager().restartLoader(Loaders.SINGLE_SERIES, args, this).forceLoad();
        }
        if (mSeason == null) {
            Bundle args = new Bundle();
            args.putString("id", episode.getSeasonId());
            args.putString("series", episode.getSeriesId());
            getLoaderManager().restartLoader(Loaders.SINGLE_SEASON, args, this).forceLoad();
        }
    }

    /**
     * Favorites of the item's type are loaded only when no list exists, and only for channels
     * ("channels") or movies ("movies").
     */
    private void loadFavoritesForTypeIfNeed() {
        if (mContentItem.hasItem() && mItems == null) {
            if (mContentItem.isItemTypeOf(IBase.TYPE_CHANNEL) || mContentItem.isItemTypeOf(IBase.TYPE_MOVIE)) {
                Bundle args = new Bundle();
                args.putString("type", mContentItem.isItemTypeOf(IBase.TYPE_CHANNEL) ? "channels" : "movies");
                getLoaderManager().restartLoader(Loaders.FAVORITES_BY_TYPE, args, this).forceLoad();
            }
        }
    }

    private void loadAllChannelsForGalleryIfNeeded() {
        // Without a category the args carry no id, so the loader gets an unfiltered request.
        if (mContentItem.hasItem() && mItems == null && mContentItem.isItemTypeOf(IBase.TYPE_CHANNEL)) {
            Bundle args = new Bundle();
            if (mCurrentItemsCategory != null) {
                args.putString("id", mCurrentItemsCategory.getId());
            }
            getLoaderManager().restartLoader(Loaders.CHANNELS, args, this).forceLoad();
        }
    }

    private void loadCast(List<IContent> items) {
        // Also reached from posted runnables, so a detached fragment returns before using the
        // loader manager.
        if (!isAdded()) {
            return;
        }

        if (items == null || items.size() == 0) {
            return;
        }

        Bundle argsEvents = new Bundle();
        ArrayList<String> channelIds = new ArrayList<>();
        for(IContent item: items) {
            // Only channel items contribute EPG ids; a list without channels makes no request.
            if(item.describeContents() == IBase.TYPE_CHANNEL) {
                channelIds.add(((Channel)item).getEpgId());
            }
        }

        if(channelIds.isEmpty()) {
            return;
        }

        argsEvents.putStringArrayList("ids", channelIds);
        getLoaderManager().restartLoader(Loaders.CURRENT_CASTS, argsEvents, this).forceLoad();
    }

    private void loadContent() {
        if (mContentItem.hasItem()) {
            if (mContentItem.isItemTypeOf(IBase.TYPE_MOVIE)) {

                // The details page shows rent loading until the purchase or plans result rebuilds
                // or updates it.
                if(mDetailsFragment != null) {
                    ((FragmentDetails) mDetailsFragment).showRentLoading(true);
                }

                if (getActivity().getResources().getBoolean(R.bool.purchases_on)) {
                    // With no known rents, plans and subscriptions are loaded; with rents, the
                    // user's purchases are loaded instead.
                    if (mRents == null || mRents.isEmpty()) {
                        loadPlansAndSubscriptionsForContent();
                    } else {
                        loadUserPurchases();
                    }
                } else {
                    loadPlansAndSubscriptionsForContent();
                }
            }
            // Progress is loaded for episodes and movies; loadProgress does nothing without a
            // list.
            if (mContentItem.isItemTypeOf(IBase.TYPE_EPISODE) || mContentItem.isItemTypeOf(IBase.TYPE_MOVIE)) {
                loadProgress();
            }
        }
    }

    /**
     * Defers resetItem to the handler so it runs after the current callback returns.
     */
    private void postResetItem() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                resetItem();
            }
        });
    }

    private void requestContentForItem(final Bundle args) {
        String type = args.getString("type");
        mId = args.getString("id");

        if ("episode".equals(type)) {
            String serialId = args.getString(SERIAL_ID_KEY);
            String seasonId = args.getString(SEASON_ID_KEY);

            // When series or season ids are missing, the episode is fetched first and its ids are
            // used to request the episode list.
            if (TextUtils.isEmpty(serialId) || TextUtils.isEmpty(seasonId)) {
                mEpisodeSubscription = Api.INSTANCE.getContentApi().content(mId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new LogErrorSubscriber<ItemResponse<ContentDto, MetaDto>>() {
                            @Override
                            public void onNext(ItemResponse<ContentDto, MetaDto> contentDto) {
                                // The subscription is dropped as soon as its result arrives, so
                                // the field never keeps a finished request.
                                unsubscribeEpisodeSubscription();

                                requestEpisodes(contentDto.getData().getSeries_id(),
                                        contentDto.getData().getSeason_id());
                            }
                        });
            } else {
                requestEpisodes(serialId, seasonId);
            }
        } else {
            // Non-episode types go through the content item loader; the page shows the loading
            // view until the item branch resets it.
            Bundle argsItem = new Bundle();
            argsItem.putString("id", mId);
            argsItem.putString("type", type);
            IContent category = args.getParcelable("category");
            if (category != null) {
                argsItem.putString("category", category.getId());
            }

            showLoading(true);

            getLoaderManager().restartLoader(Loaders.CONTENT_ITEM, argsItem, this).forceLoad();
        }
    }

    private void requestCurrentItem() {
        Bundle args = new Bundle();
        args.putString("id", mContentItem.getCurrentItem().getId());
        // Only "movie" and "channel" are sent, matching the types that reach this method from
        // onViewCreated.
        args.putString("type", mContentItem.isItemTypeOf(IBase.TYPE_MOVIE)
                ? "movie" : "channel");

        // Clearing the item makes hasItem false until the reloaded item arrives in the item branch
        // of onLoadFinished.
        setCurrentItem(null);
        requestContentForItem(args);
    }

    private void requestEpisodes(String serialId, String seasonId) {
        Bundle argsItem = new Bundle();
        argsItem.putString("serial_id", serialId);
        argsItem.putString("season_id", seasonId);
        getLoaderManager().restartLoader(Loaders.EPISODES, argsItem, this).forceLoad();
    }

    /**
     * Sends the item id and its numeric type code from describeContents.
     */
    private void loadItemRents() {
        Bundle args = new Bundle();
        args.putString("id", mContentItem.getId());
        args.putInt("type", mContentItem.getCurrentItem().describeContents());
        getLoaderManager().restartLoader(Loaders.RENTS, args, this).forceLoad();
    }

    private void loadPlansAndSubscriptionsForContent() {
        Bundle args = new Bundle();
        args.putParcelable("item", mContentItem.getCurrentItem());
        getLoaderManager().restartLoader(Loaders.PLANS_FOR_CONTENT, args, this).forceLoad();
    }

    private void loadProgress() {
        // Progress is requested only for items in the navigation list.
        if (mItems == null) return;

        Bundle args = new Bundle();
        ArrayList<String> ids = new ArrayList<>();
        for (IContent item : mItems) {
            ids.add(item.getId());
        }
        args.putStringArrayList("ids", ids);
        getLoaderManager().restartLoader(Loaders.WATCH_PROGRESSES, args, this).forceLoad();
    }

    private void loadStreamForAutoplayIfNeeded() {
        // Autoplay needs a playback item with a non-empty id.
        if (mCurrentPlaybackItem == null ||
                TextUtils.isEmpty(mCurrentPlaybackItem.getId())) {
            return;
        }

        Bundle extras = getArguments();
        // The flag lives in the arguments, so it survives view recreation along with them.
        boolean wasStreamNotRequestedYet =  extras.getBoolean(AUTOPLAY_REQUESTED_KEY) == false;
        // The "channel" argument type counts as live even before the item itself has been loaded.
        boolean isLiveStream = mContentItem.isItemTypeOf(IBase.TYPE_CHANNEL) ||
                "channel".equals(extras.getString("type"));
        if (isLiveStream) {
            // A channel showing a past or future event is not treated as live.
            if (mEvent != null && !mEvent.isCurrent(ConfigManager.getCurrentTimestamp())) {
                isLiveStream = false; // autoplay valid for current (or no) events only
            }
        }
        MediaRouteManager mediaRouteManger = ApplicationCattani.getInstance().getMediaRouteManger();
        // No autoplay while media is routed to a connected cast device.
        boolean isMediaNotRouted = mediaRouteManger == null || !mediaRouteManger.isConnected(); // autoplay when casting disabled only
        if (isMediaNotRouted && wasStreamNotRequestedYet) {
            // Non-live content autoplays only when "force_start" was passed.
            if(isLiveStream || extras.getBoolean("force_start")) {
                extras.putBoolean(AUTOPLAY_REQUESTED_KEY, true);
                mAutoplayStreamRequested = true;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPlayerFragment.loadStreamSilently();
                    }
                });
            }
        }
    }

    @Override
    public void loadStream(boolean silently) {
        String itemId;
        // The id comes from the current item, else from mId; with neither there is nothing to
        // load.
        if (!mContentItem.isEmpty()) {
            itemId = mContentItem.getId();
        } else if (mId != null) {
            itemId = mId;
        } else {
            return;
        }

        // In test mode a fixed URL goes straight to the player and the stream API is skipped.
        if (PlayerTestMode.getInstance().isTestMode()) {
            mStreamUrl = "http://streaming.vod.example/eyAic2Vzc2lvbl9pZCI6ImFhMWQxNGJmLTA5ZGItNGJmZC04ZGY0LTdkOGIyNjU0MzM3MiIsICJkb21haW5fbmFtZSI6InN0cmVhbWluZy5hbWVkaWF0ZWthLnJ1IiwgImlwX2FkZHJlc3MiOiIxOTMuMTYwLjE1OC41IiwgImV4cGlyYXRpb25fZGF0ZSI6IjIwMTYtMDUtMjNUMTE6Mzg6MDVaIiwgInN0cmVhbV9uYW1lIjoiYjc0N2RkY2JlNTIxMzE0N2NmNmE0YjA4ZGQ4YWNjOTRfMDI2ZTY2ZDN6IiwgInN0cmVhbV9wYXRoIjoiL3ZvZF92NS9hbWVkaWEiLCAiZGF0YWNlbnRlciI6Im1zayIsICJkcm0iOiJzcGJ0dmNhcyIsICJwcm90b2NvbCI6ImRhc2giLCAibWluaGVpZ2h0IjoiIiwgIm1heGhlaWdodCI6IiIsICJtaW53aWR0aCI6IiIsICJtYXh3aWR0aCI6IiIsICJjZG4iOiIiIH0=/MC0CFA8A99zSTA6Sge5h3JVE_6uP-qGBAhUAhQ8LuZIyVQMvUifn2JQZiznqEGo/vod_v5/provider/b747ddcbe5213147cf6a4b08dd8acc94_026e66d3z.mpd";
            mPlayerFragment.onStreamLoaded(mStreamUrl, itemId, null);
            return;
        }
        Date start = null;
        Date end = null;
        // A past or future event requests its start and end window; a current event or no event
        // requests the live stream.
        if (mEvent != null && !mEvent.isCurrent(ConfigManager.getCurrentTimestamp())) {
            start = mEvent.getStartDate();
            end = mEvent.getEndDate();
        }

        subscribeTo(StreamUtils.getStream(mCurrentPlaybackItem, null, start, end).subscribe(new LogErrorSubscriber<StreamWithMeta<Stream, Meta>>() {
            @Override
            public void onNext(StreamWithMeta<Stream, Meta> streamWithMeta) {
                final Stream stream = streamWithMeta.getStream();
                final Meta meta = streamWithMeta.getMeta();
                if (meta != null && "authentication_required".equals(meta.getErrorType())) {
                    // Copied before the login request because the field is cleared at the end of
                    // this onNext, before the login result arrives.
                    final boolean autoPlayStreamRequested = mAutoplayStreamRequested;
                    subscribeTo(UserAuthProvider.getInstance().quickAutoLogin().subscribe(new LogErrorSubscriber<Boolean>() {
                        @Override
                        public void onNext(Boolean logged) {
                            // A failed quick login opens the login screen for a manual play, but
                            // stops playback for autoplay.
                            if (logged == false) {
                                if(autoPlayStreamRequested == false) {
                                    startLoginWorkflow();
                                } else {
                                    // stop playing if autoplay data not logged in
                                    mPlayerFragment.releasePlayerByUser();
                                }
                            } else {
                                mPlayerFragment.loadStream();
                            }
                        }
                    }));
                } else if (meta != null && "payment_required".equals(meta.getErrorType())) {
                    // Payment required: a manual play opens the payment flow, while autoplay just
                    // stops.
                    if (mAutoplayStreamRequested == false) {
                        startPaymentWorkflow();
                    } else {
                        // stop playing if autoplay data not paid
                        mPlayerFragment.releasePlayerByUser();
                    }
                } else if (meta != null && "too_many_streams".equals(meta.getErrorType())) {
                    // Too many streams: the user is told, remote playback is asked to stop, and
                    // the player is released.
                    Toast.makeText(getActivity(), R.string.status_too_many_streams, Toast.LENGTH_SHORT).show();
                    sendLocalBroadcast(new Intent("action_stop_remote_playing"));
                    mPlayerFragment.releasePlayer();
                } else if (stream != null) {
                    // A successful autoplay tells the player the silent load worked and may lock
                    // fullscreen.
                    if (mAutoplayStreamRequested) {
                        mPlayerFragment.onSilentLoadStreamSuccess();
                        setFullscreenOnAutoplayIfNeeded();
                    }
                    mStreamUrl = stream.getUrl();
                    final ArrayList<PrerollImage> prerollImages = stream.getPrerollImages();
                    mContentEncoding = stream.getContentEncoding();

                    Integer theStartTime = null;
                    if (meta != null) {
                        Services services = meta.getServices();
                        mHeartbeat = services.getHeartbeat();
                        mAnalytics = services.getAnalytics();
                        if (mContentItem.hasItem()) {
                            if (!mContentItem.isItemTypeOf(IBase.TYPE_CHANNEL)) {
                                long timestampInMilisecs = services.getTimeStamp(TimeUnit.MILLISECONDS);
                                long durationInMilisecs = services.getDuration(TimeUnit.MILLISECONDS);
                                // Resume point: 1,800,000 ms watched of 6,000,000 is 30 %, so
                                // playback starts at 1,800,000; at 97 % it starts from the
                                // beginning; a zero duration gives 0 % and resumes whenever the
                                // timestamp is above 0.
                                long percent = durationInMilisecs > 0 ? (timestampInMilisecs * 100 / durationInMilisecs) : 0;
                                if (percent < 95 && timestampInMilisecs > 0) {
                                    theStartTime = (int) services.getTimeStamp(TimeUnit.MILLISECONDS);
                                }
                            }
                        }
                    }
                    // The receiver registered in onAttach takes this broadcast and calls
                    // onStreamLoaded with the timestamp and preroll images.
                    Intent intent = new Intent(ApplicationInit.ACTION_STREAMS_FRAGMENT);
                    intent.putExtra("stream", stream);
                    intent.putExtra("item", mContentItem.currentItem);
                    if (meta != null) {
                        intent.putExtra("meta", meta);
                    }
                    if (theStartTime != null) {
                        intent.putExtra("timestamp", theStartTime);
                    }
                    intent.putParcelableArrayListExtra("preroll", prerollImages);
                    TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
                } else {
                    // No stream and no known error type releases the player.
                    mPlayerFragment.releasePlayer();
                }

                // Cleared after every response, so only the first response after an autoplay
                // request is treated as autoplay.
                if (mAutoplayStreamRequested) {
                    mAutoplayStreamRequested = false;
                }
            }
        }));
    }

    /**
     * Picks the purchase of the current item: an available unlimited one first,
     * then an available time-limited one, then a pending one.
     */
    private Purchase getCurrentPurchase(List<Purchase> purchases) {
        if (purchases == null || purchases.isEmpty()) {
            return null;
        }
        Purchase pendingPurchase = null;
        Purchase timeLimitedPurchase = null;
        Purchase unlimitedPurchase = null;
        for (Purchase purchase : purchases) {
            // Skips nulls, purchases of other content, expired ones and those not pending,
            // processing or available.
            if (purchase == null || purchase.getContent() == null
                    || !TextUtils.equals(purchase.getContent().getId(), mContentItem.getId())
                    || purchase.hasExpired() || !purchase.isStatePendingProcessingOrAvailable()) {
                continue;
            }
            // Pending or processing: the last one seen is kept as the fallback.
            if (!purchase.isStateAvailable()) {
                pendingPurchase = purchase;
                continue;
            }
            if (purchase.getRent() == null) {
                continue;
            }
            // An unlimited rent ends the scan at once; otherwise the last time-limited one seen is
            // kept.
            if (!purchase.getRent().isTimeLimited()) {
                unlimitedPurchase = purchase;
                break;
            }
            timeLimitedPurchase = purchase;
        }
        // Example: [pending P, time-limited T, unlimited U] returns U; [pending P, time-limited T]
        // returns T; [pending P] returns P.
        if (unlimitedPurchase != null) {
            return unlimitedPurchase;
        }
        if (timeLimitedPurchase != null) {
            return timeLimitedPurchase;
        }
        return pendingPurchase;
    }

    /**
     * For an episode the favorites checker uses the series, which stays null until loaded;
     * resetItem passes the value again after the series arrives.
     */
    private IContent getFavoritesCheckItem() {
        if (mContentItem.hasItem() && mContentItem.isItemTypeOf(IBase.TYPE_EPISODE)) {
            return mSeries;
        }
        return mContentItem.getCurrentItem();
    }

    private boolean isOrientationLandscape() {
        Resources resources = getResources();
        // Reads as portrait when resources are not available.
        return resources != null && resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void loadUserPurchases() {
        Bundle args = new Bundle();
        args.putString("content_id", mContentItem.getId());
        // Purchases are filtered by content id and numeric type code.
        args.putInt("content_type", mContentItem.getCurrentItem().describeContents());
        getLoaderManager().restartLoader(Loaders.GET_PURCHASES, args, this).forceLoad();
    }

    private void postRecreateDetails() {
        // Defers the rebuild to the handler so it runs after the current loader or subscriber
        // callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                recreateDetails();
            }
        });
    }

    private void recreateDetails() {
        LogTv.d("FragmentPageWithPlayer", "recreateDetails");
        mDetailsFragment = createDetailsFragment();
        if (mDetailsFragment != null) {
            // commitAllowingStateLoss lets the replace go ahead even when it runs after the
            // fragment's state has been saved.
            getChildFragmentManager().beginTransaction().replace(R.id.details_container, mDetailsFragment)
                    .commitAllowingStateLoss();
        }
    }

    private void sendReferrerAnalytics(String referrer) {
        // Episodes use series, season and episode for the content name; other items use the item
        // alone.
        AnalyticsUtils.sendReferrerOpenedPlayer(referrer,
                mContentItem.isItemTypeOf(IBase.TYPE_EPISODE)
                        ? AnalyticsUtils.getContentName(mSeries, mSeason, mContentItem.getItemAs(Episode.class, Episode.EMPTY))
                        : AnalyticsUtils.getContentName(mContentItem.getCurrentItem()));
    }

    private void setCurrentPurchase(Purchase purchase) {
        // The same purchase again only hides the rent loading; a new one is stored and the details
        // page rebuilt.
        if (mCurrentPurchase != null && purchase.equals(mCurrentPurchase)) {
            if (mDetailsFragment != null) {
                ((FragmentDetails) mDetailsFragment).showRentLoading(false);
            }
        } else {
            mCurrentPurchase = purchase;
            postRecreateDetails();
        }
        // poll purchases until the pending one is processed
        if (mCurrentPurchase.getPurchaseState() == Purchase.PurchaseState.PENDING
                || mCurrentPurchase.getPurchaseState() == Purchase.PurchaseState.PROCESSING) {
            // Each poll reloads purchases, whose result calls back here, so polling repeats every
            // 10 s until the state leaves pending or processing or no purchase is found.
            mHandler.postDelayed(mPurchasesRequestRunnable, PURCHASES_REQUEST_INTERVAL_MS);
        }
    }

    private void setFavoritesButtonVisible(boolean visible) {
        // The checker is looked up by tag each time because the child fragment manager can restore
        // a different instance.
        FragmentFavoritesChecker checker = findFragmentByTag("fr_tag_favorites_checker", FragmentFavoritesChecker.class);
        if (checker != null) {
            checker.setButtonVisible(visible);
        }
    }

    private void setFullscreenOnAutoplayIfNeeded() {
        // Fullscreen is locked only during autoplay and only when the ApplicationCattani check
        // holds.
        if (mAutoplayStreamRequested && ApplicationCattani.getInstance().isYandexAuto()) {
            mPlayerFragment.lockFullscreen();
        }
    }

    private void setPlayerContainerPaddingTop(int paddingTop) {
        // Only the top padding changes; the other three sides keep their values.
        mMainView.setPadding(mMainView.getPaddingLeft(), paddingTop, mMainView.getPaddingRight(),
                mMainView.getPaddingBottom());
    }

    private void showLoading(boolean loading) {
        mMainView.setVisibility(loading ? View.GONE : View.VISIBLE);
        mLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void startLoginWorkflow() {
        Bundle args = new Bundle();
        args.putBoolean("force_start", true);
        // "force_start" makes the login-complete receiver restart the stream after a successful
        // login.
        LoginFullscreen.show(args);
    }

    private void startPaymentWorkflow() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Drops the stream loader, then asks for plans: an episode sends its series as
                // "item" plus the episode, other types send the item itself, with rents,
                // subscriptions and plans when known.
                getLoaderManager().destroyLoader(Loaders.STREAM);
                Intent intent = new Intent("action_plans_for_content");
                if (mContentItem.isItemTypeOf(IBase.TYPE_EPISODE)) {
                    intent.putExtra("item", mSeries);
                    intent.putExtra("episode", mContentItem.currentItem);
                } else {
                    intent.putExtra("item", mContentItem.currentItem);
                }
                if (mRents != null) {
                    intent.putExtra("rents", mRents);
                }
                if (mSubscriptions != null) {
                    intent.putExtra("subscriptions", mSubscriptions);
                }
                if (mPlans != null) {
                    intent.putExtra("plans", mPlans);
                }
                sendLocalBroadcast(intent);
            }
        });
    }

    private void unsubscribeEpisodeSubscription() {
        // Safe to call twice; the field is cleared after unsubscribing.
        if (mEpisodeSubscription != null) {
            mEpisodeSubscription.unsubscribe();
            mEpisodeSubscription = null;
        }
    }

    private void updateContentProviderAndStudioFromItem() {
        // Only movies and episodes are cast to BaseDataRated; provider id and studio go to the
        // player as they are.
        if (mContentItem.isItemTypeOf(IBase.TYPE_MOVIE) || mContentItem.isItemTypeOf(IBase.TYPE_EPISODE)) {
            String contentProviderId = ((BaseDataRated) mContentItem.getCurrentItem()).getContentProviderId();
            Studio studio = ((BaseDataRated) mContentItem.getCurrentItem()).getStudio();
            mPlayerFragment.setData(contentProviderId, studio);
        }
    }

    private void updateNavigation() {
        // Without a list nothing is sent; the collection total goes out only with a non-empty
        // collection id and a value above zero.
        if (mItems != null) {
            Intent intent = new Intent("FragmentPlayerNavigation.ACTION_ITEMS_LOADED");
            intent.putExtra("items", new ParcelableCollection(mItems));
            intent.putExtra("selected", mSelectedItemIndex);
            if (!TextUtils.isEmpty(mCollectionId)) {
                intent.putExtra("collection_id", mCollectionId);
                if (mCollectionTotalCount > 0) {
                    intent.putExtra("total", mCollectionTotalCount);
                }
            }
            if (mCurrentItemsCategory != null) {
                intent.putExtra("category", mCurrentItemsCategory);
            }
            if (mCurrentEvents != null) {
                intent.putParcelableArrayListExtra("events", mCurrentEvents);
            }
            sendLocalBroadcast(intent);
        }
    }

    private void updateNavigationItem() {
        // Sends a one-item list with index 0, so navigation shows only the current item.
        Intent intent = new Intent("FragmentPlayerNavigation.ACTION_ITEMS_LOADED");
        ArrayList<IContent> items = new ArrayList<>();
        items.add(mContentItem.getCurrentItem());
        intent.putExtra("items", new ParcelableCollection(items));
        intent.putExtra("selected", 0);
        sendLocalBroadcast(intent);
    }

    private void updateTitleFromItem() {
        // With no item, title, analytic title and category are all set to empty strings.
        if (mContentItem.isEmpty()) {
            mTitle = "";
            mAnalyticTitle = "";
            mAnalyticCategory = "";
        } else {
            // Example: channel "News" with event "Weather" gives title "Weather" and analytic
            // title "News/Weather".
            if (mContentItem.isItemTypeOf(IBase.TYPE_CHANNEL) && mEvent != null) {
                mTitle = mEvent.getTitle();
                mAnalyticTitle = String.format("%s/%s", mContentItem.getCurrentItem().getName(), mTitle);
            } else if (mContentItem.isItemTypeOf(IBase.TYPE_EPISODE) && mSeries != null) {
                Episode episode = (Episode) mContentItem.getCurrentItem();
                mAnalyticTitle = AnalyticsUtils.getContentName(mSeries, mSeason, episode);
            } else {
                mTitle = mContentItem.getCurrentItem().getName();
                mAnalyticTitle = AnalyticsUtils.getContentName(mContentItem.getCurrentItem());
            }
            if (mContentItem.isItemTypeOf(IBase.TYPE_EPISODE)) {
                mAnalyticCategory = "episodes";
            } else if (mContentItem.isItemTypeOf(IBase.TYPE_MOVIE)) {
                mAnalyticCategory = "movies";
            } else if (mContentItem.isItemTypeOf(IBase.TYPE_CHANNEL)) {
                if (mEvent != null) {
                    mAnalyticCategory = "program";
                } else {
                    mAnalyticCategory = "channels";
                }
            } else {
                mAnalyticCategory = "";
            }
            // An empty analytic title falls back to the display title.
            if (TextUtils.isEmpty(mAnalyticTitle)) {
                mAnalyticTitle = mTitle;
            }
        }
        if (mPlayerFragment != null) {
            mPlayerFragment.setTitle(mTitle);
            mPlayerFragment.setAnalyticTitle(mAnalyticTitle);
            mPlayerFragment.setCategory(mAnalyticCategory);
        }
    }

    @Override
    public Fragment createControlFragment(int flags) {
        // With bit 1 set, the order is: list controls (bit 2 and a list), the one-time tutorial,
        // VOD controls, time-shift controls, then plain hidable controls.
        if ((flags & 1) > 0) {
            if ((flags & 2) > 0 && mItems != null) {
                long position = mPlayerFragment.getCurrentPosition();
                if (mProgresses != null) {
                    // The live position is stored under the current id so the list shows
                    // up-to-date progress.
                    mProgresses.putLong(mContentItem.getId(), position);
                }
                return FragmentListPlayerControl.newInstance(mItems, mCurrentEvents, mSelectedItemIndex,
                        mProgresses);
            }
            // show the tutorial only once
            if (!PreferenceUtil.getBool("player_tutorial", false)) {
                // The flag is set before returning, so the tutorial appears only on the first
                // call.
                PreferenceUtil.putBool("player_tutorial", true);
                return BasePlayerTutorialControl.newInstance();
            }
            // A positive duration selects VOD controls; a duration below -1 on a channel selects
            // time-shift controls.
            if (isVodPlaying()) {
                return VodControls.newInstance(mPlayerFragment.getDuration(), mPlayerFragment.isPaused());
            }
            if (isTimeShift()) {
                return TimeShiftControls.newInstance(mPlayerFragment.getDuration(), mPlayerFragment.isPaused());
            }
            return new BaseHidablePlayerControl();
        }
        // Without bit 1, the port controls get the quality value only when the device supports
        // HLS.
        if (PlayerUtils.isDeviceHlsSupported()) {
            return FragmentPlayerControlPort.newInstance(mQuality, this);
        }
        return FragmentPlayerControlPort.newInstance();
    }

    protected Fragment createDetailsFragment() {
        // With no item there is no details page and no analytics view.
        if (mContentItem.isEmpty()) {
            return null;
        }
        IBase analyticsItem = mContentItem.getCurrentItem();
        String action;
        switch (analyticsItem.describeContents()) {
            case IBase.TYPE_CHANNEL:
                // A channel with an event shows the event details, and analytics reports the event
                // instead of the channel.
                if (mEvent != null) {
                    action = "action_show_cast_details";
                    analyticsItem = mEvent;
                } else {
                    action = "action_channel_details";
                }
                break;
            case IBase.TYPE_MOVIE:
                action = "action_movie_details";
                break;
            case IBase.TYPE_EPISODE:
                action = "action_episode_details";
                break;
            default:
                action = null;
                break;
        }
        // The analytics view is sent even for types without a details action.
        AnalyticsUtils.sendAnalyticsView(analyticsItem);
        if (action != null) {
            Bundle args = new Bundle();
            args.putParcelable("item", mContentItem.currentItem);
            // The same item goes under both "item" and "channel"; the details page reads the key
            // it needs.
            args.putParcelable("channel", mContentItem.currentItem);
            args.putParcelable("event", mEvent);
            if (mSeries != null) {
                args.putParcelable("series", mSeries);
            }
            if (mRents != null) {
                args.putParcelableArrayList("rents", mRents);
            }
            if (mSubscriptions != null) {
                args.putParcelableArrayList("subscriptions", mSubscriptions);
            }
            if (mPlans != null) {
                args.putParcelableArrayList("plans", mPlans);
            }
            if (mCurrentPurchase != null) {
                args.putParcelable("purchased", mCurrentPurchase);
            }
            Fragment fragment = FragmentHelper.createPage(action, args);
            // Details pages that pass touches through get this fragment as their callback, which
            // forwards them to the player container.
            if (fragment instanceof ClickThroughToPlayerFragment) {
                ((ClickThroughToPlayerFragment) fragment).setPlayerTouchCallback(this);
            }
            return fragment;
        }
        return null;
    }

    protected Intent createShareIntent() {
        Intent intent = new Intent("action_share");
        switch (mContentItem.getCurrentItem().describeContents()) {
            case IBase.TYPE_CHANNEL:
                Channel channel = mContentItem.getItemAs(Channel.class, Channel.EMPTY);
                intent.putExtra("channel", channel);
                if (mCurrentEvents != null) {
                    // The current event is looked up in mCurrentEvents by the channel's EPG id.
                    intent.putExtra("event", new CurrentEventsHelper(mCurrentEvents).get(channel.getEpgId()));
                }
                break;
            case IBase.TYPE_MOVIE:
                intent.putExtra("movie", mContentItem.currentItem);
                break;
            case IBase.TYPE_EPISODE:
                intent.putExtra("episode", mContentItem.currentItem);
                intent.putExtra("series", mSeries);
                intent.putExtra("season", mSeason);
                break;
            default:
                break;
        }
        return intent;
    }

    public FragmentPlayer getPlayer() {
        return mPlayerFragment;
    }

    @Override
    public IImage getPreview() {
        // Items without images give no preview; episodes prefer "screenshot", channels the event
        // or channel "preview", and an empty or missing image falls back to "poster".
        BaseDataImages item = mContentItem.getItemAs(BaseDataImages.class, null);
        if (item != null) {
            IImage image;
            if (item.describeContents() == IBase.TYPE_EPISODE) {
                image = item.getImage("screenshot");
            } else if (item.describeContents() == IBase.TYPE_CHANNEL) {
                if (mEvent != null) {
                    image = mEvent.getImage("preview");
                } else {
                    image = item.getImage("preview");
                }
            } else {
                image = null;
            }
            if (image == null || image.isEmpty()) {
                image = item.getImage("poster");
            }
            if (image != null) {
                return image;
            }
        }
        return null;
    }

    @Override
    public boolean hasStream(int type) {
        if (mEvent != null) {
            long currentTimestamp = ConfigManager.getCurrentTimestamp();
            long catchupPeriod = mContentItem.getItemAs(Channel.class, Channel.EMPTY).getCatchupPeriod();
            long startTime = mEvent.getStartDate().getTime();
            // no stream for events beyond the catchup period or not started yet
            if (currentTimestamp - startTime > catchupPeriod * 1000L && !mEvent.isCurrent(currentTimestamp)
                    || startTime > currentTimestamp) {
                // && binds before ||, so no stream when the event started longer ago than the
                // catchup period and is not current, or has not started. Example: catchup 3600 s,
                // start 7,200,000 ms ago gives 7,200,000 > 3,600,000, so false.
                return false;
            }
        }
        return true;
    }

    public boolean isTimeShift() {
        // A channel counts as time shift when the player reports a duration below -1.
        return mContentItem.hasItem() && mContentItem.isItemTypeOf(IBase.TYPE_CHANNEL) && mPlayerFragment.getDuration() < -1;
    }

    @Override
    public boolean isVodPlaying() {
        // Any item with a positive player duration counts as VOD.
        return mContentItem.hasItem() && mPlayerFragment.getDuration() > 0;
    }

    @Override
    public boolean onBackPressed() {
        // On phones, back during playback releases the player and consumes the event; tablets
        // always pass it on.
        if (!DeviceType.calculate(getActivity()).isTablet() && mPlayerFragment.isPlaying()) {
            mPlayerFragment.releasePlayerByUser();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCompletion() {
        // switch to the next episode when the current one is finished
        if (mContentItem.hasItem() && mContentItem.isItemTypeOf(IBase.TYPE_EPISODE)) {
            // Only episodes with a following entry in the list advance.
            if (mItems != null && mSelectedItemIndex + 1 < mItems.size()) {
                IContent nextItem = mItems.get(mSelectedItemIndex + 1);
                if (nextItem != null) {
                    // A following episode marked soon is not played, and false is returned.
                    if (((Episode) nextItem).isSoon()) {
                        return false;
                    }
                    mSelectedItemIndex++;
                    setCurrentItem(nextItem);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetItem();
                        }
                    });
                    // True tells the player the next episode has been chosen and reset.
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onExpandedStateChanged() {
        if (mPlayerFragment == null) {
            return;
        }
        if (mPlayerFragment.isExpanded()) {
            int paddingTop = mMainView.getPaddingTop();
            // Only a non-zero padding is remembered, so a repeated expand does not overwrite it
            // with 0.
            if (paddingTop != 0) {
                mPortraitTopPadding = paddingTop;
            }
            setPlayerContainerPaddingTop(0);
            ViewGroup.LayoutParams layoutParams = mPlayerContainer.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Expanded, the aspect ratio is set to 0.0 and the container fills its parent;
            // collapsing restores 1.78 with wrapped height and shows details and the favorites
            // button.
            mPlayerContainer.setAspectRatio(0.0F);
            mPlayerContainer.setPadding(0, 0, 0, 0);
            mPlayerContainer.setLayoutParams(layoutParams);
            mDetailsContainer.setVisibility(View.GONE);
            setFavoritesButtonVisible(false);
        } else {
            setPlayerContainerPaddingTop(mPortraitTopPadding);
            ViewGroup.LayoutParams layoutParams = mPlayerContainer.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mPlayerContainer.setAspectRatio(1.78F);
            mPlayerContainer.setLayoutParams(layoutParams);
            mDetailsContainer.setVisibility(View.VISIBLE);
            setFavoritesButtonVisible(true);
        }
    }

    @Override
    public void onPlayClick() {
        // Trailer playback is not counted, and the watch action is sent only when resuming from
        // pause.
        if (mCurrentPlaybackItem != null && mCurrentPlaybackItem.describeContents() != IBase.TYPE_EXTRA_VIDEO) {
            String category = AnalyticsUtils.convertTypeToString(mCurrentPlaybackItem.describeContents());
            if (!TextUtils.isEmpty(category) && mPlayerFragment.isPaused()) {
                Analytics.sendAction(category, "button/watch", AnalyticsUtils.getContentName(mCurrentPlaybackItem), 0L);
            }
        }
    }

    @Override
    public void onPlayerReleased() {
        // After release the playback item returns to the main item, so the next play uses it even
        // after a trailer.
        mCurrentPlaybackItem = mContentItem.getCurrentItem();
        int type = mContentItem.getCurrentItem().describeContents();
        // The trailer button returns for episodes and movies that have a trailer.
        if ((type == IBase.TYPE_EPISODE || type == IBase.TYPE_MOVIE) && mTrailerData != null) {
            mPlayerFragment.setTrailerButtonVisibility(View.VISIBLE);
        }
    }

    protected void onStreamLoaded(Integer timestamp, ArrayList<PrerollImage> prerollImages) {
        Bundle args = new Bundle();
        args.putParcelable("heartbeat", mHeartbeat);
        args.putParcelable("analytics_v2", mAnalytics);
        // Preroll images are passed only when there is at least one.
        if (prerollImages != null && !prerollImages.isEmpty()) {
            args.putParcelableArrayList("preroll", prerollImages);
        }
        if (timestamp != null) {
            args.putInt("timestamp", timestamp);
        }
        if (mContentItem.hasItem()) {
            // The logo is read through BaseDataImages, with Channel.EMPTY as the default when the
            // item has no images.
            IImageBase logo = mContentItem.getItemAs(BaseDataImages.class, Channel.EMPTY).getImage("logo");
            if (logo != null) {
                args.putString("logo", logo.getImageUrl());
            }
        }
        if (mContentEncoding != null) {
            args.putString("content_encoding", mContentEncoding);
        }
        // The current item's id wins; mId is used only while no item is set.
        mPlayerFragment.onStreamLoaded(mStreamUrl, mContentItem.isEmpty() && mId != null ? mId : mContentItem.getId(), args);
    }

    @Override
    public void onTouchPlayer(MotionEvent event) {
        // Touches from the details page are replayed on the player container.
        if (mPlayerContainer != null) {
            mPlayerContainer.dispatchTouchEvent(event);
        }
    }

    @Override
    public void onTrailerClick() {
        // Without a trailer the click is ignored.
        if (mTrailerData != null) {
            mCurrentPlaybackItem = mTrailerData;
            mPlayerFragment.loadStream();
        }
    }

    @Override
    public void resetItem() {
        // Runs only while the fragment is added and its view exists, since it touches views and
        // child fragments.
        if (isAdded() && isViewCreated()) {
            showLoading(false);
            // Stream loaders are destroyed so a stream of the previous item cannot be delivered
            // for the new one.
            getLoaderManager().destroyLoader(Loaders.STREAM_TYPES);
            getLoaderManager().destroyLoader(Loaders.STREAM);
            updateTitleFromItem();
            updateTitle();
            updateContentProviderAndStudioFromItem();
            FragmentFavoritesChecker checker = findFragmentByTag("fr_tag_favorites_checker",
                    FragmentFavoritesChecker.class);
            if (checker != null) {
                checker.setItem(getFavoritesCheckItem());
            }
            if (mPlayerFragment != null) {
                mPlayerFragment.resetItem();
            }
            // The details page is rebuilt and navigation broadcast after the player has been
            // reset.
            recreateDetails();
            updateNavigation();
        }
    }

    @Override
    public void restoreOrientation() {
        if (mPlayerFragment != null) {
            mPlayerFragment.restoreOrientation();
        }
    }

    public void setCurrentItem(IContent item) {
        // The playback item follows the new item, and the trailer state is cleared before the new
        // lookup.
        mContentItem.setCurrentItem(item);
        mCurrentPlaybackItem = mContentItem.getCurrentItem();
        mTrailerData = null;
        if (mPlayerFragment != null) {
            mPlayerFragment.setTrailerButtonVisibility(View.GONE);
        }
        // A null item clears the state and starts no trailer lookup.
        if (item == null) {
            return;
        }
        subscribeTo(ExtraVideosHelper.loadExtraVideosByKind(item, "trailer")
                .subscribe(new LogErrorSubscriber<Bundle>() {
                    @Override
                    public void onNext(Bundle bundle) {
                        ArrayList<ExtraVideoData> trailers = bundle.getParcelableArrayList("items");
                        if (trailers != null && !trailers.isEmpty()) {
                            // Only the first trailer is kept; with none, mTrailerData stays null
                            // and the button stays hidden.
                            mTrailerData = trailers.get(0);
                        }
                        if (mPlayerFragment != null) {
                            mPlayerFragment.setTrailerButtonVisibility(mTrailerData == null ? View.GONE : View.VISIBLE);
                        }
                    }
                }));
    }

    @Override
    public void setHlsEnabled(boolean enabled) {
        // Maps to quality 1 or 0, refreshes the options menu, reloads the stream and stores the
        // value for the next page.
        mQuality = enabled ? 1 : 0;
        getActivity().supportInvalidateOptionsMenu();
        mPlayerFragment.loadStream();
        PreferenceUtil.setInt("videoQuality", mQuality);
    }

    /**
     * No action is taken when playback starts.
     */
    @Override
    public void onPlayerStarted() {
    }

    /**
     * Wraps the current item so that getCurrentItem and getId use Channel.EMPTY when no item is
     * set, while hasItem and isItemTypeOf report false.
     */
    private static final class ContentItemWrapper {
        private IContent currentItem;

        public IContent getCurrentItem() {
            return currentItem == null ? Channel.EMPTY : currentItem;
        }

        public String getId() {
            return getCurrentItem().getId();
        }

        /**
         * Returns the item cast to the class when it is an instance, otherwise the given default,
         * which may be null.
         */
        public <T> T getItemAs(Class<T> itemClass, T defaultValue) {
            if (currentItem != null && itemClass.isInstance(currentItem)) {
                return itemClass.cast(currentItem);
            }
            return defaultValue;
        }

        public boolean hasItem() {
            return currentItem != null;
        }

        public boolean isEmpty() {
            return currentItem == null;
        }

        public boolean isItemTypeOf(int type) {
            // False with no item, even though getCurrentItem would return Channel.EMPTY.
            return currentItem != null && currentItem.describeContents() == type;
        }

        public ContentItemWrapper setCurrentItem(IContent item) {
            currentItem = item;
            return this;
        }
    }
}
