/*
 * Opens MtsAboutActivity with OPEN_AGREEMENT set, once the config has loaded from the backend
 * replacement. It checks that the agreement text is loaded as data into the WebView with id
 * android.R.id.message and is visible, and that back finishes the activity. Activities are built
 * through build(), which keeps each controller so that tearDown can take it down.
 */
package com.torbedor.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.data.Config;
import com.torbedor.backend.BackendServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/** The about screen opened straight into the user agreement, as the agreement entry of the settings does. */
@RunWith(RobolectricTestRunner.class)
public class MtsAboutActivityTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();
    private final java.util.List<ActivityController<?>> mControllers = new java.util.ArrayList<>();

    @After
    public void tearDown() {
        // Newest first, so an activity built after another is paused, stopped and destroyed before
        // it.
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            mControllers.get(i).pause().stop().destroy();
        }
    }

    @Test
    public void agreementLoadsTheConfigLicenceAndBackCloses() throws Exception {
        // A one-element array so the lambda can set it; the activity is built only after the
        // config has arrived, since the agreement comes from it.
        final Config[] config = new Config[1];
        ConfigManager.getInstance().getConfigAsync().subscribe(c -> config[0] = c);
        MainLooper.await(() -> config[0] != null);
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), MtsAboutActivity.class)
                .putExtra(MtsAboutActivity.OPEN_AGREEMENT, true);
        final MtsAboutActivity about = build(MtsAboutActivity.class, intent);
        final WebView agreement = about.findViewById(android.R.id.message);
        // The load into the WebView can happen after setup returns, so the test waits until the
        // shadow has recorded one.
        MainLooper.await(() -> shadowOf(agreement).getLastLoadData() != null);
        final String data = shadowOf(agreement).getLastLoadData().data;
        assertTrue(data.contains("Настоящее соглашение"));
        // A raw '#' (the page's colours) would end the data URL there: the page would be cut.
        assertFalse(data.contains("#"));
        assertEquals(View.VISIBLE, agreement.getVisibility());

        // Opened straight into the agreement, back is expected to finish the activity at once.
        about.onBackPressed();
        assertTrue(about.isFinishing());
    }

    /** Builds the activity up to resumed; tearDown closes it again, so no screen outlives its test. */
    private <T extends android.app.Activity> T build(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible. The
        // controller is stored before the activity is returned, so tearDown closes it even if the
        // test then fails.
        final ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }
}
