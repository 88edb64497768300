/*
 * Base for list screens that fill a RecyclerView either in one go or chunk by chunk through
 * IncrementalLoadingRecyclerAdapterWrapper. tryShowData runs once the views exist and builds the
 * subclass adapter over mItems. It either installs that adapter directly or wraps it so chunks
 * load through the loader manager, hiding the list while loading is pending. The chunk and
 * completion callbacks show the list again and detach themselves. mItems and mIncrementalComplete
 * survive instance-state saves, so a restored screen can skip the wrapper.
 */
package com.talnemex.tv5.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.baselib.parcelables.ParcelableCollection;
import com.talnemex.tv5.R;
import com.talnemex.tv5.adapters.IncrementableAdapter;
import com.talnemex.tv5.adapters.IncrementalLoadingRecyclerAdapterWrapper;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseIncrementalListFragment<T extends Parcelable> extends BasePageFragment
		implements IncrementalLoadingRecyclerAdapterWrapper.OnLoadCompleteListener,
		IncrementalLoadingRecyclerAdapterWrapper.OnChunkLoadedListener<T> {
	protected RecyclerView mRecyclerView;
	protected ArrayList<T> mItems;
	/**
	 * Once true, tryShowData installs the plain adapter instead of a wrapper.
	 */
	private boolean mIncrementalComplete;
	private IncrementalLoadingRecyclerAdapterWrapper<T> mWrapper;

	protected abstract IncrementableAdapter<T> createAdapter(final ArrayList<T> items);

	protected abstract int getItemsLoaderId();

	protected void findViews(View v) {
		mRecyclerView = (RecyclerView) v.findViewById(R.id.list);
	}

	/**
	 * Resets to a fresh state, so the next tryShowData starts a new list and a new wrapper from
	 * the first chunk.
	 */
	protected void clean() {
		mItems = null;
		mIncrementalComplete = false;
		if (mWrapper != null) {
			mWrapper.removeOnChunkLoadedListener(this);
			mWrapper.setOnLoadCompleteListener(null);
		}
		mWrapper = null;
	}

	protected void tryShowData() {
		if (!isCanShowData()) {
			return;
		}

		// A null list means a new data set, so callbacks from any earlier wrapper are detached
		// first.
		if (mItems == null) {
			if (mWrapper != null) {
				mWrapper.removeOnChunkLoadedListener(this);
				mWrapper.setOnLoadCompleteListener(null);
			}
			mItems = new ArrayList<T>();
		}

		if (mItems.isEmpty() && useIncrementalWrapper()) {
			mIncrementalComplete = false;
			onStartLoading();
		} else {
			onStopLoading();
		}

		IncrementableAdapter<T> adapter = createAdapter(mItems);
		// Uses the plain adapter when loading has already finished or the subclass opts out of
		// incremental loading. Otherwise it uses a wrapper that registers this fragment for its
		// callbacks before the first chunk is requested.
		if (mIncrementalComplete || !useIncrementalWrapper()) {
			setAdapter(adapter);
		} else {
			mWrapper = createIncrementalLoadingWrapper(adapter);
			mWrapper.setOnLoadCompleteListener(this);
			mWrapper.addOnChunkLoadedListener(this);
			setAdapter(mWrapper);
			mWrapper.loadFirstChunk();
		}
	}

	protected void setAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
		// Both the plain adapter and the wrapper pass through this hook, which returns its input
		// unchanged unless a subclass overrides it.
		adapter = wrapAdapter(adapter);
		mRecyclerView.setAdapter(adapter);
	}

	protected RecyclerView.Adapter<RecyclerView.ViewHolder> wrapAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
		return adapter;
	}

	protected boolean isCanShowData() {
		return isViewCreated();
	}

	protected void tryShowDataOnUiThread() {
		// Posts so the call runs later on the handler's thread instead of inline.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				tryShowData();
			}
		});
	}

	protected IncrementalLoadingRecyclerAdapterWrapper<T> createIncrementalLoadingWrapper(
			IncrementableAdapter<T> adapter) {
		return new IncrementalLoadingRecyclerAdapterWrapper<T>(adapter, getLoaderManager(), getItemsLoaderId(),
				createItemsLoaderArgs(), R.layout.item_incremental_loading, 20);
	}

	protected Bundle createItemsLoaderArgs() {
		return new Bundle();
	}

	protected boolean useIncrementalWrapper() {
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		findViews(view);
		tryShowData();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mWrapper = null;
	}

	@Override
	public void onLoadComplete(boolean success) {
		onStopLoading();
		// Marks loading finished, so a later tryShowData, including one after a restore, installs
		// the plain adapter.
		mIncrementalComplete = true;
		mWrapper.setOnLoadCompleteListener(null);
	}

	@Override
	public void onChunkLoaded(int position, List<T> items) {
		onStopLoading();
		// Unregisters after the first chunk, so only that chunk ends the loading state.
		mWrapper.removeOnChunkLoadedListener(this);
	}

	@Override
	public void onStartLoading() {
		super.onStartLoading();
		// Needs mRecyclerView, which findViews sets before tryShowData runs.
		mRecyclerView.setVisibility(View.GONE);
	}

	@Override
	public void onStopLoading() {
		super.onStopLoading();
		mRecyclerView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mItems = ParcelableCollection.getParcelableArrayList(savedInstanceState, "items");
			mIncrementalComplete = savedInstanceState.getBoolean("complete");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate.
		outState.putParcelable("items", new ParcelableCollection(mItems));
		outState.putBoolean("complete", mIncrementalComplete);
	}
}
