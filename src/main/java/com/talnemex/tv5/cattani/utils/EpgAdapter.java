/*
 * Backs a channel list in which each row shows one channel's logo and a ViewPager of that
 * channel's events. Events are kept per EPG id in the shared EpgEventsHelper singleton, and
 * mChannelPositions maps each EPG id to its row so that notifyItem can refresh the row when its
 * events arrive. Binding a row picks one of three states: loading, unavailable, or the pager
 * placed on the event at the helper's current time. When a drag on a row's pager comes to rest,
 * the adapter reports that event's start time to the Callback. The channel list's scroll state,
 * passed in through setScrollState, decides when pager changes may refresh rows and when each
 * holder's delayed update is posted.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.tv5.adapters.SimpleItemsRecyclerAdapter;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.view.ImageViewTv5;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the EventPagerAdapter callback for every row's pager, so detail clicks arrive here with
 * a row position.
 */
public class EpgAdapter extends SimpleItemsRecyclerAdapter<Channel> implements EventPagerAdapter.Callback {

    public static final String LOG_TAG = "EventLoadTest";

    public static final int ITEMS_FROM_START = 0;
    /**
     * Read from resources when the class loads, through the application singleton, so
     * TvApplication must already exist. The page listener treats this many pages before the last
     * one as the end of the loaded range.
     */
    public static final int ITEMS_FROM_END = TvApplication.getInstance().getApplicationContext().getResources().getInteger(R.integer.items_from_end);


    /**
     * Stays true only while bind pushes new data into an existing pager adapter. The page listener
     * and the data-set observer check it, so a change made by the code is not reported as a user
     * scroll and does not trigger a row refresh.
     */
    private boolean mDataModificationInProgress;
    private Callback mCallback;
    /**
     * Shared singleton, so event data outlives this adapter and is shared with every other caller
     * of getInstance.
     */
    EpgEventsHelper mEventsHelper = EpgEventsHelper.getInstance();
    FragmentManager mFragmentManager;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds each holder created in createHolder, so setScrollState can post or cancel that
     * holder's runnable.
     */
    private List<RecyclerView.ViewHolder> mViewHolders = new ArrayList<>();
    /**
     * Last channel-list scroll state passed to setScrollState. It starts idle.
     */
    private int mChannelsScrollState = RecyclerView.SCROLL_STATE_IDLE;
    /**
     * Row whose pager the user last dragged to rest. The next bind of that row jumps to the
     * current page without animation and then resets this to -1.
     */
    private int mLastScrolledPosition = -1;

    /**
     * EPG id to adapter position, filled by storeChannelPositions. A repeated id keeps the later
     * position.
     */
    HashMap<String, Integer> mChannelPositions = new HashMap<>();


    private EventPagerAdapter createPagerAdapter(Channel channel, ArrayList<Event> events, Context context) {
        EventPagerAdapter pageAdapter = new EventPagerAdapter(context, channel, events);
        LogTv.d(LOG_TAG, "EventPagerAdapter created, adapter = ", pageAdapter);
        pageAdapter.setCallback(this);
        return pageAdapter;
    }

    /**
     * Expects newItems to be the last newItems.size() items already in the adapter. Example:
     * getItemCount 10 with 4 new items records positions 6 to 9.
     */
    private void storeChannelPositions(List<Channel> newItems) {
        if (newItems == null || newItems.isEmpty()) {
            return;
        }

        int itemCount = getItemCount();
        for (int i = itemCount - newItems.size(); i < itemCount; i++) {
            Channel channel = getItem(i);
            mChannelPositions.put(channel.getEpgId(), i);
        }
    }

    /**
     * Stable ids come from getItemId, which uses the channel hash code.
     */
    public EpgAdapter(List<Channel> items, FragmentManager fragmentManager) {
        super(items, R.layout.item_channel_epg);
        if (items != null && !items.isEmpty()) {
            storeChannelPositions(items);
        }
        mFragmentManager = fragmentManager;
        setHasStableIds(true);
    }

    /**
     * Does nothing when no callback is set or the position is outside the current items.
     */
    public void onDetailsClick(Event event, int position) {
        if (null != mCallback && position < mItems.size() && position >= 0) {
            Channel channel = mItems.get(position);
            mCallback.onDetailsClick(event, channel);
        }
    }

