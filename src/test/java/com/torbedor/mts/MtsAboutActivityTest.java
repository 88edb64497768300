package com.torbedor.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.data.Config;
import com.torbedor.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The about screen opened straight into the user agreement, as the agreement entry of the settings does. */
@RunWith(RobolectricTestRunner.class)
public class MtsAboutActivityTest {

    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = BackendServer.start(18080);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void agreementLoadsTheConfigLicenceAndBackCloses() throws Exception {
        final Config[] config = new Config[1];
        ConfigManager.getInstance().getConfigAsync().subscribe(c -> config[0] = c);
        MainLooper.await(() -> config[0] != null);
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), MtsAboutActivity.class)
                .putExtra(MtsAboutActivity.OPEN_AGREEMENT, true);
        final MtsAboutActivity about = Robolectric.buildActivity(MtsAboutActivity.class, intent).setup().get();
        final WebView agreement = about.findViewById(android.R.id.message);
        MainLooper.await(() -> shadowOf(agreement).getLastLoadData() != null);
        assertTrue(shadowOf(agreement).getLastLoadData().data.contains("Настоящее соглашение"));
        assertEquals(View.VISIBLE, agreement.getVisibility());

        about.onBackPressed();
        assertTrue(about.isFinishing());
    }
}
