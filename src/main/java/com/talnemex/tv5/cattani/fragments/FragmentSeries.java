/*
 * Shows one TV series page. It works out which series to show from the fragment arguments: a
 * series object, a series id, or an episode id that is first resolved to its series through the
 * content API. It then loads whatever series details or seasons are missing through two loaders.
 * Once data arrives it fills a header with poster, text details and provider labels, and installs
 * a vertical pager whose last page lists the seasons. Scroll callbacks from that pager shift the
 * poster, the details block and the shadow by hand and fade the poster as the header scrolls away.
 * The series, seasons and selected page are shared by all these steps and kept in saved state, and
 * the pager gets its adapter only once both series and seasons are present. Phone and tablet
 * layouts differ in which views exist, and code that touches phone-only views checks isTablet() or
 * null first.
 */
package com.talnemex.tv5.cattani.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;

import com.talnemex.baselib.mediacontent.CertificationRating;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.cattani.ApplicationCattani;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.api.Api;
import com.talnemex.tv5.cattani.api.dto.ContentDto;
import com.talnemex.tv5.cattani.api.dto.core.MetaDto;
import com.talnemex.tv5.cattani.data.ContentProvider;
import com.talnemex.tv5.cattani.data.Episode;
import com.talnemex.tv5.cattani.data.MetaInfo;
import com.talnemex.tv5.cattani.data.Season;
import com.talnemex.tv5.cattani.data.Series;
import com.talnemex.tv5.cattani.data.Studio;
import com.talnemex.tv5.cattani.dialog.LoginFullscreen;
import com.talnemex.tv5.cattani.fragments.behave.FragmentFavoritesChecker;
import com.talnemex.tv5.cattani.utils.AnalyticsUtils;
import com.talnemex.tv5.cattani.utils.AppIndexingBehavior;
import com.talnemex.tv5.cattani.utils.ContentAdapter;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.tv5.view.ImageViewTv5;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.Util;
import com.talnemex.widgets.EllipsizingTextView;
import com.talnemex.widgets.verticalpager.VerticalFragmentPagerAdapter;
import com.talnemex.widgets.verticalpager.VerticalViewPager;
import com.talnemex.widgets.verticalpager.ViewPagerHorizontalWithHeader;

import java.util.ArrayList;
import java.util.List;

import moe.banana.jsonapi2.ItemResponse;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Listens to the pager's scroll so the header can follow it, handles touches on the rating bar,
 * and tracks which vertical page is selected.
 */