    public interface Callback {
        void onUserScrolledToTime(long startTimestamp, boolean itIsFirstOrLastDate);
        void onDetailsClick(Event event, Channel channel);
    }

    /**
     * The id must have been stored by storeChannelPositions to map to a row.
     */
    public void notifyItem(String epgId) {
        notifyItemChanged(mChannelPositions.get(epgId));
    }

    public void notifyItemsByEventsList(Collection<String> eventsReceived) {
        for (String id : eventsReceived) {
            notifyItem(id);
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * requestStartTime becomes the channel's lastLoadTime, which hasEventsForChannel compares
     * against.
     */
    public void setEvents(String channelId, ArrayList<Event> events, long requestStartTime) {
        mEventsHelper.setEvents(channelId, events, requestStartTime);
    }

    public void resetCurrentTime(long currentTime) {
        mEventsHelper.setCurrentTime(currentTime);
    }

    /**
     * Channels with equal hash codes get the same id.
     */
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    @Override
    public void onItemsLoaded(List<Channel> newItems, Bundle extras) {
        // The super call runs first so that getItemCount already includes the new items when
        // storeChannelPositions counts back from the end.
        super.onItemsLoaded(newItems, extras);
        storeChannelPositions(newItems);
    }

    @Override
    protected RecyclerView.ViewHolder createHolder(View view, int position) {
        ImageViewTv5 logo = (ImageViewTv5) view.findViewById(R.id.logo);
        final ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        TextView scheduleUnavailable = (TextView) view.findViewById(R.id.schedule_unavailable);
        View loadingLayout = view.findViewById(R.id.loading_layout);

        scheduleUnavailable.setVisibility(View.GONE);
        // Each holder gets one pager adapter, created empty here with a null channel and null
        // events, so the listener and the observer are attached only once. bind fills the adapter
        // later through setData.
        PagerAdapter pagerAdapter = createPagerAdapter(null, null, pager.getContext());


        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Set when a drag starts. Settling that was not preceded by a drag, such as a call to
            // setCurrentItem, produces no report.
            private boolean mWasDragging = false;

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (!mDataModificationInProgress) {
                    if ((null != mCallback) ) {
                        LogTv.d(LOG_TAG, "onPageScrollStateChanged, pager = ", pager, " state = ", state);
                        if (state == ViewPager.SCROLL_STATE_IDLE) {
                            if (mWasDragging) {
                                EventPagerAdapter pagerAdapter = (EventPagerAdapter) pager.getAdapter();
                                if (pagerAdapter != null) {
                                    int currentItem = pager.getCurrentItem();
                                    final Event event = pagerAdapter.getItem(currentItem);
                                    if (event != null) {
                                        long startTime = event.getStartTimestamp();
                                        // Remembers the row so its next bind places the pager
                                        // without animation.
                                        mLastScrolledPosition = mChannelPositions.get(event.getChannelId());
                                        // Example: 20 pages and ITEMS_FROM_END 3 give 20 - 1 - 3 =
                                        // 16, so page 0 or any page from 16 on counts as first or
                                        // last.
                                        boolean itIsFirstOrLastDate = ((currentItem >= pager.getAdapter().getCount() - 1 - ITEMS_FROM_END) || (currentItem == ITEMS_FROM_START));
                                        mCallback.onUserScrolledToTime(startTime, itIsFirstOrLastDate);
                                    }
                                }
                                mWasDragging = false;
                            }
                        } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                            mWasDragging = true;
                        }
                    }
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });

        Holder holder = new Holder(view, logo, pager, scheduleUnavailable, loadingLayout);
        mViewHolders.add(holder);
        pagerAdapter.registerDataSetObserver(holder.observer);
        return holder;
    }

    public void clear() {
        mEventsHelper.clear();
    }

