/*
 * Loads a channel's broadcast listing into a sticky-header list one day per chunk, for at most
 * seven days. Each startLoading call asks GetEventsInteractor for the events between getStartDate
 * and getEndDate. It trims them in addItems and adds them to the wrapped HeaderCategoryAdapter as
 * a category headed with the date, then advances mCurrentLocalDate by one day. A listing day runs
 * from 5 hours after local midnight to 5 hours after the next midnight, converted to server time.
 * While loading is unfinished, the last position is the loading row, which gets its own header id
 * and an empty header view.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.Context;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.libcommonutils.time.DateFormatHelper;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.cattani.mvp.interactors.GetEventsInteractor;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.utils.EventsHelper;
import com.talnemex.tv5.utils.HeaderCategoryAdapter;
import com.talnemex.tv5.utils.IncrementalLoadingAdapterWrapper;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.TvBaseAdapter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class IncrementalLoadingCastsAdapterWrapper<T extends Parcelable> extends IncrementalLoadingAdapterWrapper
        implements StickyListHeadersAdapter, CastsAdapter.ItemsCollapseCallback



{
    /**
     * Five hours in milliseconds (18,000 s); a listing day starts this long after midnight, so
     * events before 05:00 fall in the previous day.
     */
    private static final long CASTS_BEGIN_TIME_SHIFT = 18000 * 1000;
    private static final String HEADER_DATE_FORMAT = "d MMMM";
    private static final int DAYS_TO_SHOW = 7;
    private int daysShown = 0;
    /**
     * Midnight of the listing day to load next; it moves forward one day after every chunk.
     */
    private Calendar mCurrentLocalDate = getTodayAtMidnight();
    private Channel mChannel;
    private CastsAdapter.ShowDetailsCallback mShowDetailsCallback;

    public IncrementalLoadingCastsAdapterWrapper(Context context, TvBaseAdapter adapter, Channel channel) {
        super(context, adapter);
        mChannel = channel;
    }

    private void addItems(List<Event> items) {
        HeaderCategoryAdapter adapter = (HeaderCategoryAdapter) mWrapped;
        // Runs only when an earlier day is already in the adapter, so the first day's events never
        // pass through this trim.
        if (adapter.getCount() > 0)
            EventsHelper.removeFirstStartingBeforeInterval(items, convertLocalTimeToServerTime(mCurrentLocalDate.getTimeInMillis()), CASTS_BEGIN_TIME_SHIFT);
        // From here on the returned list, not items, is what gets trimmed and shown.
        List<Event> filtered = EventsHelper.removeAllBeforeCurrent(items, ConfigManager.getCurrentTimestamp());
        EventsHelper.removeLastStartingAfterInterval(filtered, convertLocalTimeToServerTime(mCurrentLocalDate.getTimeInMillis()), CASTS_BEGIN_TIME_SHIFT);
        CastsAdapter castsAdapter;
        // The final flag is true only when the channel's catch-up period is positive; this wrapper
        // is passed as the collapse callback.
        castsAdapter = new CastsAdapter(  LayoutInflater.from(mContext),
                                        filtered,
                                        mShowDetailsCallback,
                                        this,
                                        mChannel.getCatchupPeriod() > 0);


        // The header is the day of the month followed by the full month name of the day being
        // added.
        String header = (String) DateFormat.format(HEADER_DATE_FORMAT, mCurrentLocalDate.getTime());
        adapter.addCategory(new DayCategory(header, castsAdapter));
    }

    /**
     * Subtracts ConfigManager's timestamp difference; e.g. with a difference of 60,000 ms, a local
     * value of 1,000,000 becomes 940,000.
     */
    private long convertLocalTimeToServerTime(long castsBeginTimestamp) {
        long timestamp = castsBeginTimestamp - ConfigManager.getTimestampDiff();
        return timestamp;
    }
    private String getDateString(long date) {
        return DateFormatHelper.formatDateString(new Date(date));
    }

    /**
     * Subtracts the 5-hour shift before truncating, so at 03:00 this gives the previous day's
     * midnight and at 06:00 today's.
     */
    private Calendar getTodayAtMidnight() {
        Calendar instance = new GregorianCalendar();
        instance.setTimeInMillis(System.currentTimeMillis() - CASTS_BEGIN_TIME_SHIFT);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance;
    }
    /**
     * CastsAdapter calls this; it collapses the CastsAdapter of every category and skips
     * categories that return null.
     */
    @Override public void collapseAllItems() {
        HeaderCategoryAdapter adapter = (HeaderCategoryAdapter) mWrapped;
        int count = adapter.getCategoriesCount();
        for(int i=0; i<count; i++) {
            CastsAdapter castsAdapter = (CastsAdapter) adapter.getCategoryAdapterByIndex(i);
            if(castsAdapter!=null)
                castsAdapter.collapseAll();
        }
    }

    protected String getEndDate() {
        // Exactly 24 hours after the start that getStartDate computes, so each request covers one
        // listing day.
        final long tomorrowBeginTimeServerTime = convertLocalTimeToServerTime(mCurrentLocalDate.getTimeInMillis()) + 24 * 3600 * 1000;
        return getDateString(tomorrowBeginTimeServerTime+CASTS_BEGIN_TIME_SHIFT);
    }

    @Override
    public long getHeaderId(int position) {
        // header id of the trailing loading item
        if (!mIncrementalLoadingComplete && position == getCount() - 1)
            return 34342L;
        // All other header ids come from the wrapped adapter, which must implement
        // StickyListHeadersAdapter.
        return ((StickyListHeadersAdapter) mWrapped).getHeaderId(position);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (!mIncrementalLoadingComplete && position == getCount() - 1)
            return new View(mContext);
        return ((StickyListHeadersAdapter) mWrapped).getHeaderView(position, convertView, parent);
    }

    @Override
    protected View getIncrementalLoadingView(ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(R.layout.item_incremental_loading_casts, parent, false);
    }

    protected String getStartDate() {
        // The listing day's midnight in server time plus the 5-hour shift.
        return getDateString(convertLocalTimeToServerTime(mCurrentLocalDate.getTimeInMillis()) + CASTS_BEGIN_TIME_SHIFT);
    }

    protected void incrementDaysShown() {
        ++daysShown;
        mCurrentLocalDate.add(Calendar.DAY_OF_YEAR, 1);
        // Every chunk counts, even an empty one, so loading always stops after the seventh
        // request.
        if (daysShown ==DAYS_TO_SHOW)
            setIncrementalLoadingComplete();
    }

    public void setShowDetailsCallback(CastsAdapter.ShowDetailsCallback callback) {
        mShowDetailsCallback = callback;
    }
    @Override
    protected void startLoading() {
        GetEventsInteractor.interact(Arrays.asList(mChannel.getEpgId()), getStartDate(), getEndDate())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogErrorSubscriber<List<Event>>() {
                    @Override
                    public void onNext(List<Event> items) {
                        // A null or empty response adds no category but still advances to the next
                        // day.
                        final boolean empty = items == null || items.isEmpty();
                        if (!empty)
                            addItems(items);
                        // The order matters: addItems has already used the unadvanced date, and
                        // incrementDaysShown may mark loading complete only after the chunk is
                        // reported.
                        onChunkLoaded(empty);
                        incrementDaysShown();
                    }
                });
    }
}
