/*
 * Shows the user's purchased content as a list, or as a grid on tablets or in landscape.
 * onViewCreated shows the loading view and starts the GET_PURCHASES loader; onLoadFinished filters
 * the purchases into mItems, and tryShowData wraps them in a ContentAdapter. Item clicks ask that
 * adapter for an intent and send it as a local broadcast. Loading is shown by swapping visibility
 * between the loading view and the list.
 */
package com.talnemex.tv5.cattani.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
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
import com.talnemex.tv5.cattani.data.Purchase;
import com.talnemex.tv5.cattani.data.Rent;
import com.talnemex.tv5.cattani.data.Series;
import com.talnemex.tv5.cattani.data.SeriesWithRent;
import com.talnemex.tv5.cattani.utils.ContentAdapter;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.utils.TvBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment with user purchases list
 */
public class FragmentPurchases extends BasePageFragment
        implements LoaderManager.LoaderCallbacks<Bundle>, AdapterView.OnItemClickListener {

    private AbsListView mList;
    private View mLoading;
    /**
     * Set in setAdapter and cleared in onDestroyView; onItemClick reads it to build the click
     * intent.
     */
    private TvBaseAdapter mAdapter;
    /**
     * Null until the first result arrives; it outlives the view, so a recreated view can show the
     * old items while reloading.
     */
    private ArrayList<IContent> mItems;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mTitle = getResources().getString(R.string.my_purchases);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        DeviceType type = DeviceType.calculate(getActivity());
        // Tablets always get the grid; phones get it only in landscape, so a rotation picks the
        // other layout when the view is recreated.
        boolean grid = (type.isTablet() || inflater.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        return inflater.inflate(grid ? R.layout.item_grid : R.layout.item_list, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAdapter = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoading = view.findViewById(R.id.loading);
        mList = (AbsListView) view.findViewById(R.id.list);
        mList.setPadding(mList.getPaddingLeft(), 0, mList.getPaddingRight(), mList.getPaddingBottom());
        mList.setOnItemClickListener(this);
        onStartLoading();
        // The loader is restarted on every view creation, and the following tryShowData shows
        // items cached from an earlier view right away; on the first creation mItems is null and
        // it does nothing.
        getLoaderManager().restartLoader(Loaders.GET_PURCHASES, null, this).forceLoad();
        tryShowData();
    }

    private void setAdapter(TvBaseAdapter adapter) {
        // Only ListView and GridView receive the adapter; for any other AbsListView it is stored
        // in mAdapter without being shown.
        if (mList instanceof ListView) {
            ((ListView) mList).setAdapter(adapter);

        } else if (mList instanceof GridView) {
            ((GridView) mList).setAdapter(adapter);
        }
        mAdapter = adapter;
    }

    @Override
    public void onStartLoading() {
        showLoading(true);
    }

    @Override
    public void onStopLoading() {
        showLoading(false);
    }

    private void showLoading(boolean loading) {
        // Before onViewCreated both views are null, so loading calls made earlier are ignored.
        if (mLoading != null) {
            mLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
            mList.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Intent intent = mAdapter.createClickIntent(position);
        if (intent != null) {
            sendLocalBroadcast(intent);
        }
    }

    private void tryShowData() {
        if (mItems != null && isViewCreated()) {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                // The adapter is built only while the activity is alive, with a null second
                // argument and the config's timestamp difference.
                ContentAdapter adapter = new ContentAdapter(LayoutInflater.from(activity), null, mItems, ConfigManager.getTimestampDiff());
                setAdapter(adapter);
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle result) {
        // Results for other loaders, or a null result, leave the current items and loading state
        // unchanged.
        if (result != null && loader.getId() == Loaders.GET_PURCHASES) {
            onStopLoading();

            List<Purchase> purchases = result.getParcelableArrayList("items");
            // Rebuilt from scratch on each result, so items from an earlier load never carry over.
            mItems = new ArrayList<>();
            // Without an "items" list, mItems stays empty and neither the empty view nor
            // tryShowData is reached.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // A purchase is shown only if it is available, unexpired and has content; for
                    // example a Series bought with a Rent becomes a SeriesWithRent, while one
                    // without a Rent is added as it is.
                    if (purchase != null && purchase.isStateAvailable() && !purchase.hasExpired()) {
                        IContent item = purchase.getContent();
                        if (item != null) {
                            Rent rent = purchase.getRent();
                            if (item instanceof Series && rent != null) {
                                item = new SeriesWithRent((Series) item, rent);
                            }
                            mItems.add(item);
                        }
                    }
                }
                if (mItems.isEmpty()) {
                    // The empty-state view is inflated and appended to the list's parent, then
                    // registered as the list's empty view so the AbsListView shows it in place of
                    // the list.
                    final ViewParent viewGroup = mList.getParent();
                    if (viewGroup instanceof ViewGroup) {
                        final View view = getLayoutInflater(null).inflate(R.layout.fragment_purchases_empty, null);
                        ((ViewGroup) viewGroup).addView(view);
                        mList.setEmptyView(view);
                    }
                }
                tryShowData();
            }
        }
        super.onLoadFinished(loader, result);
    }

    @Override
    public void onLoaderReset(Loader<Bundle> loader) {

    }
}