    /**
     * When the list becomes idle, each holder's runnable is posted with a delay of i * 50 ms (0,
     * 50, 100 and so on) and set to turn simplified mode off. When the list leaves idle, pending
     * runnables are removed. A change from dragging to settling only records the new state.
     */
    public void setScrollState(int state) {
        if (mChannelsScrollState != state) {
            if (state == RecyclerView.SCROLL_STATE_IDLE) {
                for (int i = 0; i < mViewHolders.size(); i++) {
                    EpgAdapter.Holder holder = (EpgAdapter.Holder) mViewHolders.get(i);
                    holder.mUpdateRunnable.setSimplified(false);
                    mHandler.postDelayed(holder.mUpdateRunnable, i * 50);
                }
            } else if (mChannelsScrollState == RecyclerView.SCROLL_STATE_IDLE) {
                for (int i = 0; i < mViewHolders.size(); i++) {
                    EpgAdapter.Holder holder = (EpgAdapter.Holder) mViewHolders.get(i);
                    mHandler.removeCallbacks(holder.mUpdateRunnable);
                }
            }
            mChannelsScrollState = state;
        }
    }

    public List<Channel> getChannels() {
        return mItems;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Holder ch = (Holder) holder;
        Channel channel = getItem(position);
        ch.bind(channel, position);
    }



