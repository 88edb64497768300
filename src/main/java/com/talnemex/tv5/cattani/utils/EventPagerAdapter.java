/*
 * Feeds a ViewPager with one page per programme event of a channel, showing title, start–stop
 * time, a catch-up icon, and a live progress bar with an image. Pages removed by destroyItem go
 * onto a stack, and inflateOrRecycleView reuses them before inflating new ones. setData and
 * setSimplified replace the content and call notifyDataSetChanged. Because getItemPosition always
 * answers POSITION_NONE, every page is then rebuilt. In simplified mode the first and last pages
 * become blank, unclickable spacers.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.view.ImageViewTv5;
import com.talnemex.utils.LogTv;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;

public class EventPagerAdapter extends PagerAdapter {

    public interface Callback {
        void onDetailsClick(Event event, int pos);
    }

    private static final String LOG_TAG = "EventLoadTest";
    /**
     * A last-in, first-out pool of pages detached by destroyItem, waiting for instantiateItem to
     * reuse them.
     */
    private Stack<View> mRecycledViewsList = new Stack<>();//view recycler
    private LayoutInflater mInflater;
    private Callback mCallback;

    private ArrayList<Event> mEvents;
    private Channel mChannel;

    /**
     * These view fields are overwritten on each instantiateItem call, so they only ever point into
     * the most recently built page.
     */
    private TextView mEventTextView;
    private TextView mEventPeriodTextView;
    private ImageViewTv5 mPreviewImageView;
    private ProgressBar mProgressBar;
    private ImageViewTv5 mCatchupIcon;

    /**
     * Set by setData and passed unchanged to every details click, whichever page was tapped.
     */
    private int mPosition;
    private boolean mSimplified;
    /**
     * Always 24-hour hours:minutes in the US locale, for example 21:05.
     */
    private static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm", Locale.US);

    /**
     * Gives 0 unless the current time is within [start, stop). A running event is clamped to
     * 1..99, so its bar is never empty or full. For example, start 10:00, stop 11:00 and now 10:15
     * give 900000*100/3600000 = 25.
     */
    private static int calculateEventProgress(Event event) {
        long eventStart = event.getStartTimestamp();
        long eventStop = event.getStopTimestamp();

        //catch potential divide by zero exception
        if (eventStart == eventStop) {
            return 0;
        }

        int progress = 0;
        long currentTime = System.currentTimeMillis();
        if (currentTime >= eventStart && currentTime < eventStop) {
            progress = (int) ((currentTime - eventStart) * 100L / (eventStop - eventStart));
            if (progress == 0) {
                progress = 1;
            }
            if (progress == 100) {
                progress = 99;
            }
        }
        return progress;
    }

    private static String dateToTimeString(Date date) {
        return TIME_FORMATTER.format(date).toString();
    }

    /**
     * A null list becomes an empty one and a null channel becomes Channel.EMPTY, so later size and
     * image calls need no null checks.
     */
    public EventPagerAdapter(Context context, Channel channel, ArrayList<Event> events) {
        mEvents = events;
        if (mEvents == null) {
            mEvents = new ArrayList<>();
        }
        mChannel = channel;
        if (mChannel == null) {
            mChannel = Channel.EMPTY;
        }
        mInflater = LayoutInflater.from(context);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Refills the list the adapter already owns instead of swapping the reference.
     */
    public void setData(Channel channel, ArrayList<Event> events, int position, boolean isSimplified) {
        mChannel = channel == null ? Channel.EMPTY : channel;
        mEvents.clear();
        mEvents.addAll(events);
        mPosition = position;
        mSimplified = isSimplified;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mEvents.size();
    }

    @Override
    public float getPageWidth(int position) {
        // The integer resource is a percentage of the pager width. A value of 50 makes each page
        // half as wide.
        return ApplicationBase.getInstance().getResources().getInteger(R.integer.epg_page_width)/100f;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so equality is enough here.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view = inflateOrRecycleView();
        // In simplified mode the edge pages act as spacers. Every child is hidden and the listener
        // is cleared, because the recycled view may have been a full event page before.
        if ((position == 0 || position == getCount() - 1) && mSimplified) {
            view.setVisibility(View.VISIBLE);
            mEventTextView = (TextView) view.findViewById(R.id.event);
            mEventTextView.setVisibility(View.GONE);
            mEventPeriodTextView = (TextView) view.findViewById(R.id.eventPeriod);
            mEventPeriodTextView.setVisibility(View.GONE);
            mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
            mProgressBar.setVisibility(View.GONE);
            mPreviewImageView = (ImageViewTv5) view.findViewById(R.id.preview);
            mPreviewImageView.setVisibility(View.GONE);
            mCatchupIcon = (ImageViewTv5) view.findViewById(R.id.catchup_icon);
            mCatchupIcon.setVisibility(View.GONE);
            view.setOnClickListener(null);
            // Not clickable, as when freshly inflated, so a tap falls through to the row.
            view.setClickable(false);
        } else {
            // Rebinds the page completely, since a recycled view may be a former spacer with its
            // children hidden.
            view.setVisibility(View.VISIBLE);
            mEventTextView = (TextView) view.findViewById(R.id.event);
            mEventPeriodTextView = (TextView) view.findViewById(R.id.eventPeriod);
            mEventPeriodTextView.setVisibility(View.VISIBLE);
            mEventTextView.setVisibility(View.VISIBLE);
            mPreviewImageView = (ImageViewTv5) view.findViewById(R.id.preview);
            mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
            mCatchupIcon = (ImageViewTv5) view.findViewById(R.id.catchup_icon);

            final Event event = mEvents.get(position);
            final long currentTime = System.currentTimeMillis();

            if (event != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCallback != null) {
                            mCallback.onDetailsClick(event, mPosition);
                        }
                    }
                });

                long catchupPeriod = mChannel == null ? 0 : mChannel.getCatchupPeriod();
                long eventStart = event.getStartDate().getTime();
                // The event counts as catch-up when it has already started, no longer ago than the
                // channel's catch-up period in seconds. With a period of 7200, an event that began
                // 90 minutes earlier gives 5400000 <= 7200000, so the icon shows. INVISIBLE keeps
                // the icon's space so the layout does not shift.
                boolean isCatchupEvent = (currentTime - eventStart) <= catchupPeriod * 1000 && (eventStart <= currentTime);
                if (isCatchupEvent) {
                    mCatchupIcon.setVisibility(View.VISIBLE);
                } else {
                    mCatchupIcon.setVisibility(View.INVISIBLE);
                }

                mEventTextView.setText(event.getTitle());

                Date start = event.getStartDate();
                Date stop = event.getStopDate();

                final String startTime = dateToTimeString(start);
                final String stopTime = dateToTimeString(stop);
                mEventPeriodTextView.setText(startTime + " - " + stopTime);
                mPreviewImageView.setVisibility(View.VISIBLE);

                // The live event shows the progress bar and the channel's image, fetched with the
                // "preview" and "poster" keys. Other events show their own image. Simplified mode
                // clears the image so no stale picture remains on a reused view.
                if (event.isCurrent(currentTime)) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(calculateEventProgress(event));
                    if(!mSimplified) {
                        final IImage image = mChannel.getImage("preview", "poster");
                        mPreviewImageView.setImageEntity(image);
                    } else {
                        mPreviewImageView.setImageEntity(null);
                    }
                } else {
                    mProgressBar.setVisibility(View.GONE);
                    if(!mSimplified) {
                        mPreviewImageView.setImageEntity(event.getImage());
                    } else {
                        mPreviewImageView.setImageEntity(null);
                    }

                }
            }
        }
        container.addView(view);
        LogTv.d(LOG_TAG, "instantiateItem, this = ", EventPagerAdapter.this, " position = ", position);
        return view;
    }

    /**
     * Returns null for any index outside the list instead of throwing.
     */
    public Event getItem(int position) {
        if (position >= 0 && position < mEvents.size()) {
            return mEvents.get(position);
        }
        return null;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        View view = (View) object;
        ((ViewPager) container).removeView(view);//removing view from ViewPager
        // Kept for the next instantiateItem, which saves inflating a new page.
        mRecycledViewsList.push(view);//store view
        LogTv.d(this, "ViewRecycler: Stored view in cache " + view.hashCode());
    }

    private View inflateOrRecycleView() {
        View view;
        if (mRecycledViewsList.isEmpty()) {//if container isEmpty then we want to create a new view
            // Inflated with no parent; instantiateItem attaches it to the container afterwards.
            view = mInflater.inflate(R.layout.item_event_epg, null, false);
        } else {
            view = mRecycledViewsList.pop();//if container is not empty then reuse view
            LogTv.d(this, "ViewRecycler: Restored recycled view from cache " + view.hashCode());
        }
        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Does nothing for an empty list or an unchanged flag, which avoids a needless rebuild of
     * every page.
     */
    public void setSimplified(boolean simplified) {
        if (mEvents != null && mEvents.isEmpty() == false && mSimplified != simplified) {
            mSimplified = simplified;
            notifyDataSetChanged();
        }
    }
}
