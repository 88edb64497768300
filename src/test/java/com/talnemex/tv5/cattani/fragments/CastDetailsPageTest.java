/*
 * Opens the programme page the way the TV guide does: it fetches the events of channel 1002 for
 * the next two days, picks the first future event of programme p-film-day, and sends
 * action_show_cast_details with that event and the channel. tab() lays out the activity and looks
 * for a child fragment of the page's ViewPager, so the tests wait until both the description tab
 * and the schedule tab have views. A fake Calendar provider registered under
 * CalendarContract.AUTHORITY answers every query with one calendar row and records the inserts in
 * order, so the tests can read back the event and its reminder. Calendar permissions are granted
 * on Robolectric's shadow application before a reminder button is clicked.
 */
package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.talnemex.libcommonutils.time.DateFormatHelper;
import com.talnemex.tv5.R;
import com.talnemex.tv5.activity.CalendarStartActivity;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.cattani.mvp.interactors.GetEventsInteractor;
import com.talnemex.tv5.data.Event;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The programme page of a coming TV guide event (page tag action_show_cast_details): description,
 * cast and the programme's schedule; a reminder set from the schedule goes to the calendar with the
 * channel's link, and the calendar's launch of that link comes back through CalendarStartActivity
 * to the channel's player page.
 */
@RunWith(RobolectricTestRunner.class)
public class CastDetailsPageTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    /** The page of the coming programme 'Дневной киносеанс' of the channel ch-kino, as the TV guide opens it. */
    private static FragmentActivity openComingProgramme() throws Exception {
        AppRun.start();
        final long now = System.currentTimeMillis();
        // The window ends 2 × 24 × 3,600,000 = 172,800,000 ms after now, with both ends formatted
        // as date strings for the interactor.
        final List<Event> events = GetEventsInteractor.interact(List.of("1002"),
                DateFormatHelper.formatDateString(new Date(now)),
                DateFormatHelper.formatDateString(new Date(now + 2 * 24 * 3600_000L))).toBlocking().value();
        Event coming = null;
        for (Event event : events) {
            // Only events that start strictly after now count, and the coming == null check keeps
            // the first match in the returned order rather than the last.
            if ("p-film-day".equals(event.getProgramId()) && event.getStartTimestamp() > now && coming == null) {
                coming = event;
            }
        }
        assertNotNull(coming);
        final Channel channel = AppRun.item(27, "channel", "ch-kino");
        AppRun.send(new Intent("action_show_cast_details").putExtra("event", coming).putExtra("channel", channel));
        final FragmentActivity details = AppRun.next();
        assertTrue(AppRun.page(details) instanceof FragmentCastDetails);
        // tab() returns null until the pager has an adapter and the child has a view, so this
        // polls until both tabs are usable.
        AppRun.await(() -> tab(details, FragmentCastDetailsSchedule.class) != null
                && tab(details, FragmentCastDetailsDescription.class) != null);
        return details;
    }

    @Test
    public void programmePageShowsCastAndScheduleAndSetsAReminderThatOpensTheChannel() throws Exception {
        final FragmentActivity details = openComingProgramme();

        final View description = tab(details, FragmentCastDetailsDescription.class).getView();
        assertEquals("Отечественное и зарубежное кино.", text(description, R.id.description));
        assertEquals("Вера Крылова, Денис Ковалёв", text(description, R.id.starring));
        assertEquals(View.GONE, description.findViewById(R.id.director_row).getVisibility());
        assertEquals("Россия", text(description, R.id.made_in));

        final ViewGroup schedule = tab(details, FragmentCastDetailsSchedule.class).getView().findViewById(R.id.schedule_layout);
        // At least two schedule rows are required; the reminder test below clicks the first of
        // them.
        assertTrue(schedule.getChildCount() >= 2);

        // Granted before the click, so the reminder is written without the permission request
        // being refused.
        allowAtThePrompt(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
        // Registers the fake under the calendar authority so the app's inserts land in
        // calendar.inserted.
        final Calendar calendar = Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        schedule.getChildAt(0).findViewById(R.id.set_reminder).performClick();
        AppRun.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(details.getString(R.string.reminder_saved), ShadowToast.getTextOfLatestToast());

        // Inserts arrive in call order: index 0 is the event, index 1 its reminder row;
        // CALENDAR_ID 7 is the only calendar the fake's query returns.
        final ContentValues reminder = calendar.inserted.get(0);
        assertEquals(7L, (long) reminder.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals("Дневной киносеанс", reminder.getAsString(CalendarContract.Events.TITLE));
        assertEquals("tv5://channel/ch-kino", reminder.getAsString(CalendarContract.Events.CUSTOM_APP_URI));
        assertEquals(15, (int) calendar.inserted.get(1).getAsInteger(CalendarContract.Reminders.MINUTES));

        // Building CalendarStartActivity with HANDLE_CUSTOM_EVENT and the stored customAppUri
        // plays the calendar's launch of the link; the intent it starts is read from the shadow
        // application's queue of started activities.
        Robolectric.buildActivity(CalendarStartActivity.class, new Intent("android.provider.calendar.action.HANDLE_CUSTOM_EVENT")
                .putExtra("customAppUri", reminder.getAsString(CalendarContract.Events.CUSTOM_APP_URI))).setup();
        // Peeking leaves the intent in the queue while waiting; getNextStartedActivity on the next
        // line then takes it out.
        AppRun.await(() -> AppRun.application().peekNextStartedActivity() != null);
        final Intent player = AppRun.application().getNextStartedActivity();
        assertEquals("fr_tag_player_with_details", player.getAction());
        assertEquals("ch-kino", player.getStringExtra("id"));
    }

    @Test
    public void remindSetsTheReminderOnceTheUserAllowsTheCalendar() throws Exception {
        final FragmentActivity details = openComingProgramme();
        final Calendar calendar = Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        allowAtThePrompt(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
        tab(details, FragmentCastDetailsDescription.class).getView().findViewById(R.id.reminder_button).performClick();
        // The reminder from the description tab is written asynchronously, so the test waits until
        // the provider has recorded an insert.
        AppRun.await(() -> !calendar.inserted.isEmpty());
        assertEquals("Дневной киносеанс", calendar.inserted.get(0).getAsString(CalendarContract.Events.TITLE));
    }

    /** The user allows the permissions at the system's prompt, which asks only for those the manifest requests. */
    private static void allowAtThePrompt(String... permissions) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // requestedPermissions holds the manifest's permissions; only those are granted, so a
        // permission the manifest lacks stays denied, just as at the real prompt.
        final List<String> requested = Arrays.asList(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (String permission : permissions) {
            if (requested.contains(permission)) {
                shadowOf(app).grantPermissions(permission);
            }
        }
    }

    /** The device's calendar: one primary calendar, id 7; events and reminders are kept in order. */
    public static class Calendar extends ContentProvider {
        /**
         * Every insert is appended whatever its uri, so events and reminders share this one list
         * in call order.
         */
        final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Projection, selection and uri are ignored: every query sees one row whose _ID is 7.
            final MatrixCursor calendars = new MatrixCursor(new String[] {CalendarContract.Calendars._ID});
            calendars.addRow(new Object[] {7L});
            return calendars;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The new row's id is the insert's 1-based position: the first insert returns id 1,
            // the second id 2.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Delete and update change nothing and report 0 rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Fragment tab(FragmentActivity details, Class<? extends Fragment> type) {
        // Lays out the activity first so the pager and its child fragments exist before the
        // lookup.
        AppRun.layout(details);
        final Fragment page = AppRun.page(details);
        final ViewPager pager = page.getView().findViewById(R.id.pager);
        // A pager without an adapter has no tabs yet; returning null lets the awaiting caller poll
        // again.
        if (pager.getAdapter() == null) {
            return null;
        }
        for (Fragment child : page.getChildFragmentManager().getFragments()) {
            // A child counts only once its view exists, because callers read views from it at
            // once.
            if (type.isInstance(child) && child.getView() != null) {
                return child;
            }
        }
        return null;
    }
}