    /**
     * Returns the first index whose start <= time < stop, and 0 when no event matches or the list
     * is empty. Example: 10:00 to 11:00 and 11:00 to 12:00 with time 11:00 give index 1.
     */
    public static int findCurrentItem(List<Event> events, long time) {
        for (int i = 0; i < events.size(); i++) {
            final Event event = events.get(i);
            if (event.getStartTimestamp() <= time && event.getStopTimestamp() > time) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Uses only the first event for which isCurrent(time) is true. Returns false when there is
     * none.
     */
    public static boolean isCurrentEventUnavailable(long time, Collection<Event> events) {
        for (Event event : events) {
            if (event.isCurrent(time)) {
                return event.isUnavailable();
            }
        }
        return false;
    }

    /**
     * Returns true for an empty list. bind calls it only on non-empty lists.
     */
    private boolean isAllUnavailable(ArrayList<Event> events) {
        for (Event event : events) {
            if (!event.isUnavailable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the pool, then adds the available event just before the current one, the current
     * event, and then the available events that follow. It stops once the pool holds
     * itemsFromEndCount + 1 events, and sets no limit when the count is 0. Example: a count of 3
     * keeps previous, current and two more. If no event is current, the pool stays empty. The
     * method returns true only if the current event is available and the pool holds fewer than
     * itemsFromEndCount events.
     */
    public static boolean setEventPool(long time, ArrayList<Event> eventPool, Collection<Event> loadedEvents, int itemsFromEndCount) {
        eventPool.clear();
        Iterator<Event> it = loadedEvents.iterator();

        boolean currentIsUnavailable = false;
        Event currentEvent = null;
        Event lastEvent = null;
        while (it.hasNext()) {
            Event next = it.next();
            if (next.isCurrent(time)) {
                if (lastEvent != null && !lastEvent.isUnavailable()) {
                    eventPool.add(lastEvent);
                }
                // An unavailable current event is still added, then the scan stops.
                eventPool.add(next);
                if (next.isUnavailable()) {
                    currentIsUnavailable = true;
                    break;
                }
                currentEvent = next;
            } else {
                if (currentEvent == null) {
                    lastEvent = next;
                }
                if (currentEvent != null) {
                    // after the current event, only available events are added until the pool is full
                    if (itemsFromEndCount == 0 || eventPool.size() < itemsFromEndCount + 1) {
                        if (next.isUnavailable()) {
                            continue;
                        }
                        eventPool.add(next);
                    } else {
                        break;
                    }
                }
            }
        }

        return !currentIsUnavailable && eventPool.size() < itemsFromEndCount;

    }

    /**
     * Builds a pool of the available previous event, the current event, and the available later
     * events that end before loadTo. Later events that start at or after loadTo are skipped, and
     * scanning continues. The method returns false if the current event is unavailable or ends
     * after loadTo, if an unavailable later event ends at or after loadTo, or if an available
     * later event spans loadTo. Example: with loadTo at 12:00, an event from 11:30 to 12:30
     * returns false. The method returns true when no current event is found.
     */
    public static boolean setEventPool(long time, long loadTo, ArrayList<Event> eventPool, Collection<Event> loadedEvents) {
        eventPool.clear();
        Iterator<Event> it = loadedEvents.iterator();

        boolean allEventsAdded = true;
        Event currentEvent = null;
        Event lastEvent = null;
        while (it.hasNext()) {
            Event next = it.next();
            if (next.isCurrent(time)) {
                if (lastEvent != null && !lastEvent.isUnavailable()) {
                    eventPool.add(lastEvent);
                }
                eventPool.add(next);
                if (next.isUnavailable() || next.getEndDate().getTime() > loadTo) {
                    allEventsAdded = false;
                    break;
                }
                currentEvent = next;
            } else {
                if (currentEvent == null) {
                    lastEvent = next;
                }
                if (currentEvent != null) {
                    // Unavailable events that end before loadTo are left out of the pool and do
                    // not stop the scan.
                    if (next.isUnavailable()) {
                        if (next.getEndDate().getTime() < loadTo) {
                            lastEvent = next;
                            continue;
                        } else {
                            allEventsAdded = false;
                            break;
                        }
                    } else {
                        if (next != null && (next.getStartDate().getTime() - next.getEndDate().getTime()) > 30000L) {
                            // event starts after it ends
                            break;
                        } else if (next.getEndDate().getTime() < loadTo) {
                            eventPool.add(next);
                            lastEvent = next;
                        } else if (next.getStartDate().getTime() >= loadTo) {
                            lastEvent = next;
                        } else {
                            allEventsAdded = false;
                            break;
                        }
                    }
                }
            }
        }

        return allEventsAdded;

    }


    /**
     * A channel's events are dropped when the event current at currentTime sits at a different
     * index from the one recorded when the events were stored. Channels with no stored data are
     * left alone.
     */
    public void clearEventsExceptForTime(long currentTime) {
        for (int i = 0; i < mItems.size(); i++) {
            String channelId = mItems.get(i).getEpgId();
            if (mEventsHelper.currentEventExpired(channelId, currentTime)) {
                mEventsHelper.clearEvents(channelId);
            }
        }
    }

    public Event getEventForTime(String channelId, long time) {
        return mEventsHelper.getCurrentEvent(channelId, time);
    }

    /**
     * Exact equality with the time last set through resetCurrentTime.
     */
    public boolean isCurrentTime(long time) {
        return mEventsHelper.isCurrentTime(time);
    }

    /**
     * Keeps the row views, the last bound channel and its position. The observer uses that
     * position to refresh this row.
     */
    private class Holder extends RecyclerView.ViewHolder {

        private ImageViewTv5 logo;
        private View loadingLayout;
        private ViewPager pager;

        private TextView unavailable;
        private Channel channel;

        /**
         * Posted by setScrollState and cancelled at the end of each bind.
         */
        private SetSimplifiedRunnable mUpdateRunnable = new SetSimplifiedRunnable();

        private int position;

        private class SetSimplifiedRunnable implements Runnable {
            boolean simplified;
            @Override
            public void run() {
                // Reads the pager's adapter when the runnable runs, so it acts on whatever adapter
                // the pager holds at that moment.
                EventPagerAdapter pagerAdapter = (EventPagerAdapter) pager.getAdapter();
                if (pagerAdapter != null) {
                    pagerAdapter.setSimplified(simplified);
                }
            }

            public void setSimplified(boolean simplified) {
                this.simplified = simplified;
            }
        }

        /**
         * Registered on this row's pager adapter in createHolder. A change in pager data refreshes
         * the row only while the channel list is idle and bind is not inside setData, so a change
         * raised during bind does not request another rebind of the same row.
         */
        private DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (mChannelsScrollState == RecyclerView.SCROLL_STATE_IDLE && !mDataModificationInProgress) {
                    getOuterAdapter().notifyItemChanged(position);
                    LogTv.d(LOG_TAG, "onChanged(), position = ", position);
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                if (mChannelsScrollState == RecyclerView.SCROLL_STATE_IDLE && !mDataModificationInProgress) {
                    getOuterAdapter().notifyItemChanged(position);
                    LogTv.d(LOG_TAG, "onInvalidated(), position = ", position);
                }
            }
        };

        private EpgAdapter getOuterAdapter() {
            return EpgAdapter.this;
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a local broadcast that carries the most recently bound channel under the
                // "item" extra.
                Intent loadIntent = new Intent("fr_tag_player_with_details");
                loadIntent.putExtra("item", channel);
                TvLocalBroadcastManager.getInstance().sendBroadcast(loadIntent);
            }
        };


        Holder(View itemView, ImageViewTv5 logo, ViewPager pager, TextView unavailable, View loadingLayout) {
            super(itemView);
            itemView.setOnClickListener(clickListener);
            this.logo = logo;
            this.pager = pager;
            this.unavailable = unavailable;
            this.loadingLayout = loadingLayout;
        }



        /**
         * Non-empty events that are all unavailable, or whose current event is unavailable, show
         * the unavailable text. Other non-empty events show the pager at the current event. Null
         * or empty events show the loading layout. A pending simplified-mode runnable for this
         * holder is cancelled at the end.
         */
        public void bind(final Channel channel, final int channelPosition) {
            if (channel != null) {
                this.channel = channel;
                final IImage channelImage = channel.getImage("logo");
                if (logo != null) {
                    logo.setImageEntity(channelImage);
                }
            }
            position = channelPosition;

            ArrayList<Event> events = mEventsHelper.getEvents(channel.getEpgId());
            if (events != null) {
                LogTv.d(LOG_TAG, "EpgAdapter bind(), channel name = ", channel.getName(), " channel id = ", channel.getEpgId(), " events count = ", events.size(), " first event = ", events.size()>0 ? events.get(0) : "no event");
            } else {
                LogTv.d(LOG_TAG, "EpgAdapter bind(), channel name = ", channel.getName(), " channel id = ", channel.getEpgId(), " events = null");
            }
            if (events != null && !events.isEmpty()) {
                if (isAllUnavailable(events) || isCurrentEventUnavailable(mEventsHelper.getCurrentTime(), events)) {
                    LogTv.d(LOG_TAG, "EpgAdapter bind() unavailable, epg id = ", channel.getEpgId());
                    pager.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    unavailable.setVisibility(View.VISIBLE);
                } else {
                    pager.setVisibility(View.VISIBLE);
                    // The index is computed over the full stored list using the helper's current
                    // time.
                    int itemPosition = findCurrentItem(events, mEventsHelper.getCurrentTime());
                    EventPagerAdapter adapter = (EventPagerAdapter) pager.getAdapter();
                    if (adapter == null) {
                        adapter = createPagerAdapter(channel, events, pager.getContext());
                        pager.setAdapter(adapter);
                    } else {
                        LogTv.d(LOG_TAG, "set data to EventPagerAdapter, adapter = ", adapter);
                        mDataModificationInProgress = true;
                        // The last argument tells the pager adapter whether the channel list is
                        // currently scrolling.
                        adapter.setData(channel, events, channelPosition, mChannelsScrollState != RecyclerView.SCROLL_STATE_IDLE);
                        mDataModificationInProgress = false;
                    }
                    // Only the row the user just dragged jumps without animation. The other rows
                    // animate to the current event.
                    if (mLastScrolledPosition == channelPosition) {
                        pager.setCurrentItem(itemPosition, false);
                        mLastScrolledPosition = -1;
                    } else {
                        pager.setCurrentItem(itemPosition);
                    }

                    loadingLayout.setVisibility(View.GONE);
                    unavailable.setVisibility(View.GONE);
                }
            } else {
                LogTv.d(LOG_TAG, "EpgAdapter bind() events = null, epg id = ", channel.getEpgId());
                pager.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                unavailable.setVisibility(View.GONE);
            }
            mHandler.removeCallbacks(mUpdateRunnable);

        }
    }

    /**
     * Returns true only when the stored load time equals timeNeeded exactly and events are
     * present. An unknown channel reports load time 0 and has no events, so it returns false even
     * for timeNeeded 0.
     */
    public boolean hasEventsForChannel(String epgId, long timeNeeded) {
        long lastLoadTime = mEventsHelper.getLastLoadTime(epgId);
        if (lastLoadTime != timeNeeded) {
            return false;
        } else {
            ArrayList<Event> events = mEventsHelper.getEvents(epgId);
            return (events != null) && !events.isEmpty();
        }
    }
}
