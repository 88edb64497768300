/*
 * Drives CurrentEventsRefresher against the backend replacement that the rule starts for each
 * test. loadEventsFor starts refresh passes over the items, and the test counts the values its
 * observable emits. fillChannels then returns the items with the cached on-air event attached. The
 * computation scheduler is replaced by a TestScheduler, so the five-minute wait between passes
 * passes only when the test advances it. The refresher's private cache is reached by reflection to
 * plant an event that has already ended and to show that the next pass replaces it.
 */
package com.talnemex.tv5.mts.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.libcommonutils.time.DateFormatHelper;
import com.talnemex.tv5.cattani.data.Images;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.mts.items.SegmentItem;
import com.torbedor.backend.BackendServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.observers.TestSubscriber;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/** The event on air of the channels of segments, read from the backend replacement and refreshed as it ends. */
@RunWith(RobolectricTestRunner.class)
public class SegmentItemsRefresherTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @After
    public void tearDown() {
        // Without this reset, the TestScheduler installed below would stay the computation
        // scheduler for later tests in the same JVM.
        RxJavaHooks.reset();
    }

    @Test
    public void channelsGetTheEventOnAirAndAFinishedOneIsReplacedOnTheNextPass() throws Exception {
        // the app as it starts: its config (the EPG host the events are asked from) loads on the way
        AppRun.home(AppRun.launch());
        final TestScheduler clock = new TestScheduler();
        // The hook is set after launch, so the computation work scheduled from here on, the
        // refresher's wait among it, goes onto the test clock, which moves only with
        // advanceTimeBy.
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        // Three cases: an epg id the backend has events for, one it has none for, and a movie
        // Reference that must pass through unchanged.
        final List<SegmentItem> items = List.of(channel("ch-news", "1001"), channel("ch-none", "9999"), reference("mv-1"));
        final CurrentEventsRefresher refresher = new CurrentEventsRefresher();
        final TestSubscriber<Object> passes = new TestSubscriber<>();
        refresher.loadEventsFor(items).subscribe(passes);
        // the pass is over once its request has answered; its five minutes start then
        MainLooper.await(() -> passes.getValueCount() == 2 && !queue(clock).isEmpty());

        List<SegmentItem> filled = refresher.fillChannels(items);
        final SegmentItem.ChannelReference news = (SegmentItem.ChannelReference) filled.get(0);
        assertTrue(news.getCurrentEvent().isCurrent(System.currentTimeMillis()));
        assertFalse(news.getScheduleUnavailable());
        // An id with no events keeps its entry, with a null event and the schedule marked
        // unavailable.
        final SegmentItem.ChannelReference none = (SegmentItem.ChannelReference) filled.get(1);
        assertNull(none.getCurrentEvent());
        assertTrue(none.getScheduleUnavailable());
        assertEquals(items.get(2), filled.get(2));

        // the programme ends: five minutes on, the channel is asked again
        final long now = System.currentTimeMillis();
        // Plants an event that started 7,200,000 ms (two hours) before now and ended 3,600,000 ms
        // (one hour) before now, under epg id 1001.
        cachedEvents(refresher).put("1001", new Event("old", "1001", "p-old", "Прошедшая передача", "", "", new ArrayList<>(),
                DateFormatHelper.formatDateString(now - 7_200_000L), DateFormatHelper.formatDateString(now - 3_600_000L)));
        // The planted event comes back as it is, so fillChannels serves what is cached even when
        // that event has already ended.
        assertEquals("Прошедшая передача", ((SegmentItem.ChannelReference) refresher.fillChannels(items).get(0)).getCurrentEvent().getName());
        // Five minutes on the test clock release the queued wait, and the third value marks the
        // pass that asked the backend again.
        clock.advanceTimeBy(5, TimeUnit.MINUTES);
        MainLooper.await(() -> passes.getValueCount() == 3);
        filled = refresher.fillChannels(items);
        final Event onAir = ((SegmentItem.ChannelReference) filled.get(0)).getCurrentEvent();
        assertNotEquals("Прошедшая передача", onAir.getName());
        assertTrue(onAir.isCurrent(System.currentTimeMillis()));
    }

    /** The actions waiting on the test clock. */
    private static Collection<?> queue(TestScheduler clock) {
        try {
            final Field field = TestScheduler.class.getDeclaredField("queue");
            field.setAccessible(true);
            return (Collection<?>) field.get(clock);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Event> cachedEvents(CurrentEventsRefresher refresher) throws Exception {
        final Field field = CurrentEventsRefresher.class.getDeclaredField("currentEventsMap");
        field.setAccessible(true);
        return (Map<String, Event>) field.get(refresher);
    }

    private static SegmentItem.SegmentItemInfo info(String id, String type) {
        // Only the id and the type vary; the id also fills the third argument, and the rest is
        // null, empty or zero.
        return new SegmentItem.SegmentItemInfo(id, type, id, null, null, List.of(), List.of(), List.of(), 0, 0, new Images());
    }

    private static SegmentItem reference(String id) {
        return new SegmentItem.Reference(info(id, "movie"), null);
    }

    private static SegmentItem channel(String id, String epgId) {
        return new SegmentItem.ChannelReference(info(id, "channel"), epgId, null, true);
    }
}
