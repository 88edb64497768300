/*
 * Starts the backend replacement on port 18080 before each test. After each test it destroys every
 * activity controller it created, newest first, then stops the server and restores the default
 * Locale. The test saves a user language through LocaleSwitchHelper, then reads strings from a
 * created ActivityMainPort and from a context that the helper wraps.
 */
package com.talnemex.switchlocale;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.talnemex.tv5.cattani.activity.ActivityMainPort;
import com.torbedor.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The language an activity shows: the one chosen when the app accepts it, else the app's own (ru; the device's is en here). */
@RunWith(RobolectricTestRunner.class)
public class LocaleSwitchHelperTest {

    private BackendServer mServer;
    private final java.util.List<ActivityController<?>> mControllers = new java.util.ArrayList<>();
    /**
     * Captured when the test instance is created, so tearDown can undo a change to the default
     * locale made during the test.
     */
    private final Locale mDefault = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        mServer = BackendServer.start(18080);
    }

    @After
    public void tearDown() {
        // Controllers are destroyed in the reverse of their creation order, newest activity first.
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            mControllers.get(i).destroy();
        }
        mServer.stop();
        Locale.setDefault(mDefault);
    }

    @Test
    public void chosenLanguageGivesItsStringsAndAnUnacceptedOneTheAppsLanguage() {
        final Context app = RuntimeEnvironment.getApplication();
        LocaleSwitchHelper.saveUserLanguage("ru", app);
        final ActivityController<ActivityMainPort> controller = Robolectric.buildActivity(ActivityMainPort.class,
                new Intent(app, ActivityMainPort.class)).create();
        mControllers.add(controller);
        final ActivityMainPort main = controller.get();
        assertEquals("Настройки", main.getString(com.talnemex.tv5.R.string.settings));

        // After an unaccepted choice is saved, the wrapped context also localizes the platform's
        // own strings, such as the cancel label.
        LocaleSwitchHelper.saveUserLanguage("de", app);
        // the system's words in dialogs too
        assertEquals("Отмена", LocaleSwitchHelper.wrapContextWithLocaleIfNeeded(app).getString(android.R.string.cancel));
    }
}
