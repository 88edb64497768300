package com.talnemex;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaRouter;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.norvolin.tv.push.v2.interfaces.PushTokenManager;
import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.libcommonutils.managers.ConnectionManager;
import com.talnemex.libdial.DialManager;
import com.talnemex.libmediaremote.fragments.RemoteDisplayManager;
import com.talnemex.libmediaremote.utils.MediaRouteManagerImpl;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.auth.ProfileManager;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.utils.TvDefaultLocalBroadcastManager;
import com.talnemex.utils.TvOrderedLocalBroadcastManager;
import com.talnemex.utils.lifecycle.ForegroundBackgroundSwitchHandler;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * Each test starts the app as a new process would. Robolectric gives every test a new application
 * but keeps the classes loaded, so the process-wide objects the app keeps would come to the next
 * test holding the screens, callbacks and services of the applications before it (a test that
 * leaves its screens open keeps the app in the foreground; the start-up callbacks of the full app
 * would run against a test's library application). Before each test's application is created,
 * they are forgotten, and the app makes them anew as it starts. Robolectric finds this plugin
 * through META-INF/services.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        forget(ForegroundBackgroundSwitchHandler.class, "sInstance");
        // It re-checks the network on the handler's foreground switch: kept, it would stay on the
        // old handler, offline from its start-up check (made before a test's server runs). Only
        // after an earlier app: its class initializer reads the app's resources.
        if (ApplicationBase.getInstance() != null) {
            forget(ConnectionManager.class, "sInstance");
        }
        forget(PushTokenManager.class, "sInstance");
        // the broadcast managers keep the receivers an app registers: pages of an earlier test's
        // app would open from this test's broadcasts, in that app
        forget(TvOrderedLocalBroadcastManager.class, "sInstance");
        forget(TvDefaultLocalBroadcastManager.class, "sInstance");
        forget(LocalBroadcastManager.class, "mInstance");
        forget(MediaRouter.class, "sGlobal");
        forget(VideoCastManager.class, "sInstance");
        forget(MediaRouteManagerImpl.class, "sInstance");
        forget(RemoteDisplayManager.class, "mInstance");
        forget(DialManager.class, "sInstance");
        // they keep the auth and profile listeners of the screens an earlier app left open, which
        // would reload those pages against this test's server as this test signs in or out
        forget(AuthManager.class, "sInstance");
        forget(UserAuthProvider.class, "sInstance");
        forget(ProfileManager.class, "sInstance");
        // a screen an earlier test's app left open would be the one this test's pages start from
        forget(LastStartedActivityLink.class, "sActivity", new WeakReference<>(null));
    }

    private static void forget(Class<?> owner, String staticField) {
        forget(owner, staticField, null);
    }

    private static void forget(Class<?> owner, String staticField, Object empty) {
        try {
            final Field field = owner.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, empty);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("no static " + staticField + " in " + owner.getName(), e);
        }
    }
}
