package com.talnemex.tv5.mts.fragment;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.R;
import com.torbedor.backend.BackendServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The player page on the wide screen the program starts on (a class of its own: the other player page
 * tests run on the phone-size screen, and a JVM keeps the app's state from one test to the next).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PlayerPageOnTheWideScreenTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @After
    public void tearDown() {
        AppRun.stop();
    }

    @Test
    public void movieDetailsLieOverThePlayerOnTheScreen() throws Exception {
        AppRun.start();
        AppRun.openLink("movie/mv-3");
        final FragmentPageWithPlayer page = AppRun.shown(FragmentPageWithPlayer.class);
        MainLooper.await(() -> page.getView().findViewById(R.id.name) != null
                && "Осенний экспресс".contentEquals(((TextView) page.getView().findViewById(R.id.name)).getText()));
        AppRun.await(() -> page.getView().findViewById(R.id.name).getHeight() > 0);
        final View name = page.getView().findViewById(R.id.name);
        final int[] at = new int[2];
        name.getLocationInWindow(at);
        // the details lie over the player, the title under its picture and within the window
        assertTrue(at[1] + name.getHeight() <= page.getActivity().getWindow().getDecorView().getHeight());
    }
}
