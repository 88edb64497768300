/*
 * Shows the episodes of one season of a series in a grid, each paired with its watch progress and
 * duration. On first creation it starts the episodes loader. When that finishes, an authorized
 * user triggers a watch-progress load; otherwise the grid is filled at once. tryShowData merges
 * progress into EpisodeWrapper items and runs only when both the episode list and the view exist,
 * so the grid is drawn by whichever of load completion and view creation comes last. Progress is
 * refreshed again, bypassing the cache, whenever the page becomes visible or resumes while
 * visible. Tapping an episode broadcasts the adapter's intent with the series and season attached
 * and records an analytics action.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.Episode;
import com.talnemex.tv5.cattani.data.Season;
import com.talnemex.tv5.cattani.data.Series;
import com.talnemex.tv5.cattani.utils.AnalyticsUtils;
import com.talnemex.tv5.cattani.utils.EpisodeWrapper;
import com.talnemex.tv5.cattani.utils.EpisodesAdapter;
import com.talnemex.tv5.fragment.base.BaseLibUiFragment;
import com.talnemex.utils.BaseItemsAdapter;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class FragmentSeason extends BaseLibUiFragment implements LoaderManager.LoaderCallbacks<Bundle>, AdapterView.OnItemClickListener {
    /**
     * "items" is also the key under which the episodes loader returns its list in onLoadFinished.
     */
    private static final String KEY_EPISODES = "items";
    private static final String KEY_SEASON = "season";
    private static final String KEY_SERIES = "series";
    private static final String KEY_IS_VISIBLE_TO_USER = "key_visible_to_user";

    private Season mSeason;
    private Series mSeries;
    private ArrayList<Episode> mEpisodes;
    private GridView mList;
    private BaseItemsAdapter<EpisodeWrapper> mAdapter;
    private View mEmpty;
    /**
     * Last value passed to setUserVisibleHint; it is kept in saved state so that onResume after
     * recreation still knows whether to refresh progress.
     */
    private boolean mIsVisibleToUser;

    /**
     * Both bundles are keyed by episode id and filled from one progress result; tryShowData
     * accepts each entry as either a long or a numeric string.
     */
    private Bundle mProgresses;
    private Bundle mDurations;

    /**
     * Posted to mHandler so it runs on a later pass; it does nothing once the activity is stopped
     * and always asks for uncached progress.
     */
    private Runnable mWatchProgressesRequestRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isActivityStopped()) {
                requestWatchProgresses(true);
            }
        }
    };

    /**
     * Series and season travel in the arguments bundle so they survive fragment recreation;
     * onCreate reads them back.
     */
    public static FragmentSeason newInstance(Series series, Season season) {
        Bundle b = new Bundle();
        b.putParcelable(KEY_SERIES, series);
        b.putParcelable(KEY_SEASON, season);
        FragmentSeason fragment = new FragmentSeason();
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Collects the ids of non-null episodes and restarts WATCH_PROGRESSES with them; restartLoader
     * drops any running load so the newest request wins, and forceLoad starts it at once.
     * mEpisodes must be non-null, and every caller checks this first.
     */
    private void requestWatchProgresses(boolean skipCache) {
        Bundle args = new Bundle();
        ArrayList<String> ids = new ArrayList<>();
        for (Episode episode : mEpisodes) {
            if (episode != null) {
                ids.add(episode.getId());
            }
        }
        args.putStringArrayList("ids", ids);
        args.putBoolean("skip_cache", skipCache);
        getLoaderManager().restartLoader(Loaders.WATCH_PROGRESSES, args, this).forceLoad();
    }

    private void tryShowData() {
        // Called from both onViewCreated and onLoadFinished, because the episode load and view
        // creation can finish in either order.
        if (mEpisodes != null && isViewCreated()) {
            int progress;
            int duration;

            List<EpisodeWrapper> items = new ArrayList<>();
            for (Episode episode : mEpisodes) {
                if (episode != null) {
                    // An episode with no stored progress is shown as 0 of 0.
                    progress = 0;
                    duration = 0;
                    if (mProgresses != null) {
                        // The -1 default separates a stored long from a missing or non-long entry;
                        // anything that is not a long falls through to the string branch.
                        if (mProgresses.getLong(episode.getId(), -1) != -1) { //in case if mProgresses contains progresses in long type
                            // Long values are narrowed to int, so 125000 stays 125000.
                            progress = (int) mProgresses.getLong(episode.getId());
                            duration = (int) mDurations.getLong(episode.getId());
                        } else {       //in case if mProgresses contains progresses in string type
                            String stringProgress = mProgresses.getString(episode.getId());
                            // An empty or absent string leaves the episode at 0/0.
                            if (!TextUtils.isEmpty(stringProgress)) {
                                String stringDuration = mDurations.getString(episode.getId());
                                // A parse failure is only logged; if progress parses and duration
                                // does not, e.g. "90" and "x", the episode keeps progress 90 with
                                // duration 0.
                                try {
                                    progress = Integer.parseInt(stringProgress);
                                    duration = Integer.parseInt(stringDuration);
                                } catch (NumberFormatException e) {
                                    LogTv.e(this, e);
                                }
                            }
                        }
                    }
                    items.add(new EpisodeWrapper(episode, progress, duration));
                }
            }
            // One adapter is built per view and later only given new items. Since onDestroyView
            // clears it, a recreated view gets a new adapter bound to its new GridView. The empty
            // view is hidden on the first display.
            if (mAdapter == null) {
                mAdapter = new EpisodesAdapter(LayoutInflater.from(getActivity()), items);
                mList.setAdapter(mAdapter);
                mEmpty.setVisibility(View.GONE);
            } else {
                mAdapter.setItems(items);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mEpisodes comes back from saved state in onCreate, so episodes are fetched only when
        // nothing was saved; progress is not saved and is fetched again.
        if (mEpisodes == null) {
            Bundle args = new Bundle();
            args.putString("serial_id", mSeries.getId());
            args.putString("season_id", mSeason.getId());
            getLoaderManager().restartLoader(Loaders.EPISODES, args, this).forceLoad();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set by newInstance, and both values are read without checks.
        mSeries = getArguments().getParcelable(KEY_SERIES);
        mSeason = getArguments().getParcelable(KEY_SEASON);

        if (savedInstanceState != null) {
            mEpisodes = savedInstanceState.getParcelableArrayList(KEY_EPISODES);
            mIsVisibleToUser = savedInstanceState.getBoolean(KEY_IS_VISIBLE_TO_USER);
        }
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // The application object builds every loader by id; EPISODES and WATCH_PROGRESSES both
        // come from this one factory.
        return TvApplication.getInstance().createLoader(id, getActivity(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_season, container, false);
        mEmpty = v.findViewById(android.R.id.empty);
        mList = (GridView) v.findViewById(R.id.list);
        mList.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ties the adapter to the view lifetime; tryShowData and onItemClick test it for null.
        mAdapter = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (mAdapter == null) {
            return;
        }
        // The adapter builds the intent; a null intent means no broadcast and no analytics event.
        Intent intent = mAdapter.createClickIntent(position);
        if (intent != null) {
            intent.putExtra(KEY_SERIES, mSeries);
            intent.putExtra(KEY_SEASON, mSeason);
            TvLocalBroadcastManager.getInstance().sendBroadcast(intent);

            // The episode at the same position names the analytics action, and nothing is sent
            // when that name is empty.
            Episode episode = mAdapter.getItem(position).episode;
            String contentName = AnalyticsUtils.getContentName(mSeries, mSeason, episode);
            if (!TextUtils.isEmpty(contentName)) {
                Analytics.sendAction("serial",
                        "episode/opened", contentName, 0L);
            }
        }
    }

    @Override
    public void onResume() {
        // A refresh is scheduled only if this is the visible page and its episode list is
        // non-empty.
        if (mIsVisibleToUser && mEpisodes != null && !mEpisodes.isEmpty()) {
            mHandler.post(mWatchProgressesRequestRunnable);
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mEpisodes != null) {
            outState.putParcelableArrayList(KEY_EPISODES, mEpisodes);
        }
        outState.putBoolean(KEY_IS_VISIBLE_TO_USER, mIsVisibleToUser);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tryShowData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogTv.d(this, "setUserVisibleHint() called for fragment ",
                this, ", isVisibleToUser = ", isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        // Each time the page turns visible with loaded episodes, progress is requested again
        // without the cache.
        if (isVisibleToUser && mEpisodes != null && !mEpisodes.isEmpty()) {
            mHandler.post(mWatchProgressesRequestRunnable);
        }
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        // A null episode result leaves mEpisodes as it was and draws nothing; the loader is
        // destroyed either way so it does not deliver again.
        if (loader.getId() == Loaders.EPISODES) {
            if (data != null) {
                mEpisodes = data.getParcelableArrayList(KEY_EPISODES);

                // Anonymous users have no progress to fetch, so the grid is drawn immediately; for
                // authorized users it is drawn when the progress result arrives.
                if (AuthManager.getInstance().isAuthorized() && mEpisodes != null) {
                    requestWatchProgresses(false);
                } else {
                    tryShowData();
                }
            }
            getLoaderManager().destroyLoader(loader.getId());
        } else if (loader.getId() == Loaders.WATCH_PROGRESSES) {
            // The progress loader may answer twice, first from cache ("is_from_cache") and then
            // fresh. It stays alive until a non-cached or null result arrives.
            boolean dataModified = false;
            if (data != null) {
                // A missing progresses bundle is replaced with an empty one, so progress held
                // earlier is cleared if equalBundles reports a difference.
                Bundle progresses = data.getParcelable("progresses");
                if (progresses == null) {
                    progresses = new Bundle();
                }

                // The grid is rebuilt only when progress differs from what is shown, so a fresh
                // answer equal to the cached one causes no redraw. Durations are replaced together
                // with progress but are not compared.
                if (!BaseParcelable.equalBundles(progresses, mProgresses)) {
                    mProgresses = progresses;
                    mDurations = data.getParcelable("durations");
                    dataModified = true;
                }
            }
            LogTv.d(this, "received progresses: ", mProgresses,
                    " isFromCache = ", data != null && data.getBoolean("is_from_cache"),
                    " dataModified = ", dataModified);
            // A null result still draws the grid with whatever progress is already held, so the
            // episodes still appear.
            if (dataModified || data == null) {
                tryShowData();
            }
            if (data == null || !data.getBoolean("is_from_cache")) {
                getLoaderManager().destroyLoader(loader.getId());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Bundle> loader) {

    }
}
