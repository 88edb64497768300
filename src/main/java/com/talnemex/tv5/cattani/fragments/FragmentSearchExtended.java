/*
 * Shows every search result of one category for a query, taking the category and query from the
 * arguments in onAttach. onViewCreated requests a first page of LIMIT items unless items are
 * already held. onLoadFinished stores the items and the meta, and tryShowData builds a
 * ContentAdapter. That adapter is wrapped for incremental loading while the meta total differs
 * from the number of items held. Tablets and landscape get a grid and other devices a list, and
 * clicks become intents from the current adapter, sent as local broadcasts.
 */
package com.talnemex.tv5.cattani.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.talnemex.libdeviceutils.DeviceType;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Meta;
import com.talnemex.tv5.cattani.utils.ContentAdapter;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.tv5.utils.IncrementalLoadingSimpleAdapterWrapper;
import com.talnemex.utils.TvBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentSearchExtended extends BasePageFragment
        implements LoaderManager.LoaderCallbacks<Bundle>, AdapterView.OnItemClickListener {
    /**
     * Page size of the first request, sent as "limit".
     */
    private static final int LIMIT = 20;

    private AbsListView        mList;
    private View               mLoading;
    private ArrayList<IContent> mItems;
    private Meta    mMeta;
    private TvBaseAdapter mAdapter;
    private String        mQuery;
    private SearchCategory mCategory;

    /**
     * Passed between fragments as a Serializable under "item"; getSearchArgs maps each value to a
     * loader target.
     */
    public static enum SearchCategory {
        COLLECTIONS,
        MOVIES,
        SERIES,
        CHANNELS
    }

    /**
     * mCategory must already be set by onAttach, since a switch on a null enum throws a
     * NullPointerException.
     */
    private Bundle getSearchArgs() {
        final Bundle args = new Bundle();
        String target = null;
        switch (mCategory) {
            case COLLECTIONS:
                target = "collections";
                break;
            case MOVIES:
                target = "movies";
                break;
            case SERIES:
                target = "series";
                break;
            case CHANNELS:
                target = "channels";
                break;
        }
        args.putString("target", target);
        args.putString("query", mQuery);
        return args;
    }

    /**
     * mList is a ListView or a GridView depending on the layout inflated; the adapter is also kept
     * for onItemClick.
     */
    private void setAdapter(final TvBaseAdapter adapter) {
        if (mList instanceof ListView) {
            ((ListView) mList).setAdapter(adapter);
        } else if (mList instanceof GridView) {
            ((GridView) mList).setAdapter(adapter);
        }
        mAdapter = adapter;
    }

    /**
     * Needs both loaded items and a created view; it is called from onViewCreated and
     * onLoadFinished, so whichever happens second does the rendering.
     */
    private void tryShowData() {
        if (mItems == null || !isViewCreated()) {
            return;
        }
        final ContentAdapter adapter = new ContentAdapter(LayoutInflater.from(getActivity()), null, mItems, ConfigManager.getTimestampDiff());
        // Keep loading more pages until all results are fetched
        if (mMeta == null || mMeta.getTotalCount() != mItems.size()) {
            // For example, a total of 45 with 20 held is wrapped, 20 of 20 uses the plain adapter,
            // and missing meta also wraps.
            setAdapter(new IncrementalLoadingSimpleAdapterWrapper<>(getActivity(), adapter, getLoaderManager(), 29, getSearchArgs()));
        } else {
            setAdapter(adapter);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle arguments = getArguments();
        // Keys written by FragmentSearch.createPageArgs.
        mCategory = (FragmentSearchExtended.SearchCategory) arguments.getSerializable("item");
        mQuery = arguments.getString("query");
        if (!TextUtils.isEmpty(mQuery)) {
            mTitle = mQuery;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final DeviceType type = DeviceType.calculate(getActivity());
        final int currentOrientation = inflater.getContext().getResources().getConfiguration().orientation;
        // Same tablet-or-landscape rule as FragmentSearch, here choosing a grid or a list layout.
        return inflater.inflate((type.isTablet() || currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.item_grid : R.layout.item_list), container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // mItems is kept, so a recreated view can show it again without a new request.
        mAdapter = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        final Intent intent = mAdapter.createClickIntent(position);
        if (intent != null) {
            sendLocalBroadcast(intent);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mList = (AbsListView) view.findViewById(R.id.list);
        mLoading = view.findViewById(R.id.loading);
        mList.setOnItemClickListener(this);

        // Held items are shown again; a null or empty result list is requested again.
        if (mItems != null && !mItems.isEmpty()) {
            tryShowData();
        } else {
            final Bundle args = getSearchArgs();
            // First page only: offset 0 with LIMIT items.
            args.putInt("limit", LIMIT);
            args.putInt("offset", 0);
            getLoaderManager().restartLoader(Loaders.SEARCH, args, this).forceLoad();
            showLoading(true);
        }
    }

    void showLoading(boolean value) {
        mLoading.setVisibility(value ? View.VISIBLE : View.GONE);
        mList.setVisibility(value ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle bundle) {
        if (bundle != null && loader.getId() == Loaders.SEARCH) {
            // Replaces the held items with this result instead of adding to them.
            mItems = new ArrayList<IContent>();
            List<IContent> result = bundle.getParcelableArrayList("items");
            mItems.addAll(result);
            mMeta = bundle.getParcelable("meta");
            showLoading(false);
            tryShowData();
        }
        // The superclass gets every loader result, including the ones ignored above.
        super.onLoadFinished(loader, bundle);
    }

    @Override
    public void onLoaderReset(Loader<Bundle> loader) {

    }
}
