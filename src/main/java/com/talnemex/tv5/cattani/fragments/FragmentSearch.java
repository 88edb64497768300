/*
 * Runs a search for the query in the fragment arguments and shows the results in a sticky-header
 * grid, grouped by content type. onCreate starts the SEARCH loader. onLoadFinished sorts each
 * result into a list for its type. If channels were found, loadCast fetches their current events
 * before anything is shown. tryShowData then shows either the empty view or a PosterAdapter with
 * one category per non-empty list. Long categories get a "more" entry whose arguments carry the
 * query and category under the keys FragmentSearchExtended reads, and item clicks become intents
 * sent as local broadcasts.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.libdeviceutils.DeviceType;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Movie;
import com.talnemex.tv5.cattani.data.Series;
import com.talnemex.tv5.cattani.data.VideoCollection;
import com.talnemex.tv5.cattani.mvp.interactors.GetCurrentEventsInteractor;
import com.talnemex.tv5.cattani.utils.ContentAdapter;
import com.talnemex.tv5.cattani.utils.ExpandableAdapterTabletWrapper;
import com.talnemex.tv5.cattani.utils.ExpandableAdapterWrapper;
import com.talnemex.tv5.cattani.utils.PosterAdapter;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.tv5.utils.CurrentEventsHelper;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.TvBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

public class FragmentSearch extends BasePageFragment
        implements LoaderManager.LoaderCallbacks<Bundle>, AdapterView.OnItemClickListener {
    /**
     * A category with more items than this is cut to this many and gets a "more" entry: 5 movies
     * show 2 plus the entry, while exactly 2 movies show plainly.
     */
    private static final int MAX_ITEMS_IN_CATEGORY = 2;
    /**
     * Value of mFirstSectionType until a non-empty result list arrives.
     */
    private static final int UNDEFINED = -1;
    private StickyGridHeadersGridView mGridView;
    private TvBaseAdapter mAdapter;
    private View mLoadingView;
    private TextView mEmptyView;
    /**
     * Stored by onCreateOptionsMenu and used by onCreateView; it is still null if the view is
     * created before the menu.
     */
    Menu mMenu;
    private LayoutInflater mInflater;
    private String mQuery;
    /**
     * Type code of the first search result; createAdapter passes true only to the category of this
     * type.
     */
    private int mFirstSectionType = UNDEFINED;

    /**
     * Per-type lists filled by onLoadFinished; each stays null until an item of its type arrives,
     * so every reader checks for both null and empty.
     */
    private List<Channel> mChannels;
    private List<Series> mSeries;
    private List<Movie> mMovies;
    private List<VideoCollection> mVideoCollections;
    /**
     * Current events for mChannels, set by loadCast; it stays null when no channels were found.
     */
    private List<Event> mEvents;
    /**
     * Set once in onCreate; it picks the tablet wrapper over ExpandableAdapterWrapper for long
     * categories.
     */
    private boolean mIsTabletOrLandscape;

    /**
     * Categories are added in a fixed order (channels, series, collections, movies), whatever the
     * order of the results; one wrapperBuilder is shared by all of them.
     */
    private TvBaseAdapter createAdapter() {
        final PosterAdapter.Builder builder = new PosterAdapter.Builder();
        final ExpandableAdapterTabletWrapper.Builder wrapperBuilder =
                ExpandableAdapterTabletWrapper.Builder
                .with(getActivity())
                .inflateFrom(mInflater);
        if (mChannels != null && mChannels.size() > 0) {
            // Channels get an events helper only when loadCast delivered a non-empty event list;
            // otherwise they get null.
            final CurrentEventsHelper helper = (mEvents != null && !mEvents.isEmpty())
                    ? new CurrentEventsHelper(mEvents) : null;
            final TvBaseAdapter adapter = createWrappedAdapter(mChannels,
                    helper, FragmentSearchExtended.SearchCategory.CHANNELS, wrapperBuilder, R.drawable.menu_tv);
            builder.addCategory(R.string.tv_channels, R.drawable.menu_tv, adapter, mFirstSectionType == IBase.TYPE_CHANNEL);
        }
        if (mSeries != null && mSeries.size() > 0) {
            final TvBaseAdapter adapter = createWrappedAdapter(mSeries,
                    null, FragmentSearchExtended.SearchCategory.SERIES, wrapperBuilder, R.drawable.menu_series);
            builder.addCategory(R.string.series, R.drawable.menu_series, adapter, mFirstSectionType == IBase.TYPE_SERIES);
        }
        if (mVideoCollections != null && mVideoCollections.size() > 0) {
            final TvBaseAdapter adapter = createWrappedAdapter(mVideoCollections,
                    null, FragmentSearchExtended.SearchCategory.COLLECTIONS, wrapperBuilder, R.drawable.menu_movies);
            builder.addCategory(R.string.collections, R.drawable.menu_movies, adapter, mFirstSectionType == IBase.TYPE_COLLECTION);
        }
        if (mMovies != null && mMovies.size() > 0) {
            final TvBaseAdapter adapter = createWrappedAdapter(mMovies,
                    null, FragmentSearchExtended.SearchCategory.MOVIES, wrapperBuilder, R.drawable.menu_movies);
            builder.addCategory(R.string.movies, R.drawable.menu_movies, adapter, mFirstSectionType == IBase.TYPE_MOVIE);
        }
        return builder.create(mInflater);
    }

    /**
     * The "query" and "item" keys are the ones FragmentSearchExtended.onAttach reads back.
     */
    private Bundle createPageArgs(FragmentSearchExtended.SearchCategory searchCategory) {
        final Bundle args = new Bundle();
        args.putString("query", mQuery);
        args.putSerializable("item", searchCategory);
        return args;
    }

    /**
     * Copies the items into a new ContentAdapter. Above MAX_ITEMS_IN_CATEGORY it caps the adapter
     * and wraps it with an entry that fires action_search_result_extended with the page arguments.
     * Phones in portrait get ExpandableAdapterWrapper; tablets and landscape get the tablet
     * wrapper, labelled "more" with the category icon.
     */
    private TvBaseAdapter createWrappedAdapter(List<? extends IContent> items,
                                               CurrentEventsHelper currentEventsHelper,
                                               FragmentSearchExtended.SearchCategory searchCategory,
                                               ExpandableAdapterTabletWrapper.Builder wrapperBuilder,
                                               int icon) {
        final ContentAdapter adapter = new ContentAdapter(mInflater, currentEventsHelper, new ArrayList<>(items), ConfigManager.getTimestampDiff());
        if (items.size() > MAX_ITEMS_IN_CATEGORY) {
            adapter.setMaxItems(MAX_ITEMS_IN_CATEGORY);
            final Bundle args = createPageArgs(searchCategory);
            return !mIsTabletOrLandscape ?
                    new ExpandableAdapterWrapper(mInflater, adapter, "action_search_result_extended", args) :
                    wrapperBuilder.wrap(adapter)
                            .action("action_search_result_extended")
                            .args(args)
                            .label(R.string.more)
                            .icon(icon)
                            .build();
        } else {
            return adapter;
        }
    }

    /**
     * Collects each channel's EPG id and asks GetCurrentEventsInteractor for their current events;
     * onNext runs on the main thread because tryShowData changes views.
     */
    private void loadCast(List<Channel> channels) {
        if (channels == null || channels.size() == 0) {
            return;
        }
        final ArrayList<String> channelsIds = new ArrayList<String>();
        for (final Channel channel : channels) {
            channelsIds.add(channel.getEpgId());
        }
        subscribeTo(GetCurrentEventsInteractor.INSTANCE.interact(channelsIds)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogErrorSubscriber<List<Event>>() {
                    @Override
                    public void onNext(final List<Event> events) {
                        mEvents = events;
                        tryShowData();
                    }
                }));
    }

    private void showLoading(boolean value) {
        mLoadingView.setVisibility(value ? View.VISIBLE : View.GONE);
        mGridView.setVisibility(value ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the empty view when all four lists are null or empty. Otherwise it builds a new
     * adapter from the current lists, so a second call after the events arrive replaces the first
     * adapter.
     */
    private void tryShowData() {
        if ((mSeries == null || mSeries.isEmpty())
                && (mChannels == null || mChannels.isEmpty())
                && (mVideoCollections == null || mVideoCollections.isEmpty())
                && (mMovies == null || mMovies.isEmpty())) {
            mGridView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        } else {
            mAdapter = createAdapter();
            mGridView.setAdapter(mAdapter);
            showLoading(false);
            // Clicks are only handled once an adapter exists, since onItemClick reads mAdapter.
            mGridView.setOnItemClickListener(this);
        }
    }

    /**
     * Read from resources so the column count can differ between configurations.
     */
    protected int getNumberOfColumns() {
        return getResources().getInteger(R.integer.grid_columns);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            mQuery = arguments.getString("query");
            if (!TextUtils.isEmpty(mQuery)) {
                mTitle = mQuery;
            }
        }
        // restartLoader drops any earlier SEARCH loader and forceLoad starts this one at once; it
        // gets the raw fragment arguments, including "query".
        getLoaderManager().restartLoader(Loaders.SEARCH, arguments, FragmentSearch.this).forceLoad();
        final DeviceType type = DeviceType.calculate(getActivity());
        final int currentOrientation = getResources().getConfiguration().orientation;
        // Tablets always count; phones count only when in landscape at creation time.
        mIsTabletOrLandscape = type.isTablet() || currentOrientation == Configuration.ORIENTATION_LANDSCAPE;
        setHasOptionsMenu(true);

    }

    @Override
    public Loader<Bundle> onCreateLoader(int i, Bundle bundle) {
        // The application creates the loader for the given id.
        return TvApplication.getInstance().createLoader(i, getActivity(), bundle);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mMenu = menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        final View rootView = mInflater.inflate(R.layout.fragment_search, container, false);
        mGridView = (StickyGridHeadersGridView) rootView.findViewById(R.id.list);
        mEmptyView = (TextView) rootView.findViewById(R.id.empty_view);
        mGridView.setAreHeadersSticky(false);
        mGridView.setNumColumns(getNumberOfColumns());
        mLoadingView = rootView.findViewById(R.id.loading);
        // When the options menu already exists, an expanded search action view is collapsed.
        if (mMenu != null) {
            final MenuItem searchItem = mMenu.findItem(R.id.menu_search);
            if (searchItem != null) {
                MenuItemCompat.collapseActionView(searchItem);
            }
        }
        // The loading view stays until tryShowData or the empty branch replaces it.
        showLoading(true);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Only non-negative positions are turned into an intent, and a null intent is ignored.
        if (position >= 0) {
            final Intent intent = mAdapter.createClickIntent(position);
            if (intent != null) {
                sendLocalBroadcast(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.sendView("search/all");
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle bundle) {
        // Only SEARCH results are handled; if "items" is missing the screen keeps showing the
        // loading view.
        if (bundle != null && loader.getId() == Loaders.SEARCH) {
            final List<IContent> list = bundle.getParcelableArrayList("items");
            if (list == null) {
                return;
            }
            if (!list.isEmpty()) {
                // For example, when the results start with a movie, the movies category is the one
                // given true in createAdapter.
                mFirstSectionType = list.get(0).describeContents();
            }
            for (final IContent iContent : list) {
                // describeContents() carries the content type code
                final int type = iContent.describeContents();
                // Items of any other type are dropped.
                switch (type) {
                    case IBase.TYPE_CHANNEL:
                        if (mChannels == null) {
                            mChannels = new ArrayList<Channel>();
                        }
                        mChannels.add((Channel) iContent);
                        break;
                    case IBase.TYPE_SERIES:
                        if (mSeries == null) {
                            mSeries = new ArrayList<Series>();
                        }
                        mSeries.add((Series) iContent);
                        break;
                    case IBase.TYPE_MOVIE:
                        if (mMovies == null) {
                            mMovies = new ArrayList<Movie>();
                        }
                        mMovies.add((Movie) iContent);
                        break;
                    case IBase.TYPE_COLLECTION:
                        if (mVideoCollections == null) {
                            mVideoCollections = new ArrayList<VideoCollection>();
                        }
                        mVideoCollections.add((VideoCollection) iContent);
                        break;
                }
            }
            // With channels, display waits until loadCast's onNext calls tryShowData; without
            // them, the data is shown at once.
            if (mChannels != null && !mChannels.isEmpty()) {
                loadCast(mChannels);
            } else {
                tryShowData();
            }
        }
    }

    /**
     * Nothing to release here, because the results were already copied into the fragment's own
     * lists.
     */
    @Override
    public void onLoaderReset(Loader<Bundle> loader) {

    }
}
