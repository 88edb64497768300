/*
 * Starts LauncherActivity under the manifest's application, waits for the activity it starts,
 * checks that the launcher finishes and builds that activity from the captured intent. It then
 * polls until at least two segment rows with items are laid out. It checks that the container
 * holds a SegmentsListFragment for the "home" page and that one row is titled "Сейчас в эфире".
 */
package com.talnemex.tv5.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.MainLooper;
import com.talnemex.tv5.R;
import com.talnemex.tv5.mts.mvp.activities.LauncherActivity;
import com.talnemex.tv5.mts.mvp.fragment.SegmentsListFragment;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The start of the app: the application from the manifest runs its initializers, the launcher
 * loads the menu pages from the backend replacement and opens the main activity, whose first page
 * is the home page of segments, each with its items.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void launcherOpensTheHomePageOfSegments() throws Exception {
        // Confirms the application instance is the manifest's ApplicationMts, so its initializers
        // have run before the launcher starts.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationMts);

        final Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // The launcher loads the menu pages before starting the main activity, so the test polls;
        // peek leaves the intent queued for getNextStartedActivity.
        MainLooper.await(() -> application.peekNextStartedActivity() != null);
        final Intent started = application.getNextStartedActivity();
        assertTrue(launcher.isFinishing());

        final FragmentActivity main = buildStarted(started);
        // Segments and their items load asynchronously; each poll lays the view out again through
        // shownSegments.
        MainLooper.await(() -> shownSegments(main).size() >= 2);

        final Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(page instanceof SegmentsListFragment);
        assertEquals("home", page.getArguments().getString("pageId"));
        assertTrue(shownSegments(main).contains("Сейчас в эфире"));
    }

    @SuppressWarnings("unchecked")
    private static FragmentActivity buildStarted(Intent intent) throws ClassNotFoundException {
        final Class<? extends FragmentActivity> type =
                (Class<? extends FragmentActivity>) Class.forName(intent.getComponent().getClassName());
        // Robolectric records started activities without creating them, so the test builds the
        // named class with the captured intent itself.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The names of the segment rows laid out on the page whose own row of items shows items. */
    private static List<String> shownSegments(FragmentActivity activity) {
        final List<String> names = new ArrayList<>();
        final Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Returns an empty list until the container holds the segments page with a view, so
        // polling can begin before the page exists.
        if (!(page instanceof SegmentsListFragment) || page.getView() == null) {
            return names;
        }
        final View root = activity.getWindow().getDecorView();
        // Measured and laid out at a fixed 1280 by 2400 so the RecyclerView creates its rows; only
        // rows that fit in that height are counted.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 2400);
        final RecyclerView segments = page.getView().findViewById(R.id.list);
        for (int i = 0; i < segments.getChildCount(); i++) {
            final View row = segments.getChildAt(i);
            // The nested items list uses the same R.id.list id as the outer list; rows missing a
            // title, an adapter or items are skipped.
            final RecyclerView items = row.findViewById(R.id.list);
            final TextView title = row.findViewById(R.id.title);
            if (items != null && title != null && items.getAdapter() != null && items.getAdapter().getItemCount() > 0) {
                names.add(title.getText().toString());
            }
        }
        return names;
    }
}
