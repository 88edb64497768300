/*
 * Exercises the segment page and its filter dialog through the running app under Robolectric,
 * against the backend rule's server. Tests open pages by sending "segment_items" or
 * "single_segment" intents through AppRun. Where a new activity opens, they take it from
 * AppRun.next(). They then poll the list with MainLooper.await until it shows the expected names,
 * counts or channel descriptions. The helpers look up the SegmentFragment on every call and lay
 * the activity out before reading its list, so each read reflects the current adapter contents.
 */
package com.talnemex.tv5.mts.mvp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.R;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A segment page with its filters (tags "segment_items", "single_segment") against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SegmentFragmentTest {

    /**
     * The first-page names of segment seg-home-new in the page's unfiltered order, shared by two
     * tests.
     */
    private static final List<String> NEW_BY_POPULARITY =
            List.of("Пятый ключ", "Маяк на краю карты", "Лето без интернета", "Звёздный пастух", "Полночный гость");

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void segmentItemsPageFiltersSortsAndClearsThroughItsFilterDialog() throws Exception {
        final FragmentActivity main = AppRun.home(AppRun.launch());
        // what "more" on a segment and the deeplink segment/{segment_id} send
        AppRun.send(new Intent("segment_items").putExtra("segment_id", "seg-home-new"));
        // This segment page opens in a new activity, which AppRun.next returns.
        final FragmentActivity details = AppRun.next();
        awaitItems(details, NEW_BY_POPULARITY);
        // The intent carries only the segment id, so this title comes from the segment that was
        // loaded.
        assertEquals("Новинки", ((androidx.appcompat.app.AppCompatActivity) details).getSupportActionBar().getTitle().toString());

        // the filter dialog from the menu: genre "family", sorted by rating
        shadowOf(details).clickMenuItem(R.id.menu_filter);
        // The dialog's view exists only some time after the menu click, so the wait checks both
        // the fragment and its view.
        MainLooper.await(() -> dialog(details) != null && dialog(details).getView() != null);
        final View choice = dialog(details).getView();
        // The dialog's window is laid out before its choices are clicked.
        AppRun.layout(dialog(details).getDialog().getWindow().getDecorView());
        // Choices are found by tag: "family" picks the genre and "rating" the sort. The list is
        // checked only after the dialog is dismissed, and it then holds the two family titles in
        // rating order.
        choice.findViewWithTag("family").performClick();
        choice.findViewWithTag("rating").performClick();
        dialog(details).dismiss();
        awaitItems(details, List.of("Звёздный пастух", "Лето без интернета"));

        // the filters in use head the list; clearing the genre keeps the sort
        final View genre = selectedFilter(details, "Жанр");
        assertNotNull(genre);
        assertEquals("Семейный", ((TextView) genre.findViewById(R.id.filter_values)).getText().toString());
        // The close button clears only the genre: all five titles come back, but in rating order,
        // which differs from NEW_BY_POPULARITY in the third and fourth places.
        genre.findViewById(R.id.close_button).performClick();
        awaitItems(details, List.of("Пятый ключ", "Маяк на краю карты", "Звёздный пастух", "Лето без интернета", "Полночный гость"));
    }

    @Test
    public void quickFilterOfTheChannelsPageNarrowsItsItems() throws Exception {
        final FragmentActivity main = AppRun.home(AppRun.launch());
        // This page opens inside the main activity, so its items are read from main rather than
        // from a new activity.
        final Intent channels = new Intent("single_segment").putExtra("pageId", "channels").putExtra("title", "Телеканалы")
                .putExtra("epg_button_needed", true);
        AppRun.send(channels);
        MainLooper.await(() -> items(main).size() == 7);

        final SegmentFragment page = AppRun.page(main, SegmentFragment.class);
        // The quick filter is the view tagged "true"; clicking it narrows seven channels down to
        // three.
        page.getView().findViewWithTag("true").performClick();
        MainLooper.await(() -> items(main).size() == 3);
        // Channel tiles show the programme as their name, so channels are compared by their
        // description.
        assertEquals(List.of("Talnemex Новости", "Talnemex Дети", "Talnemex Наука"), channelNames(main));
    }

    @Test
    public void itemsLoadPageByPageAsTheListScrollsToItsEnd() throws Exception {
        AppRun.home(AppRun.launch());
        AppRun.send(new Intent("segment_items").putExtra("segment_id", "seg-movies-everything"));
        final FragmentActivity details = AppRun.next();
        // the phone screen shows the first rows of the first page of 20 of the 29 items
        MainLooper.await(() -> count(details) == 20);
        final RecyclerView list = AppRun.page(details, SegmentFragment.class).getView().findViewById(R.id.list);

        // Scrolling to the last loaded row makes the list ask for the next page: 20 plus the
        // remaining 9 gives 29.
        list.scrollToPosition(19);
        MainLooper.await(() -> count(details) == 29);
        list.scrollToPosition(28);
        // Waits until row 28 is actually laid out, since findViewHolderForAdapterPosition returns
        // null for a position with no laid-out holder.
        MainLooper.await(() -> ((GridLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() == 28);
        // Still 29 at the end: no further row, such as one loading more, has been added.
        assertEquals(29, count(details));
        final TextView last = list.findViewHolderForAdapterPosition(28).itemView.findViewById(R.id.name);
        assertEquals("Вокзал будущего", last.getText().toString());
    }

    @Test
    public void segmentPageOpenedFromAnotherSegmentPageShowsItsOwnTitleAndItems() throws Exception {
        AppRun.home(AppRun.launch());
        AppRun.send(new Intent("segment_items").putExtra("segment_id", "seg-home-new"));
        final FragmentActivity details = AppRun.next();
        awaitItems(details, NEW_BY_POPULARITY);

        // the details activity shows the second segment's page in place of the first
        AppRun.send(new Intent("segment_items").putExtra("segment_id", "seg-movies-everything"));
        // Only the first page of 20 of the second segment is awaited, and its names and title
        // replace those of the first segment.
        MainLooper.await(() -> count(details) == 20);
        assertEquals(List.of("Маяк на краю карты", "Сорок дней тишины", "Осенний экспресс"), items(details).subList(0, 3));
        assertEquals("Всё подряд", ((androidx.appcompat.app.AppCompatActivity) details).getSupportActionBar().getTitle().toString());
    }

    /** The rows of the segment page's list, as its adapter holds them (a row loading more counts too). */
    private static int count(FragmentActivity activity) {
        // Gives 0 while the page, its list or its adapter is missing, so the count can be polled
        // before the page exists.
        final SegmentFragment page = AppRun.page(activity, SegmentFragment.class);
        final RecyclerView list = page == null ? null : page.getView().findViewById(R.id.list);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * On a failed wait, rethrows with the activity's class, its fragments and the names shown,
     * keeping the original error as the cause.
     */
    private static void awaitItems(FragmentActivity activity, List<String> expected) throws InterruptedException {
        try {
            MainLooper.await(() -> items(activity).equals(expected));
        } catch (AssertionError e) {
            throw new AssertionError(activity.getClass().getSimpleName() + " " + activity.getSupportFragmentManager().getFragments()
                    + " shows " + items(activity), e);
        }
    }

    /**
     * Finds the filter dialog by its tag; null until it has been added.
     */
    private static SegmentDetailsFilterDialogFragment dialog(FragmentActivity details) {
        return (SegmentDetailsFilterDialogFragment) details.getSupportFragmentManager()
                .findFragmentByTag(SegmentDetailsFilterDialogFragment.TAG);
    }

    /**
     * Returns null without a page; otherwise lays the activity out so the list's children are
     * placed before being read.
     */
    private static RecyclerView list(FragmentActivity activity) {
        final SegmentFragment page = AppRun.page(activity, SegmentFragment.class);
        if (page == null) {
            return null;
        }
        AppRun.layout(activity);
        return page.getView().findViewById(R.id.list);
    }

    private static List<String> items(FragmentActivity activity) {
        final RecyclerView list = list(activity);
        // A missing page reads as no names, so awaits can start before it opens.
        return list == null ? List.of() : AppRun.names(list);
    }

    /** Channel tiles name their programme; the channel's own name is their description. */
    private static List<String> channelNames(FragmentActivity activity) {
        final RecyclerView list = list(activity);
        final java.util.ArrayList<String> names = new java.util.ArrayList<>();
        // Only laid-out children are read, and children without a description view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView description = list.getChildAt(i).findViewById(R.id.description);
            if (description != null) {
                names.add(description.getText().toString());
            }
        }
        return names;
    }

    /**
     * Walks the laid-out children for a filter header whose filter_title text equals the name;
     * null if none is shown.
     */
    private static View selectedFilter(FragmentActivity details, String name) {
        final RecyclerView list = list(details);
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView title = list.getChildAt(i).findViewById(R.id.filter_title);
            if (title != null && name.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
