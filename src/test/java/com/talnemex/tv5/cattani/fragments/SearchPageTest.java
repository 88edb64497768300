/*
 * Sends search queries as the app's search intent through AppRun and reads the result pages cell
 * by cell from their list adapters. search returns the activity that shows the results. texts and
 * cellText build each cell's view from the adapter and take its name, header or more text,
 * skipping cells with none, so the results compare as one flat list in display order. Other tests
 * check the trimmed query, the system search path through the manifest's searchable meta-data, and
 * that grid rows don't overlap.
 */
package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talnemex.tv5.R;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Search as the app's search box sends it (Intent.ACTION_SEARCH on the local bus): the result page
 * groups the matches by kind (each row of results below the row above), "more" opens the whole list
 * of one kind, and a query without matches shows the empty state; a query submitted in the action
 * bar gets there through the system's search.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchPageTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void searchGroupsMatchesByKindOpensMoreAndShowsTheEmptyState() throws Exception {
        AppRun.start();
        final FragmentActivity results = search("ка");
        assertTrue(AppRun.page(results) instanceof FragmentSearch);
        final GridView grid = AppRun.page(results).getView().findViewById(R.id.list);
        // Results arrive from the backend after the page shows, so the grid is awaited until it
        // has cells.
        AppRun.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        final List<String> shown = texts(grid);
        final String more = results.getString(R.string.more);
        // A header comes before each kind, and more follows the kinds that have further matches;
        // series has a single match and no more.
        assertEquals(List.of(
                results.getString(R.string.tv_channels), "Talnemex Новости", "Talnemex Наука", more,
                results.getString(R.string.series), "Большая стройка",
                results.getString(R.string.collections), "Все каналы", "Информационные", more,
                results.getString(R.string.movies), "Маяк на краю карты", "Сорок дней тишины", more), shown);

        // Keeps the position of the last more cell, which with the order above belongs to the
        // movies group.
        int moreMovies = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            moreMovies = more.equals(cellText(grid, i)) ? i : moreMovies;
        }
        // "more" and the next search open in the results' own activity
        grid.performItemClick(grid.getAdapter().getView(moreMovies, null, grid), moreMovies, moreMovies);
        AppRun.await(() -> AppRun.page(results) instanceof FragmentSearchExtended && AppRun.page(results).getView() != null);
        final AbsListView list = AppRun.page(results).getView().findViewById(R.id.list);
        // The extended list shows five movies, the first two being those the grouped page showed.
        AppRun.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        assertEquals(List.of("Маяк на краю карты", "Сорок дней тишины", "Осенний экспресс", "Город из бумаги", "Полночный гость"),
                texts(list));

        // A second query with no matches, sent on the local bus, replaces the extended page with a
        // search page in the same activity.
        TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "цеппелин"));
        AppRun.await(() -> AppRun.page(results) instanceof FragmentSearch && AppRun.page(results).getView() != null
                && AppRun.page(results).getView().findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        // The empty state hides the grid.
        assertEquals(View.GONE, AppRun.page(results).getView().findViewById(R.id.list).getVisibility());
    }

    @Test
    public void theKindOfTheFirstMatchComesFirstAndSmallKindsHaveNoMore() throws Exception {
        AppRun.start();
        final FragmentActivity results = search("  город ");
        // Leading and trailing spaces are trimmed before the query is stored in the page's
        // arguments.
        assertEquals("город", AppRun.page(results).getArguments().getString("query"));
        final GridView grid = AppRun.page(results).getView().findViewById(R.id.list);
        AppRun.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // Here movies come first, unlike the channel-led order above, and neither kind ends with
        // more.
        assertEquals(List.of(results.getString(R.string.movies), "Город из бумаги", "Тени над заливом",
                results.getString(R.string.series), "Участок у реки"), texts(grid));
    }

    @Test
    public void aQuerySubmittedInTheActionBarOpensTheResults() throws Exception {
        final FragmentActivity main = AppRun.start();
        // the system's search finds the searchable activities in the manifest and sends the action
        // bar's query to the one it was typed in
        final Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(main.getPackageName());
        // Picks the entry whose class is the main activity's and whose searchable meta-data is a
        // nonzero resource id; get() fails the test if there is none.
        final ActivityInfo searchable = main.getPackageManager().queryIntentActivities(search, PackageManager.GET_META_DATA).stream()
                .map(r -> r.activityInfo).filter(a -> a.name.equals(main.getClass().getName())
                        && a.metaData != null && a.metaData.getInt("android.app.searchable") != 0)
                .findFirst().get();
        main.startActivity(search.setClassName(searchable.packageName, searchable.name).putExtra(SearchManager.QUERY, "экспресс"));
        // The results open in the main activity itself.
        assertEquals(main, AppRun.next());
        assertEquals("экспресс", AppRun.shown(FragmentSearch.class).getArguments().getString("query"));
    }

    @Test
    public void eachRowOfResultsStartsBelowTheRowAbove() throws Exception {
        AppRun.start();
        final FragmentActivity results = search("ка");
        final GridView grid = AppRun.page(results).getView().findViewById(R.id.list);
        AppRun.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        AppRun.layout(results);
        // Cells are in row-major order: cell i's row starts at i - i % columns, and the row above
        // starts that many cells earlier. For example, with 4 columns, cell 9 is checked against
        // cells 4 to 7.
        final int columns = grid.getNumColumns();
        // Starts at the second row, since the first has no row above it.
        for (int i = columns; i < grid.getChildCount(); i++) {
            for (int above = i - i % columns - columns; above < i - i % columns; above++) {
                assertTrue(i + " over " + above, grid.getChildAt(i).getTop() >= grid.getChildAt(above).getBottom());
            }
        }
    }

    private static FragmentActivity search(String query) throws Exception {
        AppRun.send(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        return AppRun.next();
    }

    /**
     * What each cell the list's adapter makes shows: a channel's or other content's name, a
     * header's or "more"'s text (filler cells of a row show nothing).
     */
    static List<String> texts(AbsListView list) {
        final List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final String text = cellText(list, i);
            if (text != null) {
                out.add(text);
            }
        }
        return out;
    }

    /**
     * Looks in the name views that cells use, first channel_name, then name, then text, and
     * otherwise falls back to the cell's first visible non-empty text; returns null for cells that
     * show none.
     */
    private static String cellText(AbsListView list, int position) {
        final View cell = list.getAdapter().getView(position, null, list);
        String text = null;
        // Once text is set, later ids are skipped, so this order sets the priority.
        for (int id : new int[] {R.id.channel_name, R.id.name, R.id.text}) {
            if (text == null && cell.findViewById(id) != null) {
                text = firstText(cell.findViewById(id));
            }
        }
        return text != null ? text : firstText(cell);
    }

    /**
     * Searches depth-first, children in order, and returns the first TextView that is visible and
     * has text; empty or hidden TextViews are passed over.
     */
    private static String firstText(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getVisibility() == View.VISIBLE) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
