/*
 * Starts the backend replacement on its default port and launches the first activity. For
 * SETTLE_MILLIS of real time it then idles the main looper and builds each activity the app
 * starts, so the last one built is the screen that gets reported. report prints the visible texts
 * of that screen's decor view and, in native graphics mode, renders it to a PNG. The server is
 * stopped in finally whatever the outcome.
 */
package com.talnemex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The program's start command (see the README), not a test: runs the app under Robolectric as a
 * user starts it, from the launcher or from the deeplink given in {@code -Dstart.deeplink}, against
 * the backend replacement on this machine; prints the visible texts of the screen reached and, where
 * Robolectric's native graphics run ({@code -Drobolectric.graphicsMode=NATIVE}), writes the window as
 * a PNG and prints its path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartProgram {

    /**
     * Real time, in milliseconds, spent following the app's activity starts; a screen the app
     * reaches after 8000 ms is not reported.
     */
    private static final long SETTLE_MILLIS = 8000;

    @Test
    public void start() throws Exception {
        final BackendServer server = BackendServer.start(BackendServer.DEFAULT_PORT);
        try {
            final Application app = RuntimeEnvironment.getApplication();
            final String deeplink = System.getProperty("start.deeplink", "");
            // An unset or empty start.deeplink property selects the launcher intent. Otherwise a
            // VIEW intent for the parsed URI is limited to this package, so only the app's own
            // activities can resolve it.
            final Intent first = deeplink.isEmpty()
                    ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).setPackage(app.getPackageName());
            Activity top = launch(app, first);
            final ShadowApplication shadowApp = shadowOf(app);
            final long end = System.currentTimeMillis() + SETTLE_MILLIS;
            while (System.currentTimeMillis() < end) {
                // Idling runs the posted main-thread work, and that work may start the next
                // activity.
                shadowOf(Looper.getMainLooper()).idle();
                final Intent next = shadowApp.getNextStartedActivity();
                // Only starts with an explicit component are followed; a started intent without
                // one is taken from the queue and ignored.
                if (next != null && next.getComponent() != null) {
                    top = launch(app, next);
                } else {
                    // The 50 ms sleep gives background threads time to post their results before
                    // the next idle.
                    Thread.sleep(50);
                }
            }
            // A last idle after the deadline runs the work the final screen posted, before its
            // texts are read.
            shadowOf(Looper.getMainLooper()).idle();
            report(top);
        } finally {
            server.stop();
        }
    }

    private static Activity launch(final Application app, final Intent intent) throws ClassNotFoundException {
        // The launcher intent already names its activity. The deeplink intent does not, so it is
        // resolved through the package manager and given that component.
        final Intent resolved = intent.getComponent() != null ? intent
                : intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(resolved.getComponent().getClassName());
        System.out.println("[start] " + type.getName() + (resolved.getData() != null ? " " + resolved.getData() : ""));
        // setup carries the activity through creation to resumed and visible, so its views exist
        // for report.
        return Robolectric.buildActivity(type, resolved).setup().get();
    }

    private static void report(final Activity activity) throws Exception {
        final View decor = activity.getWindow().getDecorView();
        // A LinkedHashSet keeps first-seen order and drops repeats; two buttons both reading "OK"
        // print once.
        final Set<String> texts = new LinkedHashSet<>();
        collectTexts(decor, texts);
        System.out.println("[start] screen: " + activity.getClass().getName());
        for (String text : texts) {
            System.out.println("[start]   " + text);
        }
        // Compared without regard to case, so a property value of "native" also takes the picture
        // path.
        if (GraphicsMode.Mode.NATIVE.name().equalsIgnoreCase(System.getProperty("robolectric.graphicsMode"))) {
            // The bitmap takes the decor view's laid-out size.
            final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is resolved against the working directory; mkdirs creates target/start when
            // it is missing.
            final File png = new File("target/start/screen.png").getAbsoluteFile();
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[start] picture: " + png);
        } else {
            System.out.println("[start] no picture: Robolectric's native graphics do not run on this machine");
        }
    }

    private static void collectTexts(final View view, final Set<String> texts) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            // Texts are trimmed and blank ones are dropped; "  Play " is stored as "Play".
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
