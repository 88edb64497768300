/*
 * Registers under id 18 a list loader whose task takes its URL from the EPG events-by-channel
 * resource, with the "id" argument filling the path. The task maps the answer's "events" array to
 * "items" and its "meta" object to "meta". The test asks for channel 1001 with offset 0 and limit
 * 5 through getBundleFromLoader and blocks for the first Bundle. It checks the status, each event,
 * the paging meta and the echoed arguments.
 */
package com.talnemex.tv5.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.R;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.data.BaseMeta;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.loaders.extractors.StringExtractor;
import com.torbedor.backend.BackendServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * A loader registered on the application by id builds its request, the backend replacement answers
 * it, and the parsed Bundle comes back through TvApplication.getBundleFromLoader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TvApplication.class)
public class LoaderByIdTest {

    /** The id and the shape of the app's EPG events-by-channel loader. */
    private static final int EVENTS_BY_CHANNEL = 18;

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Before
    public void setUp() throws Exception {
        // Registered before each test so the id resolves when requested; the backend rule's server
        // answers the built request.
        TvApplication.getInstance().addLoader(EVENTS_BY_CHANNEL, new ListLoaderCreatorBase() {
            @Override
            protected LoaderTask.Builder initTaskBuilder(Context context) {
                // Page fields take the JSON key first and the result key second, so the answer's
                // "events" lands under "items".
                return BaseTaskUtils.initDefaultBuilder(context)
                        .setUrlProvider(new ResourceUrlProvider(R.string.api_epg_events_by_channel))
                        .addUrlArgument(new StringExtractor("id"))
                        .addPageArrayField("events", "items", Event.class)
                        .addPageField("meta", BaseMeta.class);
            }
        });
    }

    @Test
    public void requestByIdComesBackParsed() {
        final Bundle args = new Bundle();
        args.putString("id", "1001");
        args.putInt("offset", 0);
        args.putInt("limit", 5);

        // toBlocking().first() waits on the test thread for the first emitted Bundle, so no looper
        // polling is needed here.
        final Bundle result = TvApplication.getInstance()
                .getBundleFromLoader(EVENTS_BY_CHANNEL, args, TvApplication.getInstance())
                .toBlocking().first();

        assertEquals(200, result.getInt("http_status_code"));
        // Zero under KEY_LOADER_ERROR means the load reported no error.
        assertEquals(0, result.getInt(LoaderTask.KEY_LOADER_ERROR));
        final ArrayList<Event> events = result.getParcelableArrayList("items");
        // Five events because limit is 5; the total count above 5 checked below shows the limit,
        // not the data, capped the page.
        assertEquals(5, events.size());
        for (Event event : events) {
            assertEquals("1001", event.getChannelId());
            assertFalse(event.getTitle().isEmpty());
            assertTrue(event.getStartDate().before(event.getStopDate()));
        }
        final BaseMeta meta = result.getParcelable("meta");
        assertEquals(0, meta.getOffset());
        assertEquals(5, meta.getCount());
        assertTrue(meta.getTotalCount() > 5);
        // The result carries the request arguments back under "args".
        assertEquals("1001", result.getBundle("args").getString("id"));
    }
}
