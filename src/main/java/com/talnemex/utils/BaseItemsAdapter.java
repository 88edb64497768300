package com.talnemex.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.libdeviceutils.DeviceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-list adapter that inflates each view once and reuses the holder stored in its tag.
 */
public abstract class BaseItemsAdapter<T> extends TvBaseAdapter {
	protected List<T> mItems;
	protected LayoutInflater mInflater;
	protected boolean mStripPaddingFromViews;
	protected boolean mIsTablet;
	
	public BaseItemsAdapter(final LayoutInflater inflater, List<T> items) {
		// A null list becomes an empty ArrayList, so getCount never fails. A non-null list is
		// stored directly and must be modifiable for addItems.
		this.mItems = items == null ? new ArrayList<T>() : items;
		this.mInflater = inflater;
		
		this.mStripPaddingFromViews = false;
		
		// Without an inflater, mIsTablet stays false.
		if (inflater != null) {
			final Context context = inflater.getContext();
			DeviceType type = DeviceType.calculate(context);
			mIsTablet = type.isTablet();
		}
	}
	
	public void addItems(final List<T> items) {
		// A null or empty list changes nothing and sends no notification.
		if (items == null || items.isEmpty()) return;
		mItems.addAll(items);
		notifyDataSetChanged();
	}
	
	/**
	 * Create view holder for item
	 * @param view Item view. All view find operation by id must be in this method only. It helps to increase speed.
	 * @param position Item position
	 * @return New view holder
	 */
	protected abstract Object createTag(final View view, final int position);

	/**
	 * Fill view type with data
	 * @param tag View holder to be filled
	 * @param position Item position
	 */
	protected abstract void fillData(final Object tag, final int position);
	
	/**
	 * Return base layout for item
	 * @param position Item position
	 * @return Layout res for LayoutInflater
	 */
	protected abstract int getLayoutRes(final int position);
	
	/**
	 * Return count of items
	 */
	@Override
	public int getCount() {
		return mItems.size();
	}

	/**
	 * Return Item at position
	 */
	@Override
	public T getItem(int position) {
		return mItems.get(position);
	}
	
	/**
	 * Return view for position
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object holder;
		if (convertView == null) {
			convertView = mInflater.inflate(getLayoutRes(position), parent, false);
			holder = createTag(convertView, position);
			convertView.setTag(holder);
			// Padding is stripped only when a view is inflated. Setting the flag later affects
			// only new views.
			if (this.mStripPaddingFromViews) {
				convertView.setPadding(0, 0, 0, 0);
			}
		}
		else {
			holder = convertView.getTag();
		}
		
		fillData(holder, position);
		return convertView;
	}
	
	public void setItems(final List<T> items) {
		// A null list is ignored and the current items are kept.
		if (items != null) {
			mItems = items;
			notifyDataSetChanged();
		}
	}
	
	public void setStripPaddingFromViews(final boolean strip) {
		this.mStripPaddingFromViews = strip;
	}
}
