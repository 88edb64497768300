/*
 * Shows the items of one video collection as a list or a grid. Collection metadata and the first
 * page of items are fetched through separate loaders. tryShowData builds the adapter only once
 * both have arrived and the view exists, so their order does not matter. Items are kept in saved
 * state so a recreated view does not fetch them again. A profile change clears the items and
 * reloads them. Clicks are turned into local broadcasts that carry the collection id and the total
 * count.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.loader.content.Loader;

import com.talnemex.baselib.parcelables.ParcelableCollection;
import com.talnemex.libdeviceutils.DeviceType;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.auth.ProfileManager;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Meta;
import com.talnemex.tv5.cattani.data.VideoCollection;
import com.talnemex.tv5.cattani.utils.ContentAdapter;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.tv5.utils.IncrementalLoadingSimpleAdapterWrapper;

import java.util.ArrayList;

public class FragmentCollectionItems extends BasePageFragment
        implements AdapterView.OnItemClickListener, ProfileManager.OnProfileChangedListener {

    /**
     * Page size of the first items request.
     */
    private static final int LIMIT = 20;
    private static final String KEY_ITEMS = "key_items";

    private AbsListView mList;
    private View mLoading;

    private ContentAdapter mAdapter;

    private Meta mMeta;

    /**
     * Taken from the "id" argument, but overridden by the id of the collection from the "item"
     * argument when one is given.
     */
    private String mCollectionId;
    private VideoCollection mCollection;
    /**
     * Null means not loaded. It is filled from the loader result or from saved state.
     */
    private ArrayList<IContent> mItems;

    /**
     * Holds only the collection id. loadItems adds offset and limit, and the incremental wrapper
     * receives this bare Bundle.
     */
    private Bundle getLoaderArgs() {
        final Bundle args = new Bundle();
        args.putString("id", mCollectionId);
        return args;
    }

    private void loadCollection() {
        if (mCollectionId != null) {
            // The spinner is shown only when no items are present. If items were restored, the
            // collection metadata loads without hiding the list.
            showLoading(mItems == null);
            final Bundle args = new Bundle();
            args.putString("id", mCollectionId);
            // restartLoader followed by forceLoad starts a fresh load even if the loader already
            // exists; the result arrives in onLoadFinished.
            getLoaderManager().restartLoader(Loaders.COLLECTION, args, this).forceLoad();
        }
    }

    private void loadItems() {
        showLoading(true);
        final Bundle args = getLoaderArgs();
        // The first page always starts at offset 0 with 20 items.
        args.putInt("offset", 0);
        args.putInt("limit", LIMIT);
        getLoaderManager().restartLoader(Loaders.COLLECTION_ITEMS, args, this).forceLoad();
    }

    private void setAdapter(ListAdapter adapter) {
        // The layouts give either a ListView or a GridView; any other AbsListView gets no adapter.
        if (mList instanceof ListView) {
            ((ListView) mList).setAdapter(adapter);
        } else if (mList instanceof GridView) {
            ((GridView) mList).setAdapter(adapter);
        }
    }

    private void showLoading(boolean show) {
        mLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        mList.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void tryShowData() {
        // Called after view creation and after each loader result, so whichever of the two arrives
        // last triggers the display.
        if (mItems != null && mCollection != null && isViewCreated()) {
            mTitle = mCollection.getName();
            updateTitle();
            mAdapter = new ContentAdapter(LayoutInflater.from(getActivity()), null, mItems, ConfigManager.getTimestampDiff()) {
                @Override
                public Intent createClickIntent(int position) {
                    final Intent intent = super.createClickIntent(position);
                    intent.putExtra("collection_id", mCollection.getId());
                    // The total is added only when the metadata reports a positive count.
                    if (mMeta != null && mMeta.getTotalCount() > 0) {
                        intent.putExtra("total", mMeta.getTotalCount());
                    }
                    return intent;
                }
            };
            // Example: meta total 12 with 12 items loaded uses the plain adapter. With 20 of 57
            // loaded, or no meta at all, the adapter is wrapped so more items can be loaded using
            // the id-only args.
            if (mMeta != null && mMeta.getTotalCount() == mItems.size()) {
                setAdapter(mAdapter);
            } else {
                setAdapter(new IncrementalLoadingSimpleAdapterWrapper<>(getActivity(), mAdapter,
                        getLoaderManager(), 17, getLoaderArgs()));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCollection = bundle.getParcelable("item");
            mCollectionId = bundle.getString("id");
            // A collection passed as a parcelable takes precedence over the bare id.
            if (mCollection != null) {
                mCollectionId = mCollection.getId();
            }
            if (mCollection != null) {
                mTitle = mCollection.getName();
            }
        }
        if (savedInstanceState != null) {
            // Restored items make onViewCreated skip loadItems.
            mItems = ParcelableCollection.getParcelableArrayList(savedInstanceState, KEY_ITEMS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int layoutId;
        // Tablets and landscape phones get the grid layout; portrait phones get the list.
        if (DeviceType.calculate(getActivity()).isTablet()
                || inflater.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutId = R.layout.item_grid;
        } else {
            layoutId = R.layout.item_list;
        }
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onDestroyView() {
        // Cleared so that onItemClick ignores clicks until tryShowData builds a new adapter.
        mAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAdapter == null) {
            return;
        }
        final Intent intent = mAdapter.createClickIntent(position);
        if (intent != null) {
            sendLocalBroadcast(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is registered only while resumed, so profile changes made while paused are
        // not seen here.
        ProfileManager.getInstance().unregisterOnProfileChangedListener(this);
    }

    @Override
    public void onProfileChanged() {
        if (mAdapter != null) {
            // Empties the shown adapter right away so old items disappear, then refetches from
            // offset 0 with the spinner.
            mAdapter.setItems(new ArrayList<IContent>());
        }
        mItems = null;
        loadItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        ProfileManager.getInstance().registerOnProfileChangedListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only once loaded, so a recreated fragment either skips or repeats the items load.
        if (mItems != null) {
            outState.putParcelable(KEY_ITEMS, new ParcelableCollection(mItems));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mList = (AbsListView) view.findViewById(R.id.list);
        mLoading = view.findViewById(R.id.loading);
        mList.setOnItemClickListener(this);
        // Only the missing parts are loaded; if both are already present, tryShowData shows them
        // at once.
        if (mCollection == null) {
            loadCollection();
        }
        if (mItems == null) {
            loadItems();
        }
        tryShowData();
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle bundle) {
        if (bundle != null) {
            if (loader.getId() == Loaders.COLLECTION_ITEMS) {
                // A 404 for the items ends the page with a not-available message; any other status
                // is treated as data.
                if (bundle.getInt("status") == 404) {
                    finishAndShowNotAvailable();
                } else {
                    mItems = bundle.getParcelableArrayList("items");
                    mMeta = bundle.getParcelable("meta");
                    showLoading(false);
                    tryShowData();
                }
            } else if (loader.getId() == Loaders.COLLECTION) {
                mCollection = bundle.getParcelable("item");
                tryShowData();
            }
        }

        // Reached for every result, including a null bundle, which changes nothing here.
        super.onLoadFinished(loader, bundle);
    }
}
