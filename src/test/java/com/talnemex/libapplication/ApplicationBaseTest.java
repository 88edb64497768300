/*
 * Checks the start-up of the libraries' base application: the local broadcast bus is installed, a
 * manifest receiver provides the preference store, and the last started activity is tracked
 * through its lifecycle.
 */
package com.talnemex.libapplication;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.talnemex.TestApplication;
import com.talnemex.tools.preferences.Preferences;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ApplicationBaseTest {

    @Test
    public void startInstallsTheBusAndRunsTheManifestLibraryInits() {
        assertNotNull(TvLocalBroadcastManager.getInstanceSilent());
        // set by tools.preferences.LibraryInit, a receiver the manifest lists for the start
        assertNotNull(Preferences.getInstance().getSharedPreferences());
    }

    @Test
    public void lastStartedActivityIsTrackedUntilDestroyed() {
        // setup takes the activity through create, start and resume, so it becomes the last
        // started one.
        final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertSame(controller.get(), LastStartedActivityLink.getActivity());
        // After destroy, the link holds no activity.
        controller.pause().stop().destroy();
        assertSame(null, LastStartedActivityLink.getActivity());
    }
}
