/*
 * Checks the home segments page under Robolectric against the backend rule's server. It covers the
 * holder type each segment gets, what its cards show, which intents clicks send, watch progress,
 * reloading on resume and kept scroll positions. The rows helper does not read the on-screen list.
 * It asks the page's own adapter to create and bind a fresh holder for each position, lays each
 * out, and keys the ones showing items by segment title, so rows off screen can be inspected too.
 * Clicks are observed through AppRun.record lists of the intents sent with a given action. The
 * conditions polled by MainLooper.await pass a row name to rows, which keeps them from idling the
 * main looper themselves.
 */
package com.talnemex.tv5.mts.mvp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.R;
import com.talnemex.tv5.cattani.data.Image;
import com.talnemex.tv5.mts.holders.BannersSegmentViewHolder;
import com.talnemex.tv5.mts.holders.HorizontalBannersSegmentViewHolder;
import com.talnemex.tv5.mts.holders.PostersSegmentViewHolder;
import com.talnemex.tv5.mts.holders.PostersWithBackgroundSegmentViewHolder;
import com.talnemex.tv5.mts.holders.PreviewsSegmentViewHolder;
import com.talnemex.tv5.view.ImageViewTv5;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The home page of segments (tag "segments") against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SegmentsListFragmentTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void homePageShowsSegmentsInTheirStylesAndOpensItems() throws Exception {
        final FragmentActivity main = AppRun.home(AppRun.launch());
        try {
            // Waits for at least six segments and for the on-air tile to show a real title; an
            // empty title or the schedule-unavailable text both count as not ready.
            MainLooper.await(() -> segmentCount(main) >= 6);
            MainLooper.await(() -> !channelTitle(main).isEmpty()
                    && !main.getString(R.string.schedule_unavailable).equals(channelTitle(main)));
        } catch (AssertionError e) {
            throw new AssertionError(segmentCount(main) + " segments " + rows(main).keySet() + " channel " + channelTitle(main), e);
        }
        final Map<String, RecyclerView.ViewHolder> rows = rows(main);

        // The banner row is keyed by the empty string, since rows files a row without a title view
        // under "".
        assertTrue(rows.get("") instanceof BannersSegmentViewHolder);
        assertTrue(rows.get("Сейчас в эфире") instanceof PreviewsSegmentViewHolder);
        assertTrue(rows.get("Новинки") instanceof PostersSegmentViewHolder);
        assertTrue(rows.get("Выбор редакции") instanceof PostersWithBackgroundSegmentViewHolder);
        assertTrue(rows.get("Сериалы") instanceof PostersSegmentViewHolder);
        assertTrue(rows.get("Смотреть бесплатно") instanceof HorizontalBannersSegmentViewHolder);

        // new movies by popularity, the first with its label and its studio's watermark
        final RecyclerView news = rows.get("Новинки").itemView.findViewById(R.id.list);
        assertEquals(List.of("Пятый ключ", "Маяк на краю карты", "Лето без интернета"), AppRun.names(news).subList(0, 3));
        final View first = news.getChildAt(0);
        assertEquals("Новинка", ((TextView) first.findViewById(R.id.labelText)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.contentProviderLogoTop).getVisibility());

        // the channel tile shows the programme on air now, with its time line
        final View channel = ((RecyclerView) rows.get("Сейчас в эфире").itemView.findViewById(R.id.list)).getChildAt(0);
        assertEquals("Talnemex Новости", ((TextView) channel.findViewById(R.id.description)).getText().toString());
        assertEquals(View.VISIBLE, channel.findViewById(R.id.progress).getVisibility());

        // These lists fill as intents with the two actions are sent: the movie and channel clicks
        // go to the player, the series click to action_show_series.
        final List<Intent> player = AppRun.record("fr_tag_player_with_details");
        final List<Intent> series = AppRun.record("action_show_series");
        first.performClick();
        channel.performClick();
        ((RecyclerView) rows.get("Сериалы").itemView.findViewById(R.id.list)).getChildAt(0).performClick();
        // Waits for all three intents; the asserts then rely on the player list holding the movie
        // before the channel, in click order.
        MainLooper.await(() -> player.size() == 2 && series.size() == 1);
        assertEquals("mv-4", player.get(0).getStringExtra("id"));
        assertEquals("movie", player.get(0).getStringExtra("type"));
        assertEquals("ch-news", player.get(1).getStringExtra("id"));
        assertEquals("channel", player.get(1).getStringExtra("type"));
        assertEquals("sr-1", series.get(0).getStringExtra("id"));
    }

    @Test
    public void cardsShowTheirThumbnail() throws Exception {
        final FragmentActivity main = AppRun.home(AppRun.launch());
        MainLooper.await(() -> segmentCount(main) >= 6);
        final RecyclerView news = rows(main).get("Новинки").itemView.findViewById(R.id.list);
        // The expected URL is the server's base URL plus the thumbnail path, with its URI template
        // for width, height and crop left unexpanded.
        final String url = mBackend.server().baseUrl() + "img/thumbnail/mv-4.png{?width,height,crop}";
        final ImageViewTv5 art = news.getChildAt(0).findViewById(R.id.image);
        // The card's image view must hold an Image built with these values.
        assertTrue(art.containsImageEntity(new Image(320, 180, url, url, "thumbnail", null)));
    }

    @Test
    public void watchProgressShowsOnTheItemsOfASignedInUser() throws Exception {
        AppRun.signIn(mBackend.server(), "+79001234501");
        // mv-3 is watched halfway, 2,700,000 of 5,400,000, and mv-6 to its end, 4,680,000 of
        // 4,680,000; the continue row is expected to list one item.
        AppRun.watch(mBackend.server(), "movies", "mv-3", 2_700_000L, 5_400_000L);
        AppRun.watch(mBackend.server(), "movies", "mv-6", 4_680_000L, 4_680_000L);
        final FragmentActivity main = AppRun.home(AppRun.launch());
        MainLooper.await(() -> continued(main).size() == 1);

        final Map<String, RecyclerView.ViewHolder> rows = rows(main);
        final RecyclerView list = rows.get("Продолжить просмотр").itemView.findViewById(R.id.list);
        final ProgressBar progress = list.getChildAt(0).findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Half watched puts the bar at half its maximum: 2,700,000 / 5,400,000 = 0.5, so the
        // progress equals getMax() / 2.
        assertEquals(progress.getMax() / 2, progress.getProgress());
        // a movie watched to its end shows no progress
        final RecyclerView news = rows.get("Новинки").itemView.findViewById(R.id.list);
        // The finished movie is found by name among the new-releases cards, and its progress bar
        // must not be visible.
        final int finished = AppRun.names(news).indexOf("Звёздный пастух");
        assertNotEquals(View.VISIBLE, news.getChildAt(finished).findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aRowKeptForAResumeIsLoadedAgainWhenThePageResumes() throws Exception {
        AppRun.signIn(mBackend.server(), "+79001234505");
        final FragmentActivity main = AppRun.home(AppRun.launch());
        // The controller lets the test pause and resume this same activity.
        final ActivityController<? extends FragmentActivity> controller = AppRun.controller(main);
        MainLooper.await(() -> segmentCount(main) >= 6);
        // Signed in with nothing watched, the continue row has no items, so rows leaves it out and
        // continued reads an empty list.
        assertEquals(List.of(), continued(main));

        // the user watches a movie in the player and comes back to the page
        AppRun.watch(mBackend.server(), "movies", "mv-3", 2_700_000L, 5_400_000L);
        // The activity is paused and resumed in place rather than relaunched, and the continue row
        // must then show the movie watched meanwhile.
        controller.pause().resume();
        MainLooper.await(() -> continued(main).equals(List.of("Осенний экспресс")));
    }

    @Test
    public void aRowKeepsItsScrollPositionWhenShownAgain() throws Exception {
        final FragmentActivity main = AppRun.home(AppRun.launch());
        final SegmentsListFragment page = AppRun.page(main, SegmentsListFragment.class);
        final RecyclerView segments = page.getView().findViewById(R.id.list);
        final RecyclerView.Adapter adapter = segments.getAdapter();
        final RecyclerView.ViewHolder row = rows(main).get("Новинки");
        final RecyclerView items = narrow(row).findViewById(R.id.list);
        // narrow makes the row 300 wide so its items can scroll; the 150-pixel scroll must then
        // give a positive offset.
        items.scrollBy(150, 0);
        final int scrolled = items.computeHorizontalScrollOffset();
        assertTrue(scrolled > 0);

        // the row leaves the screen and is shown again, in another holder
        adapter.onViewRecycled(row);
        // A new holder of the same view type bound to the same position stands for the row's
        // return to the screen.
        final RecyclerView.ViewHolder again = adapter.createViewHolder(segments, row.getItemViewType());
        adapter.bindViewHolder(again, row.getLayoutPosition());
        final RecyclerView shown = narrow(again).findViewById(R.id.list);
        // the row scrolls back once on the screen (a task it posts)
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(again.itemView, new FrameLayout.LayoutParams(300, 600));
        MainLooper.await(() -> shown.computeHorizontalScrollOffset() == scrolled);
    }

    /** Lays a row out as narrow as a phone, so its items scroll. */
    private static View narrow(RecyclerView.ViewHolder row) {
        // EXACTLY specs force 300 by 600 whatever the row's own layout params ask for; layout then
        // places it at the origin.
        row.itemView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        row.itemView.layout(0, 0, 300, 600);
        return row.itemView;
    }

    private static List<String> continued(FragmentActivity main) {
        // Passing the name stops rows at that row and keeps it from idling the looper, since this
        // runs inside await conditions.
        final RecyclerView.ViewHolder row = rows(main, "Продолжить просмотр").get("Продолжить просмотр");
        return row == null ? List.of() : AppRun.names(row.itemView.findViewById(R.id.list));
    }

    private static String channelTitle(FragmentActivity main) {
        final RecyclerView.ViewHolder row = rows(main, "Сейчас в эфире").get("Сейчас в эфире");
        // Reads the first tile's name; empty when the row or its tile is not there yet.
        final View tile = row == null ? null : ((RecyclerView) row.itemView.findViewById(R.id.list)).getChildAt(0);
        return tile == null ? "" : ((TextView) tile.findViewById(R.id.name)).getText().toString();
    }

    private static int segmentCount(FragmentActivity main) {
        final SegmentsListFragment page = AppRun.page(main, SegmentsListFragment.class);
        // Gives 0 while the page or its adapter is missing.
        final RecyclerView segments = page == null ? null : page.getView().findViewById(R.id.list);
        return segments == null || segments.getAdapter() == null ? 0 : segments.getAdapter().getItemCount();
    }

    /**
     * The segment rows of the home page that show items, by segment name: each row made and bound by
     * the page's own adapter, laid out on its own.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<String, RecyclerView.ViewHolder> rows(FragmentActivity main) {
        return rows(main, null);
    }

    /**
     * The rows up to the one of the segment named, or all of them. The banner pager takes its
     * adapter in a task it posts once laid out: only the call for all rows (never made in a
     * condition) runs the main looper's tasks for it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<String, RecyclerView.ViewHolder> rows(FragmentActivity main, String upTo) {
        final Map<String, RecyclerView.ViewHolder> rows = new HashMap<>();
        final SegmentsListFragment page = AppRun.page(main, SegmentsListFragment.class);
        if (page == null) {
            return rows;
        }
        final RecyclerView segments = page.getView().findViewById(R.id.list);
        final RecyclerView.Adapter adapter = segments.getAdapter();
        final List<RecyclerView.ViewHolder> holders = new ArrayList<>();
        // Each position gets a new holder made and bound by the adapter, not an on-screen one, so
        // rows off screen are reached too.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            final RecyclerView.ViewHolder holder = adapter.createViewHolder(segments, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // Laying each holder out gives its inner list laid-out children, which the names and
            // clicks read later.
            AppRun.layout(holder.itemView);
            holders.add(holder);
        }
        if (upTo == null) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (RecyclerView.ViewHolder holder : holders) {
            final RecyclerView items = holder.itemView.findViewById(R.id.list);
            // Rows whose inner list is missing or empty are skipped, such as a continue row with
            // nothing watched.
            if (items == null || items.getAdapter() == null || items.getAdapter().getItemCount() == 0) {
                continue;
            }
            final TextView title = holder.itemView.findViewById(R.id.title);
            // A row without a title view goes under the empty string; a later row with the same
            // title replaces an earlier one in the map.
            rows.put(title == null ? "" : title.getText().toString(), holder);
            // With upTo null, containsKey(null) is false because no key is ever null, so the loop
            // runs to the end.
            if (rows.containsKey(upTo)) {
                break;
            }
        }
        return rows;
    }
}
