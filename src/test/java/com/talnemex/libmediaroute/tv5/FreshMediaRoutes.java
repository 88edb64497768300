package com.talnemex.libmediaroute.tv5;

import androidx.mediarouter.media.MediaRouter;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.talnemex.libdial.DialManager;
import com.talnemex.libmediaremote.fragments.RemoteDisplayManager;

import java.lang.reflect.Field;

/**
 * Robolectric gives every test a new application but keeps the classes loaded, so the media
 * router and the route managers the app keeps process-wide would outlive their test, bound to an
 * application and to framework services (media router, displays) that Robolectric has reset. A
 * device starts each run of the app without them: {@link #drop()} forgets them as a new process
 * would, and the next use creates them for the test's application. The cast tests call it before
 * and after each test.
 */
public final class FreshMediaRoutes {

    private FreshMediaRoutes() {
    }

    public static void drop() {
        forget(MediaRouter.class, "sGlobal");
        forget(VideoCastManager.class, "sInstance");
        forget(RemoteDisplayManager.class, "mInstance");
        forget(DialManager.class, "sInstance");
    }

    private static void forget(Class<?> owner, String staticField) {
        try {
            final Field field = owner.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("no static " + staticField + " in " + owner.getName(), e);
        }
    }
}
