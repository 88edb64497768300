package com.talnemex.tv5.mts.mvp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.MainLooper;
import com.talnemex.tv5.mts.AppScreens;
import com.talnemex.tv5.R;
import com.talnemex.tv5.mts.holders.BannersSegmentViewHolder;
import com.talnemex.tv5.mts.holders.HorizontalBannersSegmentViewHolder;
import com.talnemex.tv5.mts.holders.PostersSegmentViewHolder;
import com.talnemex.tv5.mts.holders.PostersWithBackgroundSegmentViewHolder;
import com.talnemex.tv5.mts.holders.PreviewsSegmentViewHolder;
import com.torbedor.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The home page of segments (tag "segments") against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SegmentsListFragmentTest {

    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = BackendServer.start(18080);
    }

    @After
    public void tearDown() {
        AppScreens.signOut();
        mServer.stop();
    }

    @Test
    public void watchProgressShowsOnTheItemsOfASignedInUser() throws Exception {
        AppScreens.signIn(mServer, "+79001234501");
        AppScreens.watch(mServer, "movies", "mv-3", 2_700_000L, 5_400_000L);
        final FragmentActivity main = AppScreens.startMain();
        MainLooper.await(() -> continued(main).size() == 1);

        final RecyclerView list = rows(main).get("Продолжить просмотр").itemView.findViewById(R.id.list);
        final ProgressBar progress = list.getChildAt(0).findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(progress.getMax() / 2, progress.getProgress());
    }

    private static List<String> continued(FragmentActivity main) {
        final RecyclerView.ViewHolder row = rows(main, "Продолжить просмотр").get("Продолжить просмотр");
        return row == null ? List.of() : AppScreens.names(row.itemView.findViewById(R.id.list));
    }

    private static String channelTitle(FragmentActivity main) {
        final RecyclerView.ViewHolder row = rows(main, "Сейчас в эфире").get("Сейчас в эфире");
        final View tile = row == null ? null : ((RecyclerView) row.itemView.findViewById(R.id.list)).getChildAt(0);
        return tile == null ? "" : ((TextView) tile.findViewById(R.id.name)).getText().toString();
    }

    private static int segmentCount(FragmentActivity main) {
        final SegmentsListFragment page = AppScreens.page(main, SegmentsListFragment.class);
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

    /** The rows up to the one of the segment named, or all of them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<String, RecyclerView.ViewHolder> rows(FragmentActivity main, String upTo) {
        final Map<String, RecyclerView.ViewHolder> rows = new HashMap<>();
        final SegmentsListFragment page = AppScreens.page(main, SegmentsListFragment.class);
        if (page == null) {
            return rows;
        }
        final RecyclerView segments = page.getView().findViewById(R.id.list);
        final RecyclerView.Adapter adapter = segments.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            final RecyclerView.ViewHolder holder = adapter.createViewHolder(segments, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            AppScreens.layout(holder.itemView);
            final RecyclerView items = holder.itemView.findViewById(R.id.list);
            if (items == null || items.getAdapter() == null || items.getAdapter().getItemCount() == 0) {
                continue;
            }
            final TextView title = holder.itemView.findViewById(R.id.title);
            rows.put(title == null ? "" : title.getText().toString(), holder);
            if (rows.containsKey(upTo)) {
                break;
            }
        }
        return rows;
    }
}
