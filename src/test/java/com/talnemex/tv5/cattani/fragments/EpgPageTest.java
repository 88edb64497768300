/*
 * Opens the TV guide by its link and reads what each channel row shows. The channel list is a
 * RecyclerView whose rows each hold a ViewPager fed by an EventPagerAdapter. rowPager finds a
 * row's pager, shownEvent reads the programme at the pager's current item, and shownPage finds the
 * child view that shows that programme. These helpers return null until a row is laid out and its
 * programmes are loaded, so each check waits on them through AppRun.await before asserting.
 */
package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talnemex.tv5.R;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.utils.EventPagerAdapter;
import com.talnemex.tv5.data.Event;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The TV guide as the user reaches it by its link: the channels of the collection with their
 * programmes, the programme on air marked, the next day on the timeline (its strip of days scrolls on the
 * wide screen too), and back to "on air"; every channel row follows the guide to another time.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgPageTest {

    /**
     * The rule is in place for every test in the class, though neither test reads mBackend
     * directly.
     */
    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    /**
     * Runs on a 1280x720 dp landscape screen, the wide layout in which the strip of days scrolls
     * too.
     */
    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void guideMarksTheProgrammeOnAirAndMovesToTheNextDay() throws Exception {
        AppRun.start();
        final FragmentActivity details = AppRun.openLink("epg/col-channels-info");
        assertTrue(AppRun.page(details) instanceof FragmentEpg);
        final View page = AppRun.page(details).getView();
        // Loading is asynchronous, so both of the first two rows must have a programme before
        // anything is checked.
        AppRun.await(() -> shownEvent(details, 0) != null && shownEvent(details, 1) != null);

        // One instant is taken for the on-air check and for the day compared after the scroll, so
        // both refer to the same moment.
        final long now = System.currentTimeMillis();
        assertTrue(shownEvent(details, 0).isCurrent(now));
        assertEquals(View.VISIBLE, shownPage(details, 0).findViewById(R.id.progress).getVisibility());
        // The on_air button's background equals the live_button_color resource only while the
        // guide is at the current time.
        assertEquals(onAirColor(details, R.color.live_button_color), ((ColorDrawable) page.findViewById(R.id.on_air).getBackground()).getColor());

        final RecyclerView timeline = page.findViewById(R.id.schedule_timeline);
        // Scrolling by one child's width moves the timeline by one cell. The wait ends once row
        // 0's programme starts on a day of the year other than today's.
        timeline.smoothScrollBy(timeline.getChildAt(0).getWidth(), 0);
        AppRun.await(() -> shownEvent(details, 0) != null && dayOf(shownEvent(details, 0).getStartTimestamp()) != dayOf(now));
        // A fresh time is read here, because waiting has let the clock move on.
        assertFalse(shownEvent(details, 0).isCurrent(System.currentTimeMillis()));
        assertEquals(View.GONE, shownPage(details, 0).findViewById(R.id.progress).getVisibility());
        assertNotEquals(onAirColor(details, R.color.live_button_color), ((ColorDrawable) page.findViewById(R.id.on_air).getBackground()).getColor());

        // Clicking on_air brings the guide back to the current time, and the button regains the
        // live color.
        page.findViewById(R.id.on_air).performClick();
        AppRun.await(() -> shownEvent(details, 0) != null && shownEvent(details, 0).isCurrent(System.currentTimeMillis()));
        assertEquals(onAirColor(details, R.color.live_button_color), ((ColorDrawable) page.findViewById(R.id.on_air).getBackground()).getColor());
    }

    @Test
    public void everyChannelRowFollowsTheGuideToAnotherTime() throws Exception {
        AppRun.start();
        final FragmentActivity details = AppRun.openLink("epg/col-channels-info");
        final View page = AppRun.page(details).getView();
        final RecyclerView channels = page.findViewById(R.id.online_channels);
        // Waits for more than one row, and for the last laid-out row to have its programme, so
        // every visible row is loaded.
        AppRun.await(() -> channels.getChildCount() > 1 && shownEvent(details, channels.getChildCount() - 1) != null);
        // Any programme still on air at this instant marks a row that has not followed the guide.
        final long before = System.currentTimeMillis();
        // a row changed by another thread races the list's layout, and a row it misses keeps the old time
        final AtomicBoolean changedOffMain = new AtomicBoolean();
        // compareAndSet only ever changes false to true. Once a change is reported off the main
        // thread, later reports from main cannot clear the flag.
        channels.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                changedOffMain.compareAndSet(false, Looper.myLooper() != Looper.getMainLooper());
            }
        });

        final RecyclerView timeline = page.findViewById(R.id.schedule_timeline);
        timeline.smoothScrollBy(timeline.getChildAt(0).getWidth(), 0);
        // Holds only when every laid-out row shows a programme that was not on air at 'before',
        // and all those programmes overlap in time. For example, starts 10:00 and 10:30 with stops
        // 11:00 and 11:15 give 10:30 < 11:00, which is true. A row left at 12:00–13:00 against one
        // ending at 11:00 fails.
        AppRun.await(() -> {
            long latestStart = Long.MIN_VALUE, earliestStop = Long.MAX_VALUE;
            for (int row = 0; row < channels.getChildCount(); row++) {
                final Event event = shownEvent(details, row);
                if (event == null || event.isCurrent(before)) {
                    return false;
                }
                latestStart = Math.max(latestStart, event.getStartTimestamp());
                earliestStop = Math.min(earliestStop, event.getStopTimestamp());
            }
            return latestStart < earliestStop;
        });
        // Every item-change notification the adapter sent must have come on the main looper.
        assertFalse(changedOffMain.get());
    }

    /**
     * Resolves a color resource to its ARGB value, for comparison with a ColorDrawable's color.
     */
    private static int onAirColor(FragmentActivity activity, int color) {
        return activity.getResources().getColor(color);
    }

    /**
     * Gives the day of the year in the default time zone. It is only compared for inequality, so a
     * move from the last day of a year to the first still counts as a change.
     */
    private static int dayOf(long time) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /** The programme page the channel row shows, or null before its programmes are in. */
    static View shownPage(FragmentActivity details, int row) {
        // Children of a ViewPager are not indexed by item position. The child is found by matching
        // its eventPeriod text against the current programme's start and end formatted as "HH:mm -
        // HH:mm", and it is null if no laid-out child matches.
        final ViewPager pager = rowPager(details, row);
        if (pager == null || pager.getAdapter() == null || pager.getAdapter().getCount() == 0) {
            return null;
        }
        final Event event = ((EventPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        final SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        final String period = time.format(event.getStartDate()) + " - " + time.format(event.getStopDate());
        for (int i = 0; i < pager.getChildCount(); i++) {
            final View child = pager.getChildAt(i);
            if (((TextView) child.findViewById(R.id.eventPeriod)).getText().toString().equals(period)) {
                return child;
            }
        }
        return null;
    }

    /** The programme the channel row shows, or null before its programmes are in. */
    static Event shownEvent(FragmentActivity details, int row) {
        final ViewPager pager = rowPager(details, row);
        if (pager == null || pager.getAdapter() == null || pager.getAdapter().getCount() == 0) {
            return null;
        }
        // The pager's current item is the programme the row shows.
        return ((EventPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    /** The row's pager as laid out on the screen (the wide screen the program starts on). */
    static ViewPager rowPager(FragmentActivity details, int row) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, for instance
        // one scrolled off screen, so the helpers return null for it.
        final RecyclerView channels = AppRun.page(details).getView().findViewById(R.id.online_channels);
        final RecyclerView.ViewHolder holder = channels.findViewHolderForAdapterPosition(row);
        return holder == null ? null : holder.itemView.findViewById(R.id.pager);
    }
}
