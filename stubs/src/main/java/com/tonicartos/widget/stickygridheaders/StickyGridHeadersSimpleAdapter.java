// Stand-in for StickyGridHeaders' StickyGridHeadersSimpleAdapter: a list adapter whose consecutive
// items with the same header id form a group shown under one header view.
package com.tonicartos.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

    long getHeaderId(int position);

    View getHeaderView(int position, View convertView, ViewGroup parent);
}
