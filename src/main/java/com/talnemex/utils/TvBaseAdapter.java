package com.talnemex.utils;

import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Base of the app's list adapters: besides the views, an adapter tells what opening an item does.
 */
public abstract class TvBaseAdapter extends BaseAdapter {

	/**
	 * The intent that opens the item at the position, broadcast by the list on a click; null when
	 * the item opens nothing.
	 */
	public Intent createClickIntent(final int position) {
		return null;
	}

	/**
	 * The position: the app's lists have no stable ids.
	 */
	@Override
	public long getItemId(final int position) {
		return position;
	}
}
