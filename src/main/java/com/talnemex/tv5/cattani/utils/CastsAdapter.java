/*
 * Lists the programmes of one channel and shows each start time as HH:mm, shifted by the
 * server-time offset from ConfigManager. At most one row is expanded at a time. That row is
 * tracked by identity in mExpandedItem and is first set to the programme in progress when the
 * adapter is built. An expanded row shows its description, the more layout and, while the
 * programme runs, a progress bar. Tapping a row toggles it through toggleExpandedItem, and the
 * more button asks ShowDetailsCallback for details, showing a loading view until completion is
 * reported.
 */
package com.talnemex.tv5.cattani.utils;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.view.ImageViewTv5;
import com.talnemex.utils.BaseItemsAdapter;
import com.talnemex.utils.LogTv;
import com.talnemex.widgets.EllipsizingTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CastsAdapter extends BaseItemsAdapter<Event> {
    public static final int DESCRIPTION_MAX_LINES = 5;
    /**
     * Fetched once at construction and used both to compute the current time and to shift the
     * displayed start times.
     */
    private final long mTimestampDiff;
    private final boolean mIsCatchupChannel;
    private final ItemsCollapseCallback mCollapseCallback;

    public interface ShowDetailsCallback {
        interface OnShowCompleteCallback {
            void onShowComplete();
        }

        void onDetailsShow(Event programme, OnShowCompleteCallback callback);
    }

    public interface ItemsCollapseCallback {
        void collapseAllItems();
    }

    private final ShowDetailsCallback mCallback;
    /**
     * Compared with == against bound events, so it matches only the same instance held in the item
     * list; null means nothing is expanded.
     */
    private Object mExpandedItem;

    public CastsAdapter(
            LayoutInflater inflater,
            List<Event> items,
            ShowDetailsCallback callback,
            ItemsCollapseCallback collapseCallback,
            boolean isCatchup) {
        super(inflater, items);
        mCallback = callback;
        mCollapseCallback = collapseCallback;
        mTimestampDiff = ConfigManager.getTimestampDiff();
        mIsCatchupChannel = isCatchup;

        long currentTimestamp = ConfigManager.getCurrentTimestamp(mTimestampDiff);

        // The first in-progress programme in list order is expanded; if none is running, all rows
        // start collapsed.
        for (Event programme : items) {
            if (programme.isInProgress(currentTimestamp)) {
                mExpandedItem = programme;
                break;
            }
        }
    }

    private static String dateToTimeString(Date date, long timestampDiff) {
        // Builds a new formatter on each call; Locale.US keeps the digits ASCII whatever the
        // device language.
        date = new Date(ConfigManager.resolveTimeZoneDiff(date.getTime(), timestampDiff));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
        return simpleDateFormat.format(date);
    }

    private long getCurrentTimestamp() {
        return ConfigManager.getCurrentTimestamp(mTimestampDiff);
    }

    private void toggleExpandedItem(final Event event) {
        // If the event is a different non-null one, collapseCallback is asked to collapse other
        // lists and the event becomes the expanded one. Null while something is expanded
        // (collapseAll) clears it without that callback. The already expanded event collapses, and
        // null with nothing expanded does nothing. Because the assignment comes after the
        // callback, the new item still wins if the callback reaches collapseAll on this adapter.
        if (event != mExpandedItem) {
            if (mCollapseCallback != null && event != null) {
                mCollapseCallback.collapseAllItems();
            }
            mExpandedItem = event;
            notifyDataSetChanged();
        } else if (event != null) {
            mExpandedItem = null;
            notifyDataSetChanged();
        }
    }

    public void collapseAll() {
        toggleExpandedItem(null);
    }

    @Override
    protected Object createTag(View convertView, int position) {
        TextView name = (TextView) convertView.findViewById(R.id.name);
        EllipsizingTextView description = (EllipsizingTextView) convertView.findViewById(R.id.description);
        // The ellipsizing description is capped at DESCRIPTION_MAX_LINES, five lines, once per
        // created row view.
        description.setMaxLines(DESCRIPTION_MAX_LINES);
        TextView time = (TextView) convertView.findViewById(R.id.time);
        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
        View separator = convertView.findViewById(R.id.separator);
        View moreButton = convertView.findViewById(R.id.more);
        View moreLoading = convertView.findViewById(R.id.more_loading);
        ViewGroup moreLayout = (ViewGroup) convertView.findViewById(R.id.more_layout);

        ImageViewTv5 catchupIcon = (ImageViewTv5) convertView.findViewById(R.id.catchup_icon);

        Holder holder = new Holder(convertView, name, description, time, progressBar, separator,
                moreButton, moreLoading, moreLayout, catchupIcon);
        holder.position = position;
        return holder;
    }

    @Override
    protected void fillData(Object tag, int position) {
        Holder holder = (Holder) tag;
        if (holder == null) {
            LogTv.e(this, "tag is null");
            return;
        }

        // Position, adapter and event are rewritten on every bind because row views are reused,
        // and the click listeners read them at tap time.
        holder.position = position;
        holder.adapter = this;
        Event event = getItem(position);
        holder.event = event;
        holder.name.setText(event.getTitle());
        holder.description.setText(event.getDescription());
        holder.time.setText(dateToTimeString(event.getStartDate(), mTimestampDiff));

        // The catch-up icon shows only when the channel is a catch-up channel and the event is
        // current at this moment.
        if (event.isCurrent(getCurrentTimestamp()) && mIsCatchupChannel) {
            holder.catchupIcon.setVisibility(View.VISIBLE);
        } else {
            holder.catchupIcon.setVisibility(View.GONE);
        }

        if (event == mExpandedItem) {
            if (event.isInProgress(getCurrentTimestamp())) {
                // getProgress receives the bar's maximum, so its result is already on the bar's
                // scale and only needs truncating to int.
                int progressValue = (int) event.getProgress(getCurrentTimestamp(), holder.progressBar.getMax());
                holder.progressBar.setProgress(progressValue);
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }
            holder.expandItem(true);
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.expandItem(false);
        }

        // The first row hides its separator; INVISIBLE rather than GONE keeps that row the same
        // height as the others.
        holder.separator.setVisibility(holder.position == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected int getLayoutRes(int position) {
        return R.layout.item_cast;
    }

    /**
     * Static, so it reaches the adapter only through the adapter field set in fillData; both
     * listeners check that field for null.
     */
    private static class Holder {
        private View root;

        Event event;
        private TextView name;
        private TextView description;
        private TextView time;
        private ProgressBar progressBar;
        private CastsAdapter adapter;
        private View moreButton;
        private View moreLoading;
        private ImageViewTv5 catchupIcon;

        int position;
        private View.OnClickListener moreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is swapped for the loading view before the request. onShowComplete
                // swaps them back only while the loading view is still visible, so a second
                // completion has no effect.
                moreButton.setVisibility(View.INVISIBLE);
                moreLoading.setVisibility(View.VISIBLE);
                if (adapter != null && adapter.mCallback != null) {
                    adapter.mCallback.onDetailsShow(
                            event,
                            new ShowDetailsCallback.OnShowCompleteCallback() {
                                @Override
                                public void onShowComplete() {
                                    if (moreLoading.getVisibility() == View.VISIBLE) {
                                        moreLoading.setVisibility(View.INVISIBLE);
                                        moreButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                    );
                }
            }
        };

        private ViewGroup moreLayout;

        private final View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    adapter.toggleExpandedItem(event);
                }
            }
        };

        private View separator;

        Holder(View root, TextView name, TextView description, TextView time, ProgressBar progressBar, View separator,
               View moreButton, View moreLoading, ViewGroup moreLayout, ImageViewTv5 catchupIcon) {
            this.root = root;
            this.root.setOnClickListener(itemClickListener);
            this.name = name;
            this.description = description;
            this.time = time;
            this.progressBar = progressBar;
            this.separator = separator;
            this.moreButton = moreButton;
            this.moreButton.setOnClickListener(moreClickListener);
            this.moreLoading = moreLoading;
            this.moreLayout = moreLayout;
            this.catchupIcon = catchupIcon;
        }

        private void expandItem(boolean expand) {
            // The description shows only when the row is expanded and the event has text; an empty
            // or null description stays hidden even when expanded.
            if (!TextUtils.isEmpty(event.getDescription())) {
                description.setVisibility(expand ? View.VISIBLE : View.GONE);
            } else {
                description.setVisibility(View.GONE);
            }
            moreLayout.setVisibility(expand ? View.VISIBLE : View.GONE);
        }

    }
}
