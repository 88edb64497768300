/*
 * Sends the log request twice over the app's local broadcast bus, once with a "value" extra and
 * once without. After each send it waits on the main looper until the backend rule's server lists
 * a matching upload. It then checks that every recorded upload has exactly one of hash or email
 * and has the "android_tv" platform.
 */
package com.talnemex.baselib.recievers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.talnemex.MainLooper;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The log upload the app registers for ".handle_send_log" reaches the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackReceiverTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void sendLogUploadsWithTheReportHashOrTheAutoEmail() throws Exception {
        TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent(".handle_send_log").putExtra("value", "hash-1"));
        MainLooper.await(() -> uploaded("hash", "hash-1"));
        // Without the extra, the upload is expected to carry the fixed email in place of a hash.
        TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent(".handle_send_log"));
        MainLooper.await(() -> uploaded("email", "bugs.android@mail.example"));

        for (Map<String, String> upload : mBackend.server().logUploads()) {
            // Exactly one of the two fields is non-empty: an empty hash must come with a filled
            // email, and the reverse.
            assertEquals(upload.get("hash").isEmpty(), !upload.get("email").isEmpty());
            assertEquals("android_tv", upload.get("platform"));
        }
    }

    private boolean uploaded(String name, String value) {
        return mBackend.server().logUploads().stream().anyMatch(upload -> value.equals(upload.get(name)));
    }
}