public class FragmentSeries extends BasePageFragment implements
        ViewPagerHorizontalWithHeader.OnScrollChangedListener, View.OnTouchListener,
        VerticalViewPager.OnPageChangeListener {

    /**
     * Bundle key under which the selected vertical page is kept across recreation.
     */
    private static final String KEY_SELECTED_PAGE = "key_selected_page";

    /**
     * Start page for tablets and landscape phones; portrait phones start one page further down.
     */
    private static final int DEFAULT_PAGE_LAND = 0;
    private static final int DEFAULT_PAGE_PORT = 1;

    /**
     * Number of header pages placed before the seasons page; the adapter count is this plus one,
     * so tablets get 2 pages and phones get 3.
     */
    private static final int HEADER_STATE_COUNT_LAND = 1;
    private static final int HEADER_STATE_COUNT_PORT = 2;

    private Series mSeries;
    private ArrayList<Season> mSeasons;
    private HeaderPagerAdapter mAdapter;
    /**
     * Absolute vertical scroll of the pager content, updated on every scroll callback and used by
     * all header position and alpha calculations.
     */
    private int mHeaderOffset;
    /**
     * Scrollable header height, meaning the pager height minus its header bottom offset; it is 0
     * until the first scroll callback, and while it is 0 updateBanner does nothing.
     */
    private float mHeaderHeight;
    /**
     * Last alpha actually applied to the shadow and blurred poster, used to skip changes that are
     * too small.
     */
    private float mLastLogoAlpha;
    /**
     * Pending episode-to-series lookup; it is cancelled when the series id arrives or when the
     * view is destroyed.
     */
    private Subscription mEpisodeSubscription;
    /**
     * -1 means no page has been chosen yet; onCreate then picks a default, and saved state can
     * override it.
     */
    private int mSelectedPage = -1;
    /**
     * Season to preselect in the seasons pager, taken from the "season" argument or, for episodes
     * opened with a series id, from "season_id".
     */
    private String mSelectedSeasonId;

    private View mMainView;
    private ImageViewTv5 mImage;
    private ImageViewTv5 mBluredImage;
    private ViewPagerHorizontalWithHeader mPager;
    private View mShadow;
    private View mPosterContainer;
    private ImageViewTv5 mContentProviderLabel;
    private ImageViewTv5 mStudioLabel;
    private ImageViewTv5 mStudioBackgroundLabel;
    private TextView mCertificationTag;
    // not null for phone, null for tablet
    private TextView mName;
    private TextView mOriginalName;
    private TextView mFastDetails;
    private TextView mGenres;
    private RatingBar mRating;
    private TextView mVotes;
    private EllipsizingTextView mDescription;
    private View mDetailsContainer;
    private View mBannerTouchArea;
    private View mDetailsShadow;
    /**
     * Created on first use and then reused for every later rating request.
     */
    private DialogRate mDialogRate;
    private AppIndexingBehavior mAppIndexingBehavior;

    /**
     * Alpha below this value counts as fully shown and above one minus it counts as fully hidden,
     * which drives the poster visibility.
     */
    private final static float MIN_ALPHA_INVISIBILTY_OFFSET = 0.05f;
    /**
     * Smallest alpha change that is applied, unless the new alpha reaches exactly 0 or 1.
     */
    private final static float MIN_ALPHA_STEP = 0.05f;

    /**
     * Reapplies the hand-set header positions after each layout pass of the poster container,
     * since a layout pass places those views back where the layout puts them.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mBannerOnLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            updateBanner();
        }
    };

    /**
     * Tablets use one header page; phones use two.
     */
    private int getHeaderStateCount() {
        return isTablet() ? HEADER_STATE_COUNT_LAND : HEADER_STATE_COUNT_PORT;
    }

    private int getLayoutRes() {
        return isTablet() ? R.layout.fragment_series_tablet : R.layout.fragment_series;
    }

    /**
     * Fetches the episode's content on the main thread, then continues with its series id; the
     * subscription is dropped on the first result, before the series load starts.
     */
    private void loadSeriesAndSeasonsByEpisodeId(String episodeId) {
        mEpisodeSubscription = Api.INSTANCE.getContentApi().content(episodeId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogErrorSubscriber<ItemResponse<ContentDto, MetaDto>>() {
                    @Override
                    public void onNext(ItemResponse<ContentDto, MetaDto> itemWithMetaItemResponse) {
                        unsubscribeEpisodeSubscription();
                        loadSeriesAndSeasonsBySeriesId(itemWithMetaItemResponse.getData().getSeries_id());
                    }
                });
    }

    /**
     * Restarts only the loaders whose data is missing or incomplete, both keyed by "id"; their
     * results come back through onLoadFinished.
     */
    private void loadSeriesAndSeasonsBySeriesId(String seriesId) {
        Bundle bundle = new Bundle();
        bundle.putString("id", seriesId);

        // A series already present but lacking a description or genres is loaded again to get the
        // full details.
        if (mSeries == null || needReloadSeries()) {
            getLoaderManager().restartLoader(Loaders.SINGLE_SERIES, bundle, this).forceLoad();
        }

        if (mSeasons == null) {
            getLoaderManager().restartLoader(Loaders.SEASONS, bundle, this).forceLoad();
        }
    }

    /**
     * Chooses the series id in a fixed order: the loaded series' own id, then for episodes
     * "serial_id", then an API lookup by "episode_id"; any other type uses "id". An empty id loads
     * nothing. Example: type "episode" with an empty serial_id and episode_id "e1" starts the
     * content lookup and returns at once, because the rest happens when that call completes.
     */
    private void loadSeriesAndSeasonsIfNeeded() {
        if (mSeries != null && !needReloadSeries() && mSeasons != null) {
            return;
        }
        Bundle arguments = getArguments();
        String type = arguments.getString("type");
        String seriesId = null;
        if (mSeries != null) {
            // Series already loaded but details required (description)
            // or seasons should be loaded
            seriesId = mSeries.getId();
        } else {
            String serialId  = arguments.getString("serial_id");
            if ("episode".equals(type)) {
                if (!TextUtils.isEmpty(serialId)) {
                    mSelectedSeasonId = arguments.getString("season_id");
                    seriesId = serialId;
                } else {
                    String episodeId  = arguments.getString("episode_id");
                    if (!TextUtils.isEmpty(episodeId)) {
                        loadSeriesAndSeasonsByEpisodeId(episodeId);
                        return;
                    }
                }
            } else {
                seriesId = arguments.getString("id");
            }
        }
        if (!TextUtils.isEmpty(seriesId)) {
            loadSeriesAndSeasonsBySeriesId(seriesId);
        }
    }

    /**
     * Counts a series as incomplete when it has no description, or when both its own genres and
     * its meta info genres are empty, as can happen with a series passed in from a list.
     */
    private boolean needReloadSeries() {
        return mSeries != null &&
                (TextUtils.isEmpty(mSeries.getDescription()) ||
                    (mSeries.getGenres().isEmpty() && mSeries.getMetaInfo().getGenres().isEmpty()));
    }

    /**
     * Keeps the indexing behavior in a field so onLoadFinished can hand it the loaded series.
     */
    @Override
    protected void initPageBehaviors(List<PageBehavior> behaviors) {
        super.initPageBehaviors(behaviors);
        mAppIndexingBehavior = new AppIndexingBehavior("series");
        behaviors.add(mAppIndexingBehavior);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks a default only on first creation, so an instance that already chose a page keeps
        // it.
        if (mSelectedPage < 0) {
            if (isTablet() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mSelectedPage = DEFAULT_PAGE_LAND;
            } else {
                mSelectedPage = DEFAULT_PAGE_PORT;
            }
        }
        Bundle arguments = getArguments();
        // Missing arguments act as an empty bundle; the type is then null, the else branch runs,
        // and mSeries stays null.
        if (arguments == null) {
            arguments = new Bundle();
        }
        String type = arguments.getString("type");
        // Movie and channel types don't belong on this page, so the hosting activity is closed.
        if ("movie".equals(type) || "channel".equals(type))
        {
            getActivity().finish();
        } else if ("episode".equals(type)) {
            // For a forced episode open, the player is requested by broadcast, and this page still
            // goes on to load the episode's series.
            Bundle episodeBundle = getArguments();
            if (episodeBundle != null) {
                if (episodeBundle.getBoolean("force_open_episode")
                        && TextUtils.equals(episodeBundle.getString("type"), "episode")) {
                    // In this case, fragment should be forced open
                    Episode episode = episodeBundle.getParcelable("item");
                    // A parcelled episode is preferred; if there is none, only the episode id is
                    // sent.
                    if (episode != null) {
                        showEpisode(episode);
                    } else {
                        String episodeId  = episodeBundle.getString("episode_id");
                        if (!TextUtils.isEmpty(episodeId)) {
                            showEpisode(episodeId);
                        }
                    }
                }
            }
        } else {
            mSeries = arguments.getParcelable("item");
        }
        // The "season" argument is read for every type; loadSeriesAndSeasonsIfNeeded may later
        // replace it with "season_id".
        mSelectedSeasonId = arguments.getString("season");
        // Saved state wins over arguments; a value that was not saved comes back null, and
        // onResume then loads it again.
        if (savedInstanceState != null) {
            mSeries = savedInstanceState.getParcelable("series");
            mSeasons = savedInstanceState.getParcelableArrayList("items");
            mSelectedPage = savedInstanceState.getInt(KEY_SELECTED_PAGE);
        }
        if (mSeries != null) {
            mTitle = mSeries.getName();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The share item is left out when the application reports this flag.
        if (!ApplicationCattani.getInstance().isYandexAuto()) {
            inflater.inflate(R.menu.share, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resetting the height keeps updateBanner from working with a value from the previous view
        // until the new pager reports a scroll.
        mMainView = inflater.inflate(getLayoutRes(), container, false);
        mHeaderHeight = 0;
        mImage = (ImageViewTv5) mMainView.findViewById(R.id.background_image);
        mPager = (ViewPagerHorizontalWithHeader) mMainView.findViewById(R.id.vertical_pager);
        mShadow = mMainView.findViewById(R.id.shadow);
        mPosterContainer = mMainView.findViewById(R.id.poster_container);
        mContentProviderLabel = (ImageViewTv5) mMainView.findViewById(R.id.content_provider_label);
        mStudioLabel = (ImageViewTv5) mMainView.findViewById(R.id.studio_label);
        mStudioBackgroundLabel = (ImageViewTv5) mMainView.findViewById(R.id.studio_background_label);
        mCertificationTag = (TextView) mMainView.findViewById(R.id.certificate_tag);

        // These views exist only in the phone layout; on tablets the fields stay null.
        if (!isTablet()) {
            mBluredImage = (ImageViewTv5) mMainView.findViewById(R.id.background_image_blured);
            mName = (TextView) mMainView.findViewById(R.id.name);
            mOriginalName = (TextView) mMainView.findViewById(R.id.original_name);
            mFastDetails = (TextView)mMainView.findViewById(R.id.fast_details);
            mGenres = (TextView)mMainView.findViewById(R.id.genres);
            mRating = (RatingBar) mMainView.findViewById(R.id.rating_bar);
            mVotes = (TextView) mMainView.findViewById(R.id.total_votes);
            mDescription = (EllipsizingTextView) mMainView.findViewById(R.id.description);
            mDetailsContainer = mMainView.findViewById(R.id.details_container);
            mBannerTouchArea = mMainView.findViewById(R.id.description_touch_handler);
            mDetailsShadow = mMainView.findViewById(R.id.details_shadow);

            // Rating bar touches go to onTouch, which consumes all of them.
            mRating.setOnTouchListener(this);
            // Pager touches are passed to the description touch area first; if that area consumes
            // them, the pager does not handle them itself.
            mPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return mBannerTouchArea.dispatchTouchEvent(event);

                }
            });
        }

        mPager.setOnScrollListener(this);

        mPosterContainer.getViewTreeObserver().addOnGlobalLayoutListener(mBannerOnLayoutListener);
        mPager.setOnPageChangeListener(this);

        // The favorites checker is a child fragment without a view, looked up by tag so only one
        // is added even when the view is recreated. It starts with whatever mSeries holds at this
        // point, which may be null, and gets the loaded series later in onLoadFinished.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentFavoritesChecker favoritesChecker = (FragmentFavoritesChecker) fragmentManager.findFragmentByTag("fr_tag_favorites_checker");
        if (favoritesChecker == null) {
            favoritesChecker = FragmentFavoritesChecker.newInstance(mSeries);
            fragmentManager
                    .beginTransaction()
                    .add(favoritesChecker, "fr_tag_favorites_checker")
                    .commit();
        }
        return mMainView;
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a pending episode lookup so its result cannot start loaders for a view that is
        // gone.
        unsubscribeEpisodeSubscription();
        if (mPosterContainer != null) {
            // removeOnGlobalLayoutListener exists only from API 16; older versions use the
            // deprecated method instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mPosterContainer.getViewTreeObserver().removeOnGlobalLayoutListener(mBannerOnLayoutListener);
            } else {
                mPosterContainer.getViewTreeObserver().removeGlobalOnLayoutListener(mBannerOnLayoutListener);
            }
        }
        // The adapter is built for the old view's pager, so it is dropped here and trySetAdapter
        // builds a new one for the next view.
        mAdapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_share) {
            // Sharing is done by whoever receives this local broadcast; the series extra may be
            // null if nothing has loaded yet.
            Intent intent = new Intent("action_share");
            intent.putExtra("series", mSeries);
            sendLocalBroadcast(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // no op
    }

    @Override
    public void onPageSelected(int page) {
        // Stored for saved state and for trySetAdapter, which restores it after the adapter is
        // set.
        mSelectedPage = page;
        if (!isTablet()) {
            // On phones the description is clickable on every page except page 0, because tapping
            // it only opens page 0.
            mDescription.setClickable(page != 0);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // no op
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so data that failed to load earlier or was never saved is
        // requested again.
        loadSeriesAndSeasonsIfNeeded();
        // The analytics view is sent here only if the series is already known; a series that loads
        // later is reported through tryShowSeriesData.
        if (mSeries != null) {
            Analytics.sendView(String.format("%s/%s", "serial", AnalyticsUtils.getContentName(mSeries)));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null data is saved; the selected page is always saved.
        if (mSeries != null) {
            outState.putParcelable("series", mSeries);
        }
        if (mSeasons != null) {
            outState.putParcelableArrayList("items", mSeasons);
        }
        outState.putInt(KEY_SELECTED_PAGE, mSelectedPage);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Retries the adapter in case the data arrived earlier, or the adapter was dropped
        // together with the previous view.
        trySetAdapter();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Reacts only to a finger lift on the rating bar once a series exists; returning true for
        // every event keeps the bar from changing its own rating.
        if (mSeries != null && event.getAction() == MotionEvent.ACTION_UP && v.getId() == R.id.rating_bar) {
            // Users who are not signed in get the login screen instead of the rate dialog.
            if (!AuthManager.getInstance().isAuthorized()) {
                LoginFullscreen.show();
            } else {
                showRateDialog();
            }
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows any series already known from arguments or saved state, and sets the adapter if
        // the seasons are also present.
        tryShowSeriesData();
        trySetAdapter();
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        // A null result is ignored, including the favorites update, but is still passed to the
        // parent class.
        if (data != null) {
            if (loader.getId() == Loaders.SEASONS) {
                mSeasons = data.getParcelableArrayList("items");
            } else if (loader.getId() == Loaders.SINGLE_SERIES) {
                mSeries = (Series) data.getParcelable("item");
                if (mSeries != null) {
                    mTitle = mSeries.getName();
                    updateTitle();
                    tryShowSeriesData();
                    mAppIndexingBehavior.setData(mSeries);
                }
            }
            // Posted to the handler so the pager, whose adapter adds child fragments, is set up
            // after the loader callback returns.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    trySetAdapter();
                }
            });
            if (loader.getId() == Loaders.SINGLE_SERIES) {
                // The favorites checker also gets the newly loaded series, again posted so it runs
                // after this callback.
                final FragmentFavoritesChecker favoritesChecker = findFragmentByTag("fr_tag_favorites_checker", FragmentFavoritesChecker.class);
                if (favoritesChecker != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            favoritesChecker.setItem(mSeries);
                        }
                    });
                }
            }
        }
        super.onLoadFinished(loader, data);
    }

    @Override
    public void onViewScrollChanged(View v, int l, int t, int oldL, int oldT) {
        // The scroll position can be negative, so only its size is kept; the header height is
        // measured again on each scroll.
        mHeaderOffset = Math.abs(t);
        mHeaderHeight = mPager.getHeight() - mPager.getHeaderBottomOffset();
        updateBanner();
    }

    /**
     * Alpha is the header offset divided by the header height, clamped to 0..1, or 1 while the
     * height is unknown. Example: height 600 and offset 150 give 0.25. A change smaller than
     * MIN_ALPHA_STEP is skipped unless it reaches 0 or 1, so going from 0.25 to 0.28 changes
     * nothing while 0.31 is applied.
     */
    protected void updateBannerAlpha() {
        if (!isViewCreated()) {
            return;
        }
        float alphaK;
        if (mHeaderHeight > 0) {
            alphaK = mHeaderOffset / mHeaderHeight;
        } else {
            alphaK = 1.0f;

        }
        if (alphaK > 1.0f) {
            alphaK = 1.0f;
        } else if (alphaK < 0.0f) {
            alphaK = 0.0f;
        }
        if (alphaK != mLastLogoAlpha) {
            if (alphaK == 1.0f ||
                    alphaK == 0.0f ||
                    Math.abs(alphaK - mLastLogoAlpha) >= MIN_ALPHA_STEP) {

                Util.setAlpha(mShadow, alphaK);
                if (mBluredImage != null) {
                    Util.setAlpha(mBluredImage, alphaK);
                }
                // The poster is shown below alpha 0.05 and hidden above 0.95; in between it is
                // made visible when alpha leaves either band. Example: from 0.97 (hidden) to 0.90
                // it becomes visible again.
                if (alphaK < MIN_ALPHA_INVISIBILTY_OFFSET) {
                    setPosterVisibility(View.VISIBLE);
                } else if (alphaK > 1 - MIN_ALPHA_INVISIBILTY_OFFSET) {
                    setPosterVisibility(View.INVISIBLE);
                } else if (alphaK >= MIN_ALPHA_INVISIBILTY_OFFSET && mLastLogoAlpha <= MIN_ALPHA_INVISIBILTY_OFFSET ||
                        alphaK <= 1.0f - MIN_ALPHA_INVISIBILTY_OFFSET && mLastLogoAlpha >= 1.0f - MIN_ALPHA_INVISIBILTY_OFFSET) {
                    setPosterVisibility(View.VISIBLE);
                }
                // Updated only when a change is applied, so skipped small steps add up until they
                // reach MIN_ALPHA_STEP.
                mLastLogoAlpha = alphaK;
            }
        }
    }

    private void setPosterVisibility(int visibility) {
        // The blurred copy exists only in the phone layout.
        if (mBluredImage != null) {
            mBluredImage.setVisibility(visibility);
        }
        mImage.setVisibility(visibility);
    }

    /**
     * Acts only while the pager has no adapter. It builds an adapter once both series and seasons
     * are loaded, or reuses the one it has. It is called from onViewCreated, onStart and
     * onLoadFinished, so whichever of these comes last with complete data installs the pages.
     */
    private void trySetAdapter() {
        if (mPager != null && mPager.getAdapter() == null) {
            // Pager empty or need to remove from adapter because need to recreate it.
            if (mAdapter == null && mSeasons != null && mSeries != null) {
                mAdapter = new HeaderPagerAdapter(getChildFragmentManager());
            }
            if (mAdapter != null) {
                // trying to set adapter only if!!! mSeasons is not null to avoid unnecessary recreations
                mPager.setAdapter(mAdapter);
                // The saved or default page is applied in a posted task, after the current
                // callback returns.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPager.setCurrentItem(mSelectedPage);
                    }
                });
            }
        }
    }

    /**
     * Asks for the player with details through a local broadcast, carrying the parcelled episode.
     */
    private void showEpisode(Episode episode) {
        Intent intent = new Intent("fr_tag_player_with_details");
        intent.putExtra("item", episode);
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    /**
     * Same request when only the episode id is known; the type extra marks the id as an episode.
     */
    private void showEpisode(String episodeId) {
        Intent intent = new Intent("fr_tag_player_with_details");
        intent.putExtra("id", episodeId);
        intent.putExtra("type", "episode");
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    /**
     * The dialog is built once from the series held at that moment; a series that loads later does
     * not rebuild it.
     */
    private void showRateDialog() {
        if (mDialogRate == null) {
            mDialogRate = DialogRate.newInstance(mSeries.getId(), mSeries.describeContents());
        }
        FragmentManager fm = getChildFragmentManager();
        mDialogRate.show(fm, "dialog_rate");
    }

    /**
     * On phones it fills every text and label view; on both layouts it sets the poster and sends
     * an analytics view. It runs each time it is called, so every series load repeats the view
     * event.
     */
    private void tryShowSeriesData() {
        if (mSeries != null) {
            if (!isTablet()) {
                if (!TextUtils.isEmpty(mSeries.getDescription())) {
                    mDescription.setText(mSeries.getDescription());
                } else {
                    mDescription.setText("");
                }
                mDescription.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDescription();
                    }
                });
                mName.setText(mSeries.getName());
                String originalName = mSeries.getOriginalName();
                // An empty original name hides its view instead of showing a blank line.
                if (!TextUtils.isEmpty(originalName)) {
                    mOriginalName.setText(originalName);
                } else {
                    mOriginalName.setVisibility(View.GONE);
                }

                // The tag shows the first certification rating, if that rating has a tag.
                if (mCertificationTag != null) {
                    final List<? extends CertificationRating> certificationRatings = mSeries.getCertificationRatings();
                    if (!certificationRatings.isEmpty() && !TextUtils.isEmpty(certificationRatings.get(0).getTag())) {
                        mCertificationTag.setText(certificationRatings.get(0).getTag());
                        mCertificationTag.setVisibility(View.VISIBLE);
                    } else {
                        mCertificationTag.setVisibility(View.GONE);
                    }
                }

                // Joins year, countries, studios and certification with ", "; the meta info year
                // wins over the series year. Example: "2010", "Italy", no studios and tag "16+"
                // give "2010, Italy, 16+".
                StringBuilder fastDetails = new StringBuilder();
                MetaInfo metaInfo = mSeries.getMetaInfo();
                if (!TextUtils.isEmpty(metaInfo.getYear())) {
                    fastDetails.append(metaInfo.getYear());
                } else if (!TextUtils.isEmpty(mSeries.getYear())) {
                    fastDetails.append(mSeries.getYear());
                }
                if (!TextUtils.isEmpty(metaInfo.getPrintableCountries())) {
                    fastDetails.append(", ").append(metaInfo.getPrintableCountries());
                }
                if (!TextUtils.isEmpty(metaInfo.getPrintableStudios())) {
                    fastDetails.append(", ").append(metaInfo.getPrintableStudios());
                }
                final List<? extends CertificationRating> certificationRatings = mSeries.getCertificationRatings();
                if (!certificationRatings.isEmpty() && !TextUtils.isEmpty(certificationRatings.get(0).getTag())) {
                    fastDetails.append(", ").append(certificationRatings.get(0).getTag());
                }
                if (!TextUtils.isEmpty(fastDetails)) {
                    mFastDetails.setText(fastDetails);
                    mFastDetails.setVisibility(View.VISIBLE);
                } else {
                    mFastDetails.setVisibility(View.GONE);
                }

                // Series genres are used first; meta info genres fill in when those are empty.
                String genres = mSeries.getPrintableGenres();
                if (TextUtils.isEmpty(genres)) {
                    genres = metaInfo.getPrintableGenres();
                }

                if (!TextUtils.isEmpty(genres)) {
                    mGenres.setText(genres);
                    mGenres.setVisibility(View.VISIBLE);
                } else {
                    mGenres.setVisibility(View.GONE);
                }

                mBluredImage.setImageEntity(mSeries.getImage("poster"));
                mRating.setRating(mSeries.getRating().getRate());
                // The vote count is wrapped in parentheses, for example "(42)".
                mVotes.setText(String.format("(%d)", mSeries.getRating().getTotalVotes()));

                ContentProvider provider = null;
                // The provider comes from the app config by id; when a provider id is present, the
                // studio label width is adjusted before its logo is shown.
                String providerId = mSeries.getContentProviderId();
                if (!TextUtils.isEmpty(providerId)) {
                    provider = ConfigManager.getInstance().getContentProvider(providerId);
                    mContentProviderLabel.setVisibility(View.VISIBLE);
                    ContentAdapter.setStudioWidthFromProviderIfNeeded(provider,
                            mContentProviderLabel,
                            mStudioLabel,
                            mStudioBackgroundLabel);
                    mContentProviderLabel.setImageEntity(provider.getImages().getImage("logo"));
                } else {
                    mContentProviderLabel.setVisibility(View.GONE);
                }

                // The studio logo appears only when the provider allows it and the series has a
                // studio other than Studio.EMPTY; the provider then also supplies the studio
                // background.
                if (provider != null && provider.getShowStudioLogo() && mSeries.getStudio() != null && !Studio.EMPTY.equals(mSeries.getStudio())) {
                    mStudioLabel.setVisibility(View.VISIBLE);
                    mStudioLabel.setImageEntity(mSeries.getStudio().getImages().getImage("logo_gs"));
                    if (provider != null) {
                        IImage studioImage = provider.getImages().getImage("studio_background");

                        mStudioBackgroundLabel.setVisibility(View.VISIBLE);
                        mStudioBackgroundLabel.setImageEntity(studioImage);
                    } else {
                        mStudioBackgroundLabel.setVisibility(View.GONE);
                    }
                } else {
                    mStudioLabel.setVisibility(View.GONE);
                    mStudioBackgroundLabel.setVisibility(View.GONE);
                }
            }
            AnalyticsUtils.sendAnalyticsView(mSeries);
            // The main poster is set in both layouts.
            mImage.setImageEntity(mSeries.getImage("poster"));
        }
    }

    /**
     * Can be called more than once; after the first call the field is null and later calls do
     * nothing.
     */
    private void unsubscribeEpisodeSubscription() {
        if (mEpisodeSubscription != null) {
            mEpisodeSubscription.unsubscribe();
            mEpisodeSubscription = null;
        }
    }

    private void updateBanner() {
        // Runs only once the header height is known. It places the details block, the shadow and
        // the poster, then updates the alpha.
        if (mHeaderHeight > 0) {
            updateDetailsContainerScroll();
            updateDetailsShadowScroll();
            updateBannerPagerScroll();
            updateBannerAlpha();
        }
    }

    /**
     * Example: a header offset of 300 moves the poster container up to top -150, keeping its
     * height and horizontal position.
     */
    private void updateBannerPagerScroll() {
        // banner moves at half of the header offset
        int top = -(mHeaderOffset / 2);
        int bottom = top + mPosterContainer.getHeight();
        int right = mPosterContainer.getRight();
        int left = mPosterContainer.getLeft();
        mPosterContainer.layout(left, top, right, bottom);
    }

    /**
     * Extra room equals the description height minus 200, at least 64, or 0 when the description
     * is hidden. Up to half the header height the bottom moves in a straight line from the header
     * height to half of it plus the extra room; past that it follows the scroll one to one.
     * Example: header height 800 and description height 300 give extra room 100. Offset 0 gives
     * bottom 800, offset 400 gives 500, and offset 600 gives 300.
     */
    private void updateDetailsContainerScroll() {
        if (!isTablet()) {
            int offset = 0;
            if (mDescription.getVisibility() == View.VISIBLE) {
                offset = mDescription.getHeight() - 200;
                if (offset < 64) {
                    offset = 64;
                }
            }
            float bannerFactor;
            if (mHeaderOffset > mHeaderHeight / 2) {
                bannerFactor = mHeaderHeight - mHeaderOffset + offset;
            } else {
                bannerFactor = mHeaderHeight + ((mHeaderHeight / 2 + offset - mHeaderHeight) * (mHeaderOffset / (mHeaderHeight / 2)));
            }
            int bottom = (int) (bannerFactor);
            int top = bottom - mDetailsContainer.getHeight();
            int right = mDetailsContainer.getRight();
            int left = mDetailsContainer.getLeft();
            mDetailsContainer.layout(left, top, right, bottom);
        }
    }

    /**
     * The shadow's bottom moves up with the scroll. Example: a main view 1200 high and offset 300
     * put its bottom at 900.
     */
    private void updateDetailsShadowScroll() {
        if (!isTablet()) {
            int bottom = mMainView.getHeight() - mHeaderOffset;
            int top = bottom - mDetailsShadow.getHeight();
            int right = mDetailsShadow.getRight();
            int left = mDetailsShadow.getLeft();
            mDetailsShadow.layout(left, top, right, bottom);
        }
    }

    /**
     * Page 0 is where the description is shown in full.
     */
    private void openDescription() {
        mPager.setCurrentItem(0);
    }

    /**
     * Every page before the last is a header page: the description fragment on tablets, an empty
     * stub on phones. The last page is the seasons pager. Pages are built from mSeries and
     * mSeasons as they are when each page is first created.
     */
    private final class HeaderPagerAdapter extends VerticalFragmentPagerAdapter {

        public HeaderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return getHeaderStateCount() + 1;
        }

        @Override
        public Fragment getItem(int position) {
            // The seasons page is at index getHeaderStateCount(), which is the last index because
            // the count is that value plus one.
            if (position == getHeaderStateCount()) {
                // last page
                return FragmentSeasonsPager.newInstance(mSeries, mSeasons, mSelectedSeasonId);
            } else {
                if (isTablet()) {
                    return FragmentSeriesDescription.newInstance(mSeries);
                } else {
                    // for phones first page is banner, so return empty fragment
                    return new StubFragment();
                }
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles needed
            return null;
        }
    }
}
