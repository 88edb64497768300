/*
 * Shows a program guide: a vertical list of channels whose rows show events around one schedule
 * time, above a horizontal timeline of days that the user scrolls to pick that time. Collections
 * load first and feed a spinner; picking one sends a local broadcast, which the fragment receives
 * and answers by restarting the channels loader. When channels arrive, a new EpgAdapter is built,
 * and each time change or idle scroll runs loadEventsForVisibleChannels, which fills rows from the
 * CastsProvider cache and requests the rest over the network. All work is posted on mHandler, and
 * the scroll listeners, loaders and an auto-update runnable share mScheduleTime and the
 * visible-row fields.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.parcelables.ParcelableCollection;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.libcommonutils.time.DateFormatHelper;
import com.talnemex.tv5.adapters.IncrementalLoadingRecyclerAdapterWrapper;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.app.recievers.BaseReceiverTv5;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.cattani.data.VideoCollection;
import com.talnemex.tv5.cattani.mvp.interactors.GetEventsInteractor;
import com.talnemex.tv5.cattani.utils.CastsProvider;
import com.talnemex.tv5.cattani.utils.CollectionsNavigationAdapter;
import com.talnemex.tv5.cattani.utils.DatesAdapter;
import com.talnemex.tv5.cattani.utils.EpgAdapter;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;

public class FragmentEpg extends BasePageFragment implements EpgAdapter.Callback {
    public static final String LOG_TAG = "EventLoadTest";
    private static final String KEY_COLLECTIONS = "key_collections";
    private static final String KEY_SELECTED_COLLECTION = "key_selected_collection";
    /**
     * Minus four hours in milliseconds. In calculateOptimalPagerLoadingTimeBorders,
     * getPagerEpgCount() times this value, halved, moves the window start back; with a count of 7
     * that is 7 * -14,400,000 / 2 = -14 hours.
     */
    private static final long PAGER_START_OFFSET = -1000L * 60L * 60L * 4L;
    private static final long PAGER_END_OFFSET = 1000L * 60L * 60L * 4L;

    private static final String ACTION_COLLECTION_SELECTED = "FragmentEpg.ACTION_COLLECTION_SELECTED";

    /**
     * With DAYS_FORWARD, getDates returns 5 + 5 + 1 = 11 local midnights, so the timeline spans 11
     * days centred on today.
     */
    public static final int DAYS_BACK = 5;
    public static final int DAYS_FORWARD = 5;

    /**
     * Sent as the "limit" argument of every channels request, including the pages fetched by the
     * incremental adapter wrapper.
     */
    public static final int CHANNELS_LIMIT = 50;

    /**
     * Spacing between staggered per-row notifications, and also the retry interval while the
     * channel list is scrolling or computing layout.
     */
    private static final int ITEM_NOTIFICATION_DELAY_MS = 50;


    /**
     * Delay before loading events once the channels list becomes idle
     */
    private static final int LOAD_EVENTS_AFTER_IDLE_DELAY = 200;

    /**
     * Used three ways: the auto-update period, the "close to now" threshold in isCloseToCurrent,
     * and the minimum time jump that lets calculateOptimalPagerLoadingTimeBorders trim one side of
     * the window.
     */
    public static final int AUTO_UPDATE_INTERVAL_MS = 60 * 1000;
    /**
     * Adapter position of the first channel row, saved by the scroll listener and across
     * recreation. Together with mVisibleItemCount it defines the window read by
     * getVisibleChannelIds.
     */
    private int mFirstVisibleItem;
    private int mVisibleItemCount;
    private EpgAdapter mEpgAdapter;
    private RecyclerView mChannelsList;
    private RecyclerView mScheduleTimeline;

    private LayoutInflater mInflater;

    /**
     * Bounds of the timeline: the first midnight and the last midnight plus one day, set in
     * onViewCreated. They map timeline pixels to times and back.
     */
    private long mStartTime, mEndTime;
    /**
     * The time the guide is positioned at. It starts at now and changes only through
     * updateScheduleTime, or through restore in onCreate.
     */
    private long mScheduleTime = System.currentTimeMillis();

    /**
     * Sum of horizontal dx seen by the timeline listener, restored from state. While it is zero,
     * the timeline callbacks skip time updates.
     */
    private int mScrollX = 0;
    /**
     * New time minus previous time, taken in updateScheduleTime before mScheduleTime is
     * overwritten. Its sign tells which way the user moved.
     */
    private long mLastTimeChangeDelta;
    private TextView mCurrentTime;
    private TextView mOnAir;
    private boolean mIsCloseToCurrent = true;
    /**
     * Keeps the guide at "now" while it stays close to it. updateScheduleTime cancels this
     * runnable and posts it again after AUTO_UPDATE_INTERVAL_MS, so it repeats each minute until
     * the time is moved away or onPause removes it.
     */
    private Runnable mUpdateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsCloseToCurrent && mEpgAdapter != null) {
                mScheduleTime = System.currentTimeMillis();
                LogTv.d(LOG_TAG, "mUpdateTimeRunnable run(), updating and posting");
                updateScheduleTime(mScheduleTime, false);
            } else {
                LogTv.d(LOG_TAG, "mUpdateTimeRunnable run(), no update,", "mCloseToCurrent", mIsCloseToCurrent,
                        "mEpgAdapter", mEpgAdapter);
            }
        }
    };
    private ArrayList<VideoCollection> mCollections;
    private VideoCollection mSelectedCollection;
    /**
     * Last window passed to requestCasts, before hour alignment.
     */
    private long mRequestedStartTime;
    private long mRequestedEndTime;
    private final ChannelsListScrollListener mViewScrollListener = new ChannelsListScrollListener();
    /**
     * While the user drags, only the time label and the on-air color follow the timeline centre. A
     * forced reload happens only when scrolling goes idle. mScrollX is increased after the check,
     * so the very first scroll event from zero only accumulates.
     */
    public final RecyclerView.OnScrollListener mTimelineScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            LogTv.d(this, "onScrollStateChanged mScrollX = " + mScrollX);
            if (newState == RecyclerView.SCROLL_STATE_IDLE && mScrollX != 0) {
                updateScheduleTimeFromTimeline();

            }

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LogTv.d(this, "onScrolled mScrollX = " + mScrollX, " dx = ", dx);
            if (dx != 0 && mScrollX != 0) {
                long time = getScheduleTimeByTimeline();
                updateCurrentTimeView(time);
                setOnAirColor(time);
            }
            mScrollX += dx;
        }
    };

    /**
     * Scrolls a horizontal list so that the point at `percent` of the total content width sits in
     * the middle of the view. This assumes every item is as wide as child 0. Example: items 300 px
     * wide, 11 items, percent 0.5 and a view 600 px wide give scrollX = 1650 - 300 = 1350. Then
     * indexFirst = 4 + 1 = 5 and the offset is 300 - 150 = 150, so item 5, which starts at content
     * x 1500, is placed 150 px from the left edge.
     */
    public static void scrollToPercent(final RecyclerView recyclerView, final float percent) {
        final Runnable scrollTask = new Runnable() {
            @Override
            public void run() {
                final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager == null || !(layoutManager instanceof LinearLayoutManager)
                        || !layoutManager.canScrollHorizontally()
                        || recyclerView.getChildCount() == 0
                        || recyclerView.isComputingLayout()) {
                    return;
                }

                final LinearLayoutManager lm = (LinearLayoutManager) layoutManager;
                final int itemWidth = layoutManager.getDecoratedMeasuredWidth(recyclerView.getChildAt(0));

                int scrollX = (int) (layoutManager.getItemCount() * itemWidth * percent) - recyclerView.getWidth() / 2;
                final int indexFirst = scrollX / itemWidth + 1;
                lm.scrollToPositionWithOffset(indexFirst, itemWidth - scrollX % itemWidth);
            }
        };

        // Runs at once if rows exist; otherwise it runs after the next layout pass. If there are
        // still no children then, the task returns without retrying.
        if (recyclerView.getLayoutManager() != null && recyclerView.getChildCount() > 0) {
            scrollTask.run();
        } else {
            recyclerView.post(scrollTask);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUseActionbarOverlay = false;

        // Restores time, closeness, first row and collections. With restored collections,
        // loadCollections is not called below.
        if (savedInstanceState != null) {
            mScrollX = savedInstanceState.getInt("offset", 0);
            mScheduleTime = savedInstanceState.getLong("timestamp", System.currentTimeMillis());
            mIsCloseToCurrent = savedInstanceState.getBoolean("current", true);
            mFirstVisibleItem = savedInstanceState.getInt("index", 0);
            mCollections = ParcelableCollection.getParcelableArrayList(savedInstanceState, KEY_COLLECTIONS);
            mSelectedCollection = savedInstanceState.getParcelable(KEY_SELECTED_COLLECTION);
            LogTv.d(this, "onCreate(), time = ", SimpleDateFormat.getTimeInstance(SimpleDateFormat.LONG).format(new Date(mScheduleTime)),
                    "mIsCloseToCurrent =", mIsCloseToCurrent, "mFirstVisibleItem =", mFirstVisibleItem);
        } else {
            Bundle args = getArguments();
            // A collection built only from an argument id has an empty name, so sendCurrentView
            // sends nothing until a named collection is selected.
            if (args != null && mSelectedCollection == null) {
                final String id = args.getString("collection_id");
                if (!TextUtils.isEmpty(id)) {
                    mSelectedCollection = VideoCollection.createCollection(id, "");
                }
            }
        }
        if (getActivity() != null)
            mTitle = getString(R.string.epg);

        if (mCollections == null) {
            loadCollections();
        }
        registerLocal(new BaseReceiverTv5() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final VideoCollection collection = intent.getParcelableExtra("item");
                final String idOld = mSelectedCollection == null ? null : mSelectedCollection.getId();
                final String idNew = collection != null ? collection.getId() : null;
                mSelectedCollection = collection;
                if (!TextUtils.equals(idOld, idNew)) {
                    sendCurrentView();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            requestChannels();
                        }
                    });

                }
            }
        }, new IntentFilter(ACTION_COLLECTION_SELECTED));
    }

    /**
     * Requests the collections that target channels. On success it stores the list and posts
     * tryShowSpinnerNavigation. If the bundle has no "items", mCollections stays null, and
     * onResume calls this again.
     */
    private void loadCollections() {
        final Bundle args = new Bundle();
        args.putString("target", "channels");
        subscribeTo(TvApplication.getInstance().getBundleFromLoader(Loaders.COLLECTIONS, args)
                .subscribe(new LogErrorSubscriber<Bundle>() {
                    @Override
                    public void onNext(Bundle bundle) {
                        mCollections = bundle.getParcelableArrayList("items");
                        if (mCollections != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    tryShowSpinnerNavigation();
                                }
                            });
                        }
                    }
                }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        return inflater.inflate(R.layout.fragment_epg, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the pending event load, the first-row saving loop and the auto-update. No posted
        // work from these runs while paused.
        mViewScrollListener.removeCallbacks();
        LogTv.d(LOG_TAG, "onPause(), removing callbacks to mUpdateTimeRunnable");
        mHandler.removeCallbacks(mUpdateTimeRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        sendCurrentView();
        // Restarts the minute loop only if the guide was near now and channels are already shown;
        // otherwise createEpgAdapter and updateScheduleTime start it later.
        if (mIsCloseToCurrent && mEpgAdapter != null) {
            LogTv.d(LOG_TAG, " onResume(), close to current and has adapter, post mUpdateTimeRunnable");
            mHandler.post(mUpdateTimeRunnable);
        }
        if (mCollections == null)
            loadCollections();
    }

    private void sendCurrentView() {
        if (mSelectedCollection != null && !TextUtils.isEmpty(mSelectedCollection.getName())) {
            Analytics.sendView(String.format("epg/%s", mSelectedCollection.getName()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("offset", mScrollX);
        outState.putLong("timestamp", mScheduleTime);
        // Closeness is recomputed at save time, so a guide left near now but saved more than a
        // minute later comes back without auto-update.
        mIsCloseToCurrent = isCloseToCurrent(mScheduleTime);
        outState.putBoolean("current", mIsCloseToCurrent);
        outState.putInt("index", mFirstVisibleItem);
        outState.putParcelable(KEY_COLLECTIONS, mCollections != null ? new ParcelableCollection(mCollections) : null);
        outState.putParcelable(KEY_SELECTED_COLLECTION, mSelectedCollection);
        LogTv.d(LOG_TAG, "onSaveInstanceState(), time =", SimpleDateFormat.getTimeInstance(SimpleDateFormat.LONG).format(new Date(mScheduleTime)),
                "mIsCloseToCurrent =", mIsCloseToCurrent, "mFirstVisibleItem =", mFirstVisibleItem);
    }

    @Override
    public void onUserScrolledToTime(final long timeInMillis, final boolean needReload) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogTv.d(LOG_TAG, " onUserScrolledToTime(), time = ", SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(timeInMillis)));
                updateScheduleTime(timeInMillis, needReload);
                scrollToPercent(mScheduleTimeline, getScrollOffsetInPercents());
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentActivity activity = getActivity();

        mOnAir = (TextView) view.findViewById(R.id.on_air);
        // Jumps to the current time without forcing a reload, so the adapter may only reset its
        // time if it already shows that moment.
        mOnAir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateScheduleTime(System.currentTimeMillis(), false);
                scrollToPercent(mScheduleTimeline, getScrollOffsetInPercents());
                setOnAirColor(mScheduleTime);
            }
        });

        setOnAirColor(mScheduleTime);

        mCurrentTime = (TextView) view.findViewById(R.id.current_time);

        // for epg timeline
        mScheduleTimeline = (RecyclerView) view.findViewById(R.id.schedule_timeline);
        LinearLayoutManager timelineLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        mScheduleTimeline.setLayoutManager(timelineLayoutManager);
        ArrayList<Date> datesFromPeriod = getDates(DAYS_BACK, DAYS_FORWARD);
        mStartTime = datesFromPeriod.get(0).getTime();
        // Adding one day makes the last date's whole day part of the range. With 11 dates, the
        // span is the 11 days from the first midnight.
        mEndTime = datesFromPeriod.get(datesFromPeriod.size() - 1).getTime() + 1000L * 60L * 60L * 24L;
        DatesAdapter adapter = new DatesAdapter(datesFromPeriod);
        mScheduleTimeline.setAdapter(adapter);
        mScheduleTimeline.addOnScrollListener(mTimelineScrollListener);

        mChannelsList = (RecyclerView) view.findViewById(R.id.online_channels);
        mChannelsList.setLayoutManager(new LinearLayoutManager(activity));
        mViewScrollListener.setRecyclerView(mChannelsList);
        mChannelsList.addOnScrollListener(mViewScrollListener);
        mChannelsList.setHasFixedSize(true);
        // With no item animator, row notifications from event loading redraw in place without
        // change animations.
        mChannelsList.setItemAnimator(null);

        // The timeline can be positioned only after it has a width and children. The listener
        // removes itself so later layouts don't scroll it back.
        mCurrentTime.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mCurrentTime.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                scrollToPercent(mScheduleTimeline, getScrollOffsetInPercents());
            }
        });

        // Without a selected collection, channels are loaded only after the spinner broadcast.
        if (mSelectedCollection != null) {
            requestChannels();
        }

        tryShowSpinnerNavigation();
    }

    private void setOnAirColor(long currentTime) {
        int colorRes = isCloseToCurrent(currentTime) ? R.color.live_button_color : R.color.default_accent_color;
        mOnAir.setBackgroundColor(getResources().getColor(colorRes));
    }


    /**
     * Each entry is the local midnight of the day that lies (i - minus) days from now, found by
     * adding whole days to the current time and zeroing the clock fields. For minus = plus = 5
     * there are 11 entries, and index 5 is today.
     */
    private static ArrayList<Date> getDates(int minus, int plus) {
        int count = plus + minus + 1;
        ArrayList<Date> dates = new ArrayList<>(count);
        final Calendar c = Calendar.getInstance();

        for (int i = 0; i < count; ++i) {
            c.setTimeInMillis(System.currentTimeMillis() + (i - minus) * 24L * 60L * 60L * 1000L);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            dates.add(new Date(c.getTimeInMillis()));
        }
        return dates;
    }

    /**
     * Fraction of the timeline span before the schedule time. It lies between 0 and 1 while the
     * time is inside the range; for example, noon of the sixth of eleven days gives 5.5 / 11 =
     * 0.5.
     */
    private float getScrollOffsetInPercents() {
        return (mScheduleTime - mStartTime) * 1.f / (mEndTime - mStartTime);
    }

    private void updateScheduleTimeFromTimeline() {
        final long time = getScheduleTimeByTimeline();
        updateScheduleTime(time, true);
    }

    /**
     * Inverse of scrollToPercent: it finds the content x of the view's centre and scales it to a
     * time. (first + 1) * itemWidth is the content x of the first visible item's right edge;
     * subtracting that edge's on-screen position gives the view's left edge. Example: item 4 of
     * 300 px with its right edge at 150 px in a 600 px view gives 1500 - 150 + 300 = 1650, half of
     * 3300, so start plus half the span. It expects the timeline to have laid-out children.
     */
    private long getScheduleTimeByTimeline() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mScheduleTimeline.getLayoutManager();
        final int finalItemWidth = mScheduleTimeline.getLayoutManager().getDecoratedMeasuredWidth(mScheduleTimeline.getChildAt(0));
        final int finalResWidth = finalItemWidth * mScheduleTimeline.getLayoutManager().getItemCount();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        final View firstVisibleItemView = layoutManager.findViewByPosition(firstVisibleItem);
        float currentCenter = (firstVisibleItem + 1) * finalItemWidth - firstVisibleItemView.getRight() + mScheduleTimeline.getWidth() / 2;
        return (long) (currentCenter * (mEndTime - mStartTime)) / finalResWidth + mStartTime;
    }

    private void updateCurrentTimeView(long time) {
        final String dateTimeString = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(time));
        mCurrentTime.setText(dateTimeString);
    }

    /**
     * Without forceReload, if the adapter says it is already at this time, only its current time
     * is reset. Otherwise, visible rows are cleared and reloaded. The auto-update is always
     * cancelled before it may be posted again, so at most one is pending.
     */
    private void updateScheduleTime(long time, boolean forceReload) {
        mLastTimeChangeDelta = time - mScheduleTime;
        LogTv.d(LOG_TAG, "updateScheduleTime(), scheduleTime =  ", SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(time)), "forceReload = ", forceReload);
        mScheduleTime = time;
        if (mEpgAdapter != null) {
            if (!forceReload && mEpgAdapter.isCurrentTime(mScheduleTime)) {
                LogTv.d(LOG_TAG, "updateScheduleTime(), only reset adapter time");
                mEpgAdapter.resetCurrentTime(mScheduleTime);
            } else {
                LogTv.d(LOG_TAG, "updateScheduleTime(), cleared adapter, loading events");
                loadEventsForVisibleChannels(true, false);
            }
        }
        updateCurrentTimeView(mScheduleTime);
        setOnAirColor(mScheduleTime);
        mIsCloseToCurrent = isCloseToCurrent(mScheduleTime);
        mHandler.removeCallbacks(mUpdateTimeRunnable);
        if (mIsCloseToCurrent) {
            LogTv.d(LOG_TAG, "updateScheduleTime(), mIsCloseToCurrent ", mIsCloseToCurrent, " posting mUpdateTimeRunnable ");
            mHandler.postDelayed(mUpdateTimeRunnable, AUTO_UPDATE_INTERVAL_MS);
        }
    }

    /**
     * The window starts as just `time` and grows to cover the event each channel already has at
     * `time`. It then widens by half the pager count times four hours on each side; with a count
     * of 7 and time 12:00 and no events, that gives 22:00 the day before to 02:00 the next day. If
     * every channel had an event and the time jumped by more than a minute, the side behind the
     * move is cut to `time`.
     */
    private static long[] calculateOptimalPagerLoadingTimeBorders(List<String> mChannels, long time, long timeChangeDelta, EpgAdapter adapter) {
        long start, end;
        start = end = time;
        boolean enoughEventsLoaded = true;

        for (String channel : mChannels) {
            final Event event = adapter.getEventForTime(channel, time);
            if (event != null) {
                start = Math.min(start, event.getStartTimestamp());
                end = Math.max(end, event.getStopTimestamp());
            } else {
                enoughEventsLoaded = false;
            }
        }
        start += getPagerEpgCount() * PAGER_START_OFFSET / 2;
        end += getPagerEpgCount() * PAGER_END_OFFSET / 2;
        LogTv.d("FragmentEpg", "Set start time =", SimpleDateFormat.getTimeInstance().format(new Date(start)), "and end time =", SimpleDateFormat.getTimeInstance().format(new Date(end)));

        if (enoughEventsLoaded && Math.abs(timeChangeDelta) > AUTO_UPDATE_INTERVAL_MS) {
            if (timeChangeDelta < 0) {
                end = time;
                LogTv.d("FragmentEpg", "Changed end time to ", SimpleDateFormat.getTimeInstance().format(new Date(time)));
            } else {
                start = time;
                LogTv.d("FragmentEpg", "Changed start time to ", SimpleDateFormat.getTimeInstance().format(new Date(time)));
            }
        }

        SimpleDateFormat f = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
        LogTv.d("FragmentEpg", " calculateOptimalPagerLoadingTimeBorders(), result:", "start = ", f.format(new Date(start)), "end = ", f.format(new Date(end)));
        return new long[]{start, end};
    }

    @Override
    public void onDetailsClick(Event event, Channel channel) {
        showProgram(channel, event);
    }

    /**
     * Tracks the channel list's scroll state and its first visible row. It starts loading events
     * only after scrolling settles.
     */
    private class ChannelsListScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Starts at 0, which is RecyclerView.SCROLL_STATE_IDLE, so loads are allowed before any
         * scroll happens.
         */
        private int mScrollState = 0;

        /**
         * Loads without clearing and with staggered notifications. While the list is computing
         * layout, it retries every ITEM_NOTIFICATION_DELAY_MS instead.
         */
        Runnable mLoadEventsRunnable = new Runnable() {
            @Override
            public void run() {
                if (mChannelsList.isComputingLayout()) {
                    mHandler.postDelayed(this, ITEM_NOTIFICATION_DELAY_MS);
                } else {
                    loadEventsForVisibleChannels(false, true);
                }
            }
        };
        /**
         * Repeats every 300 ms while the list scrolls, so mFirstVisibleItem follows the scroll. It
         * stops when the list goes idle or in onPause.
         */
        Runnable mSaveFirstVisibleItemRunnable = new Runnable() {
            @Override
            public void run() {
                if (mRecyclerView != null) {
                    saveFirstVisibleItem(mRecyclerView);
                    mHandler.postDelayed(this, 300);
                }
            }
        };

        private RecyclerView mRecyclerView;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // When idle, the row count is taken from the attached children and the load is delayed
            // by LOAD_EVENTS_AFTER_IDLE_DELAY. Any other state cancels that load and restarts the
            // saving loop. With no adapter set, the method returns before it records the new
            // state.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (mChannelsList.getAdapter() == null) {
                    return;
                }
                LogTv.d(LOG_TAG, " onScrollStateChanged, mFirstVisibleItem = ", mFirstVisibleItem);
                mVisibleItemCount = recyclerView.getChildCount();
                mHandler.postDelayed(mLoadEventsRunnable, LOAD_EVENTS_AFTER_IDLE_DELAY);
                if (mSaveFirstVisibleItemRunnable != null) {
                    mHandler.removeCallbacks(mSaveFirstVisibleItemRunnable);
                }
                saveFirstVisibleItem(recyclerView);

            } else {
                mHandler.removeCallbacks(mLoadEventsRunnable);
                mHandler.removeCallbacks(mSaveFirstVisibleItemRunnable);
                mHandler.post(mSaveFirstVisibleItemRunnable);
            }

            this.mScrollState = newState;
            if (mEpgAdapter != null) {
                mEpgAdapter.setScrollState(mScrollState);
            }
        }

        /**
         * Uses the adapter position of the first attached child. With no children, the previous
         * value is kept.
         */
        private void saveFirstVisibleItem(RecyclerView recyclerView) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            View firstVisibleView = recyclerView.getChildAt(0);
            if (firstVisibleView != null) {
                mFirstVisibleItem = layoutManager.getPosition(firstVisibleView);
            }
            LogTv.d(LOG_TAG, "saveFirstVisibleItem(): item = ", mFirstVisibleItem);
        }

        public int getScrollState() {
            return mScrollState;
        }

        public void removeCallbacks() {
            mHandler.removeCallbacks(mLoadEventsRunnable);
            mHandler.removeCallbacks(mSaveFirstVisibleItemRunnable);
        }

        public void setRecyclerView(RecyclerView recyclerView) {
            this.mRecyclerView = recyclerView;
        }
    }

    /**
     * Returns the EPG ids of rows from mFirstVisibleItem for mVisibleItemCount rows, capped at the
     * channel count. For example, first 10, count 8 and 15 channels give rows 10 to 14. A count of
     * zero or less gives an empty list.
     */
    private ArrayList<String> getVisibleChannelIds() {
        List<Channel> channels = mEpgAdapter.getChannels();
        final ArrayList<String> result = new ArrayList<>();
        if (mVisibleItemCount <= 0) {
            return result;
        }
        int lastVisibleItem = Math.min(mFirstVisibleItem + mVisibleItemCount, channels.size());
        for (int i = mFirstVisibleItem; i < lastVisibleItem; i++) {
            result.add(channels.get(i).getEpgId());
        }
        return result;
    }

    /**
     * Loads channels of the selected collection
     */
    private void requestChannels() {
        // restartLoader replaces any running channels request for the new arguments. The result
        // comes back in onLoadFinished.
        onStartLoading();
        getLoaderManager().restartLoader(Loaders.CHANNELS, getChannelsRequestArgs(), this).forceLoad();
    }

    /**
     * The same arguments go to the incremental wrapper for later pages. Without a selected
     * collection, no "id" is sent.
     */
    private Bundle getChannelsRequestArgs() {
        final Bundle args = new Bundle();
        args.putInt("limit", CHANNELS_LIMIT);
        if (mSelectedCollection != null) {
            args.putString("id", mSelectedCollection.getId());
        }
        return args;
    }

    private void firstLoadEvents(int visibleItemCount) {
        // If no rows are laid out yet, nothing loads here, and events wait for the first idle
        // scroll.
        if (visibleItemCount == 0) return;
        mVisibleItemCount = visibleItemCount;
        updateScheduleTime(mScheduleTime, true);
    }

    /**
     * Remove channels which already have events for time = mScheduleTime loaded
     */
    private void removeChannelsWithEventsLoaded(ArrayList<String> channels) {
        // Channels are dropped only while the adapter reports it is at mScheduleTime; otherwise
        // the list is left as given.
        if (mEpgAdapter.isCurrentTime(mScheduleTime)) {
            for (Iterator<String> it = channels.iterator(); it.hasNext(); ) {
                final String channel = it.next();
                if (mEpgAdapter.hasEventsForChannel(channel, mScheduleTime)) {
                    LogTv.d(LOG_TAG, "Channel ", channel, " removeChannelsWithEventsLoaded: events already loaded, returning");
                    it.remove();
                }
            }
        }
    }

    /**
     * Order of work: while scrolling, return at once; otherwise either clear the adapter down to
     * the current time or drop rows that already have events. Then rows are filled from the cache,
     * and only the channels still missing are requested. Each step can end the method early when
     * no channels are left.
     */
    private void loadEventsForVisibleChannels(boolean clearPrevious, boolean deferredNotify) {
        if (mViewScrollListener.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            LogTv.d(LOG_TAG, "loadEventsForVisibleChannels(): was trying to load events for channels,", "but state is not idle - returning");
            return;
        }
        ArrayList<String> mChannels = getVisibleChannelIds();
        LogTv.d(LOG_TAG, "loadEventsForVisibleChannels(): Checking if loaded for ", mChannels);

        if (!clearPrevious) {
            removeChannelsWithEventsLoaded(mChannels);
        } else {
            mEpgAdapter.clearEventsExceptForTime(mScheduleTime);
            mEpgAdapter.resetCurrentTime(mScheduleTime);
        }
        if (mChannels.isEmpty()) {
            LogTv.d(LOG_TAG, "loadEventsForVisibleChannels(): ", "All requested channels already loaded, returning");
            return;
        }

        LogTv.d(LOG_TAG, "loadEventsForVisibleChannels():", "Still have to load channels", mChannels);
        ArrayList<String> loadedChannels = setEventsToAdapterFromCache(mChannels, deferredNotify);
        mChannels.removeAll(loadedChannels);
        if (mChannels.isEmpty()) {
            return;
        }

        LogTv.d(LOG_TAG, "loadEventsForVisibleChannels: requesting events for channels", mChannels);
        long[] pairDates = calculateOptimalPagerLoadingTimeBorders(mChannels, mScheduleTime, mLastTimeChangeDelta, mEpgAdapter);
        mRequestedStartTime = pairDates[0];
        mRequestedEndTime = pairDates[1];
        requestCasts(mChannels, mRequestedStartTime, mRequestedEndTime, deferredNotify);
    }

    /**
     * Deferred mode posts one notification per channel at 0, 50, 100 ms and so on. Each waits for
     * the list to be idle, checking again every 50 ms. Otherwise, all rows are notified in one
     * call.
     */
    private void notifyItems(ArrayList<String> loadedChannels, boolean deferredNotify) {
        int delay = 0;
        if (deferredNotify) {
            for (final String loadedChannel : loadedChannels) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mViewScrollListener.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                            mEpgAdapter.notifyItem(loadedChannel);
                        } else {
                            mHandler.postDelayed(this, ITEM_NOTIFICATION_DELAY_MS);
                        }
                    }
                }, delay);
                delay += ITEM_NOTIFICATION_DELAY_MS;
            }
        } else {
            mEpgAdapter.notifyItemsByEventsList(loadedChannels);
        }
    }

    private static boolean isCloseToCurrent(final long time) {
        // True only when the time is less than one minute away from now, in either direction.
        return Math.abs(System.currentTimeMillis() - time) < AUTO_UPDATE_INTERVAL_MS;
    }

    private void showProgram(Channel channel, Event video) {
        // The fragment only sends the channel and the event in a local broadcast under this
        // action; the receiver opens the player.
        final Intent intent = new Intent("fr_tag_player_with_details");
        intent.putExtra("item", channel);
        intent.putExtra("event", video);
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }


    /**
     * Sets cached events to the adapter and returns the channels that were found in the cache.
     */
    private ArrayList<String> setEventsToAdapterFromCache(ArrayList<String> mChannels, boolean deferredNotify) {
        final CastsProvider provider = CastsProvider.getInstance();
        ArrayList<String> loadedChannels = new ArrayList<>();
        final ArrayList<Event> castList = new ArrayList<>();
        // A channel counts as cached when the provider returns a non-null list. Its events are set
        // in the adapter, and its row is notified before the list is returned so the caller can
        // drop it from the request.
        for (String channelId : mChannels) {
            ArrayList<Event> events = provider.getEventsForTime(castList, channelId, mScheduleTime, FragmentEpg.getPagerEpgCount());
            if (events != null) {
                loadedChannels.add(channelId);
                LogTv.d(LOG_TAG, "setEventsToAdapterFromCache(): Events for channel ", channelId, " taken from CastsProvider, event count = ", castList.size());
                mEpgAdapter.setEvents(channelId, events, mScheduleTime);
            }
        }
        notifyItems(loadedChannels, deferredNotify);
        return loadedChannels;
    }

    public static int getPagerEpgCount() {
        // The page count from the epg_page_width resource plus 3, truncated. For example, a width
        // of 25 gives 100 / 25 + 3 = 7, and a width of 30 gives 6.
        return (int) (100f / ApplicationBase.getInstance().getResources().getInteger(R.integer.epg_page_width) + 3f);
    }


    private void requestCasts(final ArrayList<String> mChannels, final long startTime, final long endTime, final boolean deferredNotify) {
        // The request bounds are widened to whole hours: the start is rounded down and the end up.
        // Results arrive on the main thread, where the adapter can be changed.
        subscribeTo(GetEventsInteractor.interact(mChannels,
                        DateFormatHelper.formatDateString(getHourAligned(startTime, false)),
                        DateFormatHelper.formatDateString(getHourAligned(endTime, true)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new LogErrorSubscriber<List<Event>>() {
                            @Override
                            public void onNext(List<Event> events) {
                                LogTv.d(LOG_TAG, "Events LOADED for channels ", mChannels);
                                final CastsProvider provider = CastsProvider.getInstance();
                                // Records the window that was requested for these events.
                                provider.putEvents(events, mChannels, startTime, endTime, true);

                                // Events are read back at the mScheduleTime current when the
                                // response arrives, which may differ from the time of the request.
                                // The buffer is cleared after each channel so the next channel
                                // starts empty.
                                final ArrayList<Event> eventList = new ArrayList<>();
                                for (String channelId : mChannels) {
                                    provider.getEventsForTime(eventList, channelId, mScheduleTime, FragmentEpg.getPagerEpgCount());
                                    mEpgAdapter.setEvents(channelId, eventList, mScheduleTime);
                                    eventList.clear();
                                }

                                notifyItems(mChannels, deferredNotify);
                            }
                        }));
    }

    /**
     * Drops minutes, seconds and milliseconds. With roundUp, any non-zero minute or second first
     * adds an hour: 10:20 becomes 11:00, while 10:00:00 stays. A remainder made only of
     * milliseconds is truncated, not rounded up.
     */
    private static Date getHourAligned(long origin, boolean roundUp) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(origin);

        if (roundUp) {
            if (cal.get(Calendar.MINUTE) > 0 || cal.get(Calendar.SECOND) > 0) {
                cal.add(Calendar.HOUR_OF_DAY, 1);
            }
        }
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        // Only a non-null result of the CHANNELS loader builds an adapter. Other loader ids and
        // null data go only to the base class.
        if (data != null && loader.getId() == Loaders.CHANNELS) {
            createEpgAdapter(data.<Channel>getParcelableArrayList("items"));
        }
        super.onLoadFinished(loader, data);
    }

    /**
     * Creates adapter and sets it to recycle view
     */
    private void createEpgAdapter(ArrayList<Channel> channels) {
        // Each channels load replaces the adapter, so events loaded earlier are dropped. The first
        // event load is posted so the child count reflects the new adapter's layout.
        onStopLoading();
        mEpgAdapter = new EpgAdapter(channels, getChildFragmentManager());
        mEpgAdapter.setCallback(this);
        IncrementalLoadingRecyclerAdapterWrapper adapterWrapper = new IncrementalLoadingRecyclerAdapterWrapper<>(mEpgAdapter, getLoaderManager(), 1, getChannelsRequestArgs());
        mChannelsList.setAdapter(adapterWrapper);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                firstLoadEvents(mChannelsList.getChildCount());
            }
        });
    }

    private void tryShowSpinnerNavigation() {
        // Runs both from onViewCreated and after collections load; it does its work only when
        // collections exist. The spinner starts at the selected collection's index, or at 0 if
        // none matches.
        if (mCollections == null) return;
        int selectFrom = 0;
        if (mSelectedCollection != null) {
            for (int i = 0; i < mCollections.size(); ++i) {
                if (TextUtils.equals(mSelectedCollection.getId(), mCollections.get(i).getId())) {
                    selectFrom = i;
                    break;
                }
            }
        }
        sendCurrentView();
        enableSpinnerNavigation(new CollectionsNavigationAdapter(mInflater, mTitle, mCollections,
                ACTION_COLLECTION_SELECTED), selectFrom);

    }
}
